/*
 * Outcome of an unlock-helmet command on either kit.
 */
package com.cyraria.nbiot.interfaces;

public interface OnUnlockHelmetListener {
    void onUnlockHelmetSuccess();

    void onUnlockHelmetFail(int code, String msg);
}
