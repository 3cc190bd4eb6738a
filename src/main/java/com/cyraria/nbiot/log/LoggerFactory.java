/*
 * Every caller gets the same Logger, so one debugEnabled call turns logging on or off everywhere.
 */
package com.cyraria.nbiot.log;

/**
 * Hands out the one Logger that the whole SDK shares.
 */
public class LoggerFactory {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }
}
