/*
 * Receives the helmet lock's status, with voltage and locked state, or a failure.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.HelmetLockStatus;

public interface OnQueryHelmetLockStatusListener {
    void onQueryHelmetLockStatusSuccess(HelmetLockStatus status);

    void onQueryHelmetLockStatusFail(int code, String msg);
}
