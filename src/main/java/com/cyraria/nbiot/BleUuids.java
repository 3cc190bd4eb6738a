/*
 * Holds the two fixed characteristic UUIDs, one for writing commands to the device and one for
 * notifications.
 */
package com.cyraria.nbiot;

import java.util.UUID;

public class BleUuids {
    /**
     * 写入特征值
     */
    public static final UUID writeUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * 信息接收特征值
     */
    public final static UUID notifyUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

}
