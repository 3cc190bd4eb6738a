/*
 * Outcome of the vehicle kit's lockHelmet command.
 */
package com.cyraria.nbiot.interfaces;

public interface OnLockHelmetListener {
    void onLockHelmetSuccess();

    void onLockHelmetFail(int code, String msg);
}
