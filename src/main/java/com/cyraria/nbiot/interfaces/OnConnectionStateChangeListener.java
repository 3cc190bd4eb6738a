/*
 * Receives connection states from either kit's connect and disConnect.
 */
package com.cyraria.nbiot.interfaces;

public interface OnConnectionStateChangeListener {
    /**
     * 1 = connected and key accepted, 0 = disconnected, 2 = an argument was empty.
     */
    void onConnectionStateChange(int state);
}
