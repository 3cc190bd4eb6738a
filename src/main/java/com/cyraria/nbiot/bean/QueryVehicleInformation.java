/*
 * Serializable holder for an electric vehicle's status: battery percentage, current mode, speed
 * mode, total and remaining range. Values are stored and returned unchanged with no unit
 * conversion or range checks, and unset fields read back as 0.
 */
package com.cyraria.nbiot.bean;

import java.io.Serializable;

/**
 * 电动车状态信息
 */
public class QueryVehicleInformation implements Serializable {
    /**
     * Deprecated fields are still ordinary serialized state; with no explicit serialVersionUID,
     * removing one or renaming any field or non-private method changes the derived serial version
     * and breaks reading older serialized objects.
     */
    @Deprecated
    private int currentBatteryLevel;//当前电池电平
    private int powerPercent;//当前电池电量
    private int currentMode;//当前模式
    @Deprecated
    private int currentSpeed;//当前车速
    private int speedMode;//速度模式
    @Deprecated
    private int singleMileage;//单次骑行里程
    /**
     * totalRange, range and remainingRange are independent fields, so setting one never updates
     * the others.
     */
    private int totalRange;//总里程
    @Deprecated
    private int range;//续航里程
    private int remainingRange;//剩余里程

    @Deprecated
    public int getCurrentBatteryLevel() {
        return currentBatteryLevel;
    }

    @Deprecated
    public void setCurrentBatteryLevel(int currentBatteryLevel) {
        this.currentBatteryLevel = currentBatteryLevel;
    }

    public int getPowerPercent() {
        return powerPercent;
    }

    public void setPowerPercent(int powerPercent) {
        this.powerPercent = powerPercent;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    @Deprecated
    public int getCurrentSpeed() {
        return currentSpeed;
    }

    @Deprecated
    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public int getSpeedMode() {
        return speedMode;
    }

    public void setSpeedMode(int speedMode) {
        this.speedMode = speedMode;
    }

    @Deprecated
    public int getSingleMileage() {
        return singleMileage;
    }

    @Deprecated
    public void setSingleMileage(int singleMileage) {
        this.singleMileage = singleMileage;
    }

    @Deprecated
    public int getRange() {
        return range;
    }

    @Deprecated
    public void setRange(int range) {
        this.range = range;
    }

    public int getTotalRange() {
        return totalRange;
    }

    public void setTotalRange(int totalRange) {
        this.totalRange = totalRange;
    }

    public int getRemainingRange() {
        return remainingRange;
    }

    public void setRemainingRange(int remainingRange) {
        this.remainingRange = remainingRange;
    }
}
