/*
 * Outcome of openBatteryCover; the success callback can arrive more than once.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenBatteryCoverListener {
    void OnOpenBatteryCoverSuccess();

    void OnOpenBatteryCoverFail(int code, String msg);
}
