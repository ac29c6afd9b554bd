/*
 * Builds the byte frames sent to the MCU during a firmware update and classifies the device's
 * replies. Outgoing frames are fixed byte sequences, single control bytes or 133-byte packets
 * whose CRC comes from OtaUtil.cal_CRC16. getCommand turns an incoming reply into one of the
 * string labels defined here, or into the reply's hex text, so callers can compare the result with
 * these constants. All members are static and there is no shared mutable state.
 */
package com.privedex.bluetoothvnlib.ota;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;

import java.nio.ByteBuffer;

public class McuOtaCommand {
    // 应答字段
    public static final int CA = 0x18;
    /**
     * EOT and CA are the single bytes that sendEOT and sendCancelUpgrade send.
     */
    public static final int EOT = 0x04;
    /**
     * ACK, NAK, C and C5 equal the strings getCommand returns for replies of at most five bytes,
     * chosen by the first byte.
     */
    public static final String ACK = "ACK";
    public static final String NAK = "NAK";
    public static final String C = "C";
    public static final String C5 = "C5";
    public static final int MAX_SEND_COUNT = 8;

    /**
     * sendStartUpgrade sends this as ISO-8859-1 bytes, one byte per character.
     */
    public static final String START_UPGRADE = "[DOWNLOAD:START]";
    /**
     * power_restart here and USER STOP, [BOOT:OK] and ERR below are exact return values of
     * getCommand, so comparisons must use these constants unchanged.
     */
    public static final String POWER_RESTART = "power_restart";
    public static final String BOODT_MODE = "BOOTMODE";

    public static final String USER_STOP_UPGRADE = "USER STOP";
    public static final String BOOT_OK = "[BOOT:OK]";

    /**
     * 升级错误：ERR
     */
    public static final String UPGRADE_ERR = "ERR";

    /**
     * 升级错误：FILE_ERROR
     */
    public static final String UPGRADE_FILE_ERROR = "FILE_ERROR";

    /**
     * 升级错误：DATA_ERROR
     */
    public static final String UPGRADE_DATA_ERROR = "DATA_ERROR";

    /**
     * 升级错误：DISCONNECTED
     */
    public static final String UPGRADE_DISCONNECTED = "DISCONNECTED";

    // ota 任务控制命令
    public static byte[] otaControlCommand() {
        // The buffer is allocated at the exact frame length, so array() returns just these eight
        // fixed bytes with no trailing zeros.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);

        byteBuffer.put((byte) (0xf2));
        byteBuffer.put((byte) (0x42));
        byteBuffer.put((byte) (0x54));
        byteBuffer.put((byte) (0x01));
        byteBuffer.put((byte) (0x12));
        byteBuffer.put((byte) (0x34));
        byteBuffer.put((byte) (0x31));
        byteBuffer.put((byte) (0xF5));
        return byteBuffer.array();
    }

    /**
     * info needs at least one byte, because info[0] is read before any length check. Replies
     * longer than five bytes become hex text and are tested against three patterns in order, error
     * first. A reply matching none falls to the power_restart test and otherwise comes back as its
     * hex string. Shorter replies are classified by their first byte alone, and an unknown byte
     * gives an empty string.
     */
    public static String getCommand(byte[] info) {
        String commandType = "";
        int head = BinaryUtil.byteToInt(info[0]);
        if (info.length > 5) {
            // The matches below depend on bytesToHexString writing lowercase pairs without
            // separators.
            String str = BinaryUtil.bytesToHexString(info).toLowerCase();
            // 未识别的长应答原样返回其十六进制串
            commandType = str;
            if (str.contains("455252")) {
                commandType = "ERR";
            } else if (str.contains("555345522053544f50")) {
                commandType = "USER STOP";
            } else if (str.contains("5b424f4f543a4f4b5d")) {
                commandType = "[BOOT:OK]";
            } else {
                // This test reads info[9], so it needs at least ten bytes; a six- to nine-byte
                // reply starting 0x78 0x09 throws ArrayIndexOutOfBoundsException. The frame
                // matches when byte 9 equals checkSum of bytes 1 to 8.
                if (head == 0x78 && info[1] == 0x09) {
                    byte sum = checkSum(info);
                    if (info[9] == sum) {
                        commandType = "power_restart";
                    }
                }
            }
        } else {
            switch (head) {
                case 0x06:
                    commandType = "ACK";
                    break;
                case 0x15:
                    commandType = "NAK";
                    break;
                case 0x43:
                    commandType = "C";
                    break;
                case 0xC5:
                    commandType = "C5";
                    break;
            }
        }
        return commandType;

    }

    /**
     * Sums the eight bytes from index 1 in a byte accumulator, so the total wraps modulo 256;
     * bytes adding up to 300 give 44. data must have at least nine bytes.
     */
    public static byte checkSum(byte[] data) {
        byte[] dataSum = BinaryUtil.subBytes(data, 1, 8);
        byte sum = 0;
        for (int i = 0; i < dataSum.length; i++) {
            sum += dataSum[i];
        }
        return sum;

    }

    /**
     * 发送EOT命令
     */
    public static byte[] sendEOT() {
        byte[] data = new byte[1];
        data[0] = BinaryUtil.intToByte(EOT);
        return data;
    }

    /**
     * 开始升级
     */
    public static byte[] sendStartUpgrade() {
        // Encodes the start marker as ISO-8859-1 through OtaUtil, so each character becomes
        // exactly one byte and no terminator is added.
        byte[] data = OtaUtil.getBytesByString(START_UPGRADE);
        return data;
    }

    /**
     * 停止升级
     */
    public static byte[] sendCancelUpgrade() {
        byte[] data = new byte[1];
        data[0] = BinaryUtil.intToByte(CA);
        return data;
    }

    /**
     * 发送null数据包
     */
    public static byte[] sendNull() {
        // The layout is 3 header bytes, a 128-byte data field and 2 CRC bytes: 1 at index 0, block
        // number 0 at index 1 and its complement 0xFF at index 2.
        byte[] data = new byte[133];
        data[0] = BinaryUtil.intToByte(1);
        data[1] = BinaryUtil.intToByte(0);
        data[2] = (byte) (~data[1]);
        // Zeroes indices 3 to 132, including the two CRC slots, which are overwritten below.
        for (int i = 0; i < 128 + 2; i++) {
            data[3 + i] = BinaryUtil.intToByte(0);
        }
        byte[] crc = new byte[2];
        // cal_CRC16 starts reading at index 3, so the CRC covers exactly the 128 data bytes.
        // Division and remainder by 256 split the 16-bit value into a high byte at 131 and a low
        // byte at 132; 0x1A2B gives 0x1A, then 0x2B.
        long crc1 = OtaUtil.cal_CRC16(data, 128);
        crc[0] = BinaryUtil.intToByte((int) (crc1 / 256));
        crc[1] = BinaryUtil.intToByte((int) (crc1 % 256));
        data[131] = crc[0];
        data[132] = crc[1];
        return data;
    }

    public static byte[] intoBootMode(){
        // Fixed 24-byte frame. As in otaControlCommand, the exact-size buffer means array()
        // returns only these bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(24);

        byteBuffer.put((byte) (0x83));
        byteBuffer.put((byte) (0x17));
        byteBuffer.put((byte) (0xA0));
        byteBuffer.put((byte) (0x0));

        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));


        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));

        byteBuffer.put((byte) (0x1));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x0));

        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x1));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0x12));

        byteBuffer.put((byte) (0x34));
        byteBuffer.put((byte) (0x0));
        byteBuffer.put((byte) (0xFF));
        byteBuffer.put((byte) (0x53));

        return byteBuffer.array();

    }

}
