/*
 * Outcome of the vehicle kit's unLock command.
 */
package com.cyraria.nbiot.interfaces;

public interface OnUnlockListener {
    void onUnlockSuccess();

    void onUnlockFail(int code, String msg);
}
