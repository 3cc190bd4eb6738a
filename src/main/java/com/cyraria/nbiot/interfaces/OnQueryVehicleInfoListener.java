/*
 * Receives the vehicle query's result: power, mode, speed and the two ranges.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.QueryVehicleInformation;

public interface OnQueryVehicleInfoListener {
    void onQueryVehicleInfoSuccess(QueryVehicleInformation info);

    void onQueryVehicleInfoFail(int code, String msg);
}
