/*
 * Numbers each command that the permission service can grant. A command whose code is not in the
 * granted list answers 1002 and sends nothing, as the kit tests check.
 */
package com.cyraria.nbiot.enumation;

/**
 * Commands that the permission service may grant; the code is what its permission list holds.
 */
public enum CommandPermissionEnum {
    PERMISSION_IOT_INFO(1),
    PERMISSION_VEL_INFO(2),
    PERMISSION_UNLOCK(3),
    PERMISSION_LOCK(4),
    PERMISSION_BATTERY_COVER(5),
    PERMISSION_MECH_LOCK(6),
    PERMISSION_UNLOCK_HELMET_LOCK(7),
    PERMISSION_LOCK_HELMET_LOCK(8),
    PERMISSION_QUERY_HELMET_STATUS(9),
    PERMISSION_QUERY_HELMET_INFO(10);

    /**
     * This is the value matched against the integers in the service's data list, not the ordinal.
     */
    private final int code;

    CommandPermissionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
