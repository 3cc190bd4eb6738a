/*
 * Receives the helmet lock's information once the paged transfer is complete, or a failure.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.HelmetLockInformation;

public interface OnQueryHelmetLockInfoListener {
    void onQueryHelmetLockInfoSuccess(HelmetLockInformation information);

    void onQueryHelmetLockInfoFail(int code, String msg);
}
