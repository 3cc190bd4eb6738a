/*
 * Reports the communication key received during connect, or that getting it failed.
 */
package com.cyraria.nbiot.ble;

public interface CommunicateKeyCallback {
    void onKeyReceived(byte key);
    void onKeyFailed();
}
