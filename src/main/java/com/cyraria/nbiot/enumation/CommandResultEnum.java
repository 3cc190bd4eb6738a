/*
 * Pairs each outcome with the code that listeners' fail callbacks receive and a readable message.
 * 0 means init succeeded, 1001 to 1006 are specific failures, and 1999 covers everything else.
 */
package com.cyraria.nbiot.enumation;

/**
 * Result codes and messages that the SDK reports to listeners and logs.
 */
public enum CommandResultEnum {
    RESULT_SDK_INIT_SUCCESS(0, "SDK init success"),
    RESULT_GET_KEY_ERROR(1001, "Get communicate key failed"),
    RESULT_NO_PERMISSION(1002, "No permission for this command"),
    RESULT_DEVICE_DISCONNECTED(1003, "Device not connected"),
    RESULT_MATCH_KEY_FAILED(1004, "Match key failed"),
    RESULT_DEVICE_POWER_OFF(1005, "Device power off"),
    RESULT_COMMAND_EXECUTE_FAILED(1006, "Command execute failed"),
    /**
     * NetworkRequest reports every exception it catches under this code.
     */
    RESULT_UNKNOWN_ERROR(1999, "Unknown error");

    private final int code;
    private final String msg;

    CommandResultEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
