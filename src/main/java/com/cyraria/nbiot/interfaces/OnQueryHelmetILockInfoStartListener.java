/*
 * Receives the first reply of the paged lock-information transfer, whose fields steer the frame
 * requests that follow, or a failure code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnQueryHelmetILockInfoStartListener {
    /**
     * Start of the helmet-lock information transfer: frame count, checksum of the whole payload
     * and the index to echo in every frame request.
     */
    void onQueryHelmetILockInfoStartSuccess(byte encryption, byte[] frameNumber, byte[] checksum, byte receivedIndex, byte[] data);

    void onQueryHelmetILockInfoStartFail(int code, String msg);
}
