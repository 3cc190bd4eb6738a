/*
 * Outcome of the vehicle kit's openTailBox command.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenTailBoxListener {
    void onOpenTailBoxSuccess();

    void onOpenTailBoxFail(int code, String msg);
}
