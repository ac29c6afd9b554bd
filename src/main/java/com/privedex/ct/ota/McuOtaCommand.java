/*
 * Builds the byte frames sent to the MCU during an OTA upgrade and turns the MCU's replies into
 * string constants. The static builders produce a fixed control frame, a boot-mode frame, the
 * start marker text, a 133-byte all-zero block, a single EOT byte and a single cancel byte.
 * getCommand classifies each received packet so callers can compare the result with constants such
 * as ACK, NAK, C or BOOT_OK. Only constants are kept; no call depends on another.
 */
package com.privedex.ct.ota;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;

import java.nio.ByteBuffer;

public class McuOtaCommand {

    public static final String POWER_RESTART = "power_restart";

    public static final String BOODT_MODE = "BOOTMODE";

    public static final String UPGRADE_ERR = "ERR";

    public static final String USER_STOP_UPGRADE = "USER STOP";

    public static final String UPGRADE_FILE_ERROR = "FILE_ERROR";

    public static final String UPGRADE_DATA_ERROR = "DATA_ERROR";

    public static final String UPGRADE_DISCONNECTED = "DISCONNECTED";

    public static final String BOOT_OK = "[BOOT:OK]";

    /**
     * Strings that getCommand returns for short replies, chosen by their first byte alone.
     */
    public static final String ACK = "ACK";
    public static final String NAK = "NAK";
    public static final String C5 = "C5";
    public static final String C = "C";

    public static byte[] sendNull() {
        // Lays out a 133-byte block: byte 0 is 1, byte 1 is block number 0 and byte 2 its one's
        // complement 0xFF. These are followed by 128 zero data bytes and a two-byte CRC.
        byte[] data = new byte[133];
        data[0] = BinaryUtil.intToByte(1);
        data[1] = BinaryUtil.intToByte(0);
        data[2] = (byte) ~(data[1]);
        for (int i = 0; i < 130; i++) {
            data[i + 3] = BinaryUtil.intToByte(0);
        }
        // CRC is taken over the 128 data bytes, indexes 3 to 130; cal_CRC16 skips the header.
        long r = OtaUtil.cal_CRC16(data, 128);
        // r / 256 gives the high byte and r % 256 the low byte, so the CRC is stored high byte
        // first.
        data[131] = BinaryUtil.intToByte((int) (r / 256));
        data[132] = BinaryUtil.intToByte((int) (r % 256));

        return data;
    }

    /**
     * ASCII EOT and CAN control codes, each sent as a one-byte frame by sendEOT and
     * sendCancelUpgrade.
     */
    public static final int EOT = 0x04;
    public static final int CA = 0x18;

    public static final int MAX_SEND_COUNT = 8;

    public static final String START_UPGRADE = "[DOWNLOAD:START]";

    /**
     * OTA开始升级指令
     *
     * @return
     */
    public static byte[] otaControlCommand() {
        // The bytes fill the 8-byte allocation exactly, so array() returns the whole frame. Adding
        // a put without enlarging the allocation throws BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.put((byte) 0xf2);

        byteBuffer.put((byte) 0x42);
        byteBuffer.put((byte) 0x54);
        byteBuffer.put((byte) 0x01);

        byteBuffer.put((byte) 0x12);
        byteBuffer.put((byte) 0x34);
        byteBuffer.put((byte) 0x31);

        byteBuffer.put((byte) 0xf5);

        return byteBuffer.array();
    }

    public static byte[] intoBootMode() {
        // The 24 puts fill the buffer exactly. As with otaControlCommand, the allocation must grow
        // with any added byte.
        ByteBuffer byteBuffer = ByteBuffer.allocate(24);
        byteBuffer.put((byte) 0x83);
        byteBuffer.put((byte) 0x17);
        byteBuffer.put((byte) 0xa0);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);

        byteBuffer.put((byte) 0x01);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x01);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x12);
        byteBuffer.put((byte) 0x34);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0xFF);
        byteBuffer.put((byte) 0x53);
        return byteBuffer.array();
    }

    public static byte checkSum(byte[] values) {
        // Sums the slice subBytes takes from index 1 using byte arithmetic, so the total wraps
        // modulo 256; getCommand compares it with values[9].
        byte[] value = BinaryUtil.subBytes(values, 1, 8);
        byte start = 0;
        for (int i = 0; i < value.length; i++) {
            byte val = value[i];
            start += val;
        }
        return start;
    }

    public static String getCommand(byte[] values) {
        String command = "";
        int firstByteValue = BinaryUtil.byteToInt(values[0]);
        // Long replies are checked in a fixed order: ERR, then the user-stop marker, then
        // [BOOT:OK], then a 0x78 0x09 header. A 0x78 0x09 reply whose checksum does not match
        // keeps its hex string.
        if ((values.length > 5)) {
            // unrecognised long replies are returned as their hex string
            command = BinaryUtil.bytesToHexString(values);
            command = command.toLowerCase();
            // Matching relies on bytesToHexString writing the pairs without separators; "455252"
            // is the ASCII "ERR".
            if (command.contains("455252")) {
                command = UPGRADE_ERR;
            } else if (command.contains("555345522053544f50")) {
                command = USER_STOP_UPGRADE;
            } else if (command.contains("5b424f4f543a4f4b5d")) {
                //[BOOT:OK]
                command = BOOT_OK;
            } else if (firstByteValue == 0x78 && values[1] == 0x09) {
                byte checkSum = checkSum(values);
                if (values[9] == checkSum) {
                    command = POWER_RESTART;
                }
            }
        } else {
            // Short replies are judged by the first byte only, so {0x06} gives ACK and {0x43}
            // gives C.
            switch (firstByteValue) {
                case 0x06:
                    command = ACK;
                    break;
                case 0x15:
                    command = NAK;
                    break;
                case 0xC5:
                    command = C5;
                    break;
                case 0x43:
                    command = C;
                    break;
                default:
                    command = "";
                    break;
            }
        }
        return command;
    }

    /**
     * 发送数据结束标志
     */
    public static byte[] sendEOT() {
        return new byte[]{BinaryUtil.intToByte(EOT)};
    }

    /**
     * 发送数据传输开始标志
     */
    public static byte[] sendStartUpgrade() {
        // Sends the START_UPGRADE text, converted by OtaUtil.getBytesByString.
        return OtaUtil.getBytesByString(START_UPGRADE);
    }

    /**
     * 发送数据终止升级包传输
     */
    public static byte[] sendCancelUpgrade() {
        return new byte[]{BinaryUtil.intToByte(CA)};
    }


}
