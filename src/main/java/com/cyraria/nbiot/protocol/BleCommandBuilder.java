/*
 * Builds scrambled BLE command frames and checks the checksum of received frames. Every builder
 * except the string one encodes with the communication key, so setKey must be called first; until
 * then they log an error and return null. Each builder fixes a command code and payload and passes
 * them to FramePacker.encodePacket, which adds header, length, random scrambling and checksum.
 */
package com.cyraria.nbiot.protocol;

import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;

public class BleCommandBuilder {
    /**
     * Boxed so that null means no key has been set yet, which hasKey tests.
     */
    private Byte key;
    private Logger logger = LoggerFactory.getLogger();

    /**
     * 检查校验和
     */
    public static boolean verifyChecksum(byte[] data) {
        // The last byte must equal the checksum of all earlier bytes; encodePacket signs the
        // scrambled bytes, so this matches its frames only before descrambling. An empty array
        // makes this allocation throw NegativeArraySizeException.
        byte[] tmpData = new byte[data.length - 1];
        System.arraycopy(data, 0, tmpData, 0, tmpData.length);

        return data[data.length - 1] == Checksum.calculate(tmpData);
    }

    public void setKey(byte key) {
        this.key = key;
    }

    /**
     * 串口发送数据
     */
    public byte[] buildStringCommand(String str) {
        // Uses command code 1 and a fixed key of 0, so it works before setKey; the string is
        // encoded with the platform default charset.
        return FramePacker.encodePacket((byte) 1, str.getBytes(), (byte) 0);

    }

    /**
     * 授权数据
     */
    public byte[] buildAuthCommand() {
        if (hasKey()) {
            // The 10-byte payload is 0x01, the ASCII bytes of "1129", the low four bytes of the
            // current Unix time in seconds and a trailing zero, giving a 17-byte frame.
            return FramePacker.encodePacket((byte) 5, NotificationEnabler.buildFrame("1129".getBytes(), ByteUtil.currentTimeBytes(), new byte[10]), key);
        }

        return null;
    }

    /**
     * 启动数据
     */
    public byte[] buildStartCommand() {
        if (hasKey()) {
            return FramePacker.encodePacket((byte) 21, new byte[]{1}, key);
        }

        return null;
    }

    private boolean hasKey() {
        if (key == null) {
            logger.error("", "BleData::Communicate key is null,create command fail!");

            return false;
        }

        return true;
    }

    /**
     * 状态查询
     */
    public byte[] buildQueryStatus() {
        if (hasKey()) {
            return FramePacker.encodePacket((byte) 0x31, new byte[]{1}, key);
        }

        return null;
    }

    /**
     * 版本查询
     */
    public byte[] buildQueryVersion() {
        if (hasKey()) {
            return FramePacker.encodePacket((byte) 0x60, new byte[]{1}, key);
        }

        return null;
    }

    /**
     * 模式查询
     */
    public byte[] buildSetMode() {
        if (hasKey()) {
            return FramePacker.encodePacket((byte) 0x81, new byte[]{5}, key);
        }

        return null;
    }

    /**
     * 电量查询
     */
    public byte[] buildQueryPower() {
        if (hasKey()) {
            return FramePacker.encodePacket((byte) 0xc0, new byte[]{1}, key);
        }

        return null;
    }

    /**
     * 车锁控制命令发送
     */
    public byte[] buildMechanicalControl(String mechanicalControlType, String... operateTypes) {
        if (hasKey()) {
            byte[] parameter = new byte[2];
            // An unrecognised type leaves parameter[0] at 0 and the frame is still built; a null
            // type throws NullPointerException at the switch.
            switch (mechanicalControlType) {
                case "MECHANICAL_CONTROL_TYPE_SADDLE":
                    parameter[0] = (byte) 0x02;
                    break;
                case "MECHANICAL_CONTROL_TYPE_HELMET":
                    parameter[0] = (byte) 0x08;
                    break;
                case "MECHANICAL_CONTROL_TYPE_TAIL_BOX":
                    parameter[0] = (byte) 0x03;
                    break;
                default:
                    break;
            }
            // Only the first operate type is read: the lock string gives 0x02, anything else or no
            // argument gives 0x01, so HELMET with LOCK yields payload {0x08, 0x02}.
            if (operateTypes == null || operateTypes.length <= 0) {
                parameter[1] = (byte) 0x01;
            } else {
                if (operateTypes[0].equals("MECHANICAL_LOCK_OPERATE_TYPE_LOCK")) {
                    parameter[1] = (byte) 0x02;
                } else {
                    parameter[1] = (byte) 0x01;
                }
            }
            return FramePacker.encodePacket((byte) 0xc3, parameter, key);
        }
        return null;
    }

    /**
     * 配置命令发送
     */
    public byte[] buildQueryConfig() {
        if (hasKey()) {
            return FramePacker.encodePacket((byte) 0xfa, new byte[]{}, key);
        }
        return null;
    }

    /**
     * 配置命令发送
     */
    public byte[] buildConfigCommand(byte[] frameIndex, byte receivedIndex) {
        // frameIndex must hold at least two bytes; its first two are sent ahead of receivedIndex
        // as a 3-byte payload.
        if (hasKey()) {
            byte[] contents = new byte[3];
            contents[0] = frameIndex[0];
            contents[1] = frameIndex[1];
            contents[2] = receivedIndex;
            return FramePacker.encodePacket((byte) 0xfc, contents, key);
        }
        return null;
    }
}
