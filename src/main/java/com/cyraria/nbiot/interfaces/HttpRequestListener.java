/*
 * Callback for the permission fetch: the granted codes, or an error code and message.
 */
package com.cyraria.nbiot.interfaces;

import java.util.List;

public interface HttpRequestListener {
    void requestSuccess(List<Integer> entityList);

    void requestFail(int errorCode, String errorMsg);
}
