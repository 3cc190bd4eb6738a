/*
 * Logging that is off until switched on, so an SDK with debug disabled writes nothing to the
 * Android log.
 */
package com.cyraria.nbiot.log;

import android.util.Log;

/**
 * SDK logger. One switch turns all SDK logging on and off; while it is on, lines go to
 * android.util.Log.
 */
public class Logger {
    /**
     * volatile, so a switch made on one thread is seen by logging calls on others, such as the
     * permission thread.
     */
    private volatile boolean enabled = false;

    /**
     * Package-private, so only LoggerFactory can create one and the SDK shares a single switch.
     */
    Logger() {
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.enabled = debugEnabled;
    }

    public void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }
}
