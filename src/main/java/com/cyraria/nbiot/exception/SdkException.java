/*
 * Unchecked, so callers need not declare it; the kits throw it when they are used before init().
 */
package com.cyraria.nbiot.exception;

/**
 * Thrown when the SDK is used wrongly, such as calling a kit before init().
 */
public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }
}
