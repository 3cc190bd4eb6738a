/*
 * Plain holder for a helmet lock board's status, an actuator voltage and a locked flag, stored
 * exactly as set with no validation.
 */
package com.cyraria.nbiot.bean;

/**
 * 安全头盔锁板状态信息
 */
public class HelmetLockStatus {

    private int voltage;//执行机构电压
    private boolean isLocked;//执行机构当前状态
    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }
}
