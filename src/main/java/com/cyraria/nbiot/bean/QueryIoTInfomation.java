/*
 * Serializable holder for an IoT device query result: version numbers, an upgrade count, a
 * detected voltage and the electric lock state. Every accessor stores or returns its field
 * unchanged, so any scaling or byte decoding has to happen before the setters are called. Fields
 * that are never set read back as 0 or false.
 */
package com.cyraria.nbiot.bean;

import java.io.Serializable;

/**
 * 物联网设备查询信息
 */
public class QueryIoTInfomation implements Serializable {
    /**
     * With no explicit serialVersionUID, Java derives one from the class structure, so adding,
     * removing or renaming any field here, deprecated or not, or any non-private method, makes
     * previously serialized instances unreadable.
     */
    @Deprecated
    private int reserve;//保留字节
    @Deprecated
    private int highBatteryVoltage;//展示电压高字节
    @Deprecated
    private int lowBatteryVoltage;//展示电压低字节
    @Deprecated
    private int powerStatus;//充电状态
    private int majorVersionNumber;//主程序版本号
    private int minorVersionNumber;//次程序版本号
    @Deprecated
    private int versionRevisions;//版本修订次数
    private int updateTimes;//升级次数
    private int voltage;//检测电压
    private boolean isLocked;//电控锁状态

    @Deprecated
    public int getReserve() {
        return reserve;
    }

    @Deprecated
    public void setReserve(int reserve) {
        this.reserve = reserve;
    }

    public int getHighBatteryVoltage() {
        return highBatteryVoltage;
    }

    @Deprecated
    public void setHighBatteryVoltage(int highBatteryVoltage) {
        this.highBatteryVoltage = highBatteryVoltage;
    }

    @Deprecated
    public int getLowBatteryVoltage() {
        return lowBatteryVoltage;
    }

    @Deprecated
    public void setLowBatteryVoltage(int lowBatteryVoltage) {
        this.lowBatteryVoltage = lowBatteryVoltage;
    }

    @Deprecated
    public int getPowerStatus() {
        return powerStatus;
    }

    @Deprecated
    public void setPowerStatus(int powerStatus) {
        this.powerStatus = powerStatus;
    }

    public int getMajorVersionNumber() {
        return majorVersionNumber;
    }

    public void setMajorVersionNumber(int majorVersionNumber) {
        this.majorVersionNumber = majorVersionNumber;
    }

    public int getMinorVersionNumber() {
        return minorVersionNumber;
    }

    public void setMinorVersionNumber(int minorVersionNumber) {
        this.minorVersionNumber = minorVersionNumber;
    }

    @Deprecated
    public int getVersionRevisions() {
        return versionRevisions;
    }

    @Deprecated
    public void setVersionRevisions(int versionRevisions) {
        this.versionRevisions = versionRevisions;
    }

    public int getUpdateTimes() {
        return updateTimes;
    }

    public void setUpdateTimes(int updateTimes) {
        this.updateTimes = updateTimes;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    /**
     * java.beans introspection exposes this accessor pair as a property named locked while the
     * backing field is isLocked, so field-based and accessor-based mappings produce different
     * names.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }
}
