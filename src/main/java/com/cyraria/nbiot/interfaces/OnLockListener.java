/*
 * Outcome of the vehicle kit's lock command.
 */
package com.cyraria.nbiot.interfaces;

public interface OnLockListener {
    void onLockSuccess();

    void onLockFail(int code, String msg);
}
