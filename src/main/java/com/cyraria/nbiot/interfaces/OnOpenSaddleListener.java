/*
 * Outcome of the vehicle kit's openSaddle command.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenSaddleListener {
    void onOpenSaddleSuccess();

    void onOpenSaddleFail(int code, String msg);
}
