/*
 * Receives the IoT query's result: voltage, lock state, versions and update count.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.QueryIoTInfomation;

public interface OnQueryIoTInfoListener {
    void onQueryIoTInfoSuccess(QueryIoTInfomation info);

    void onQueryIoTInfoFail(int code, String msg);
}
