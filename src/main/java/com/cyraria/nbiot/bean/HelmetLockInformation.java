/*
 * Plain holder for a helmet lock board's query result, a firmware version string and a battery
 * percentage, stored and returned as given with no checks.
 */
package com.cyraria.nbiot.bean;

/**
 * 查询安全头盔锁板信息
 */
public class HelmetLockInformation {

    private String firmwareVersion;//固件版本号
    public int powerPercent;//电池电量

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getPowerPercent() {
        return powerPercent;
    }

    public void setPowerPercent(int powerPercent) {
        this.powerPercent = powerPercent;
    }
}
