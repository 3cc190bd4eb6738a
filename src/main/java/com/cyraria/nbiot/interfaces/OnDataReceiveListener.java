/*
 * Receives the frames of receive mode 2, or a failure code with the frame's index.
 */
package com.cyraria.nbiot.interfaces;

public interface OnDataReceiveListener {
    /**
     * A frame of receive mode 2: its two-byte index and its 16-byte body.
     */
    void onDataReceiveSuccess(byte[] dataIndex, byte[] data);

    void onDataReceiveFail(int code, byte[] dataIndex);
}
