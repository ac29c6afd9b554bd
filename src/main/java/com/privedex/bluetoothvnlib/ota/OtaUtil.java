/*
 * Prepares firmware files for transfer. It reads a file into memory, cuts it into fixed-size
 * chunks, wraps the chunks into numbered packets with a CRC16 trailer, and builds the opening and
 * closing 133-byte packets. McuOtaCommand also uses the CRC16 helpers, and cal_CRC16 always skips
 * the first three header bytes of the array it gets. A separate CRC32 routine keeps its running
 * value in a static field that each cal_CRC32 call resets. The file-reading methods return null or
 * an empty list instead of throwing when a file is missing or unreadable.
 */
package com.privedex.bluetoothvnlib.ota;

import android.util.Log;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class OtaUtil {
    /**
     * A charset that maps each char to a single byte; getBytesByString uses it.
     */
    public static final String ESPTOUCH_ENCODING_CHARSET = "ISO-8859-1";
    /** crc32 值 */
    private static int crc = 0;

    /**
     * Builds the opening 133-byte packet. It holds the header 1, 0, 0xFF; the file name bytes in
     * the platform default charset; one zero byte; the file length as decimal digit text; zero
     * padding; and a CRC16 over indices 3 to 130. For the name a.bin and a 2500-byte file, the
     * name fills 3 to 7, index 8 is 0 and the text 2500 fills 9 to 12. A missing file leaves the
     * size out. A file that exists but cannot be read gives null.
     */
    public static byte[] firstCommand(String fileName, String filePath) {
        byte[] fileNameByte = fileName.getBytes();
        File file = new File(filePath);
        byte[] fileSizeByte = null;
        byte[] mData = null;
        if (file.exists()) {
            if (getFileToByte(file) != null) {
                mData = getFileToByte(file);
                fileSizeByte = String.valueOf(mData.length).getBytes();

            } else {
                return null;
            }
        }
        byte[] data = new byte[133];
        data[0] = BinaryUtil.intToByte(1);
        data[1] = BinaryUtil.intToByte(0);
        data[2] = (byte) (~data[1]);
        int num = 3;
        if (fileNameByte != null && fileNameByte.length != 0) {
            for (int i = 0; i < fileNameByte.length; i++) {
                data[num + i] = fileNameByte[i];
            }
            num = num + fileNameByte.length;
        }
        // 1个0填充
        data[num] = BinaryUtil.intToByte(0);
        num++;
        if (fileSizeByte != null && fileSizeByte.length != 0) {
            for (int i = 0; i < fileSizeByte.length; i++) {
                data[num + i] = fileSizeByte[i];
            }
        }
        byte[] crc = new byte[2];
        // CRC placement matches McuOtaCommand.sendNull: high byte at 131, low byte at 132.
        long crc1 = cal_CRC16(data, 128);
        crc[0] = BinaryUtil.intToByte((int) (crc1 / 256));
        crc[1] = BinaryUtil.intToByte((int) (crc1 % 256));
        data[131] = crc[0];
        data[132] = crc[1];
        return data;
    }

    /**
     * 发送文件结束指令
     */
    public static List<byte[]> finishCommand() {
        // Returns one 133-byte packet with header 1, 0, 0xFF. Every other byte, including both CRC
        // slots, stays zero, and no CRC is computed for it.
        List<byte[]> list = new ArrayList<>();
        byte[] data = new byte[133];
        data[0] = BinaryUtil.intToByte(1);
        data[1] = BinaryUtil.intToByte(0);
        data[2] = (byte) (~data[1]);
        list.add(data);
        return list;
    }

    /**
     * Gives an empty list when the file is missing, cannot be read or has zero length. Otherwise
     * each 1024-byte chunk becomes one 1029-byte packet, numbered from 1.
     */
    public static List<byte[]> getDataALL(String filePath) {
        List<byte[]> list = new ArrayList<>();
        File file = new File(filePath);
        byte[] mData;
        if (!file.exists()) {
            return list;
        }
        if (getFileToByte(file) != null) {
            mData = getFileToByte(file);
        } else {
            return list;
        }
        return addCheckFlag(get1KByte(mData));
    }

    /**
     * 为每个1024byte数据包添加包头、序号和CRC校验.
     */
    public static List<byte[]> addCheckFlag(List<byte[]> list) {
        // Each packet is 1029 bytes: marker 2, block number, its complement, 1024 data bytes and 2
        // CRC bytes. Block numbers here start at 1, while firstCommand and sendNull use 0.
        List<byte[]> packets = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            byte[] bytes = new byte[1029];
            bytes[0] = BinaryUtil.intToByte(2);
            bytes[1] = BinaryUtil.intToByte(index + 1);
            bytes[2] = (byte) (~BinaryUtil.intToByte(index + 1));
            for (int i = 0; i < list.get(index).length; i++) {
                bytes[3 + i] = list.get(index)[i];
            }
            // A short last chunk is zero-padded from index 3+size through 1028. A 452-byte chunk
            // pads indices 455 to 1028, and the CRC then overwrites 1027 and 1028.
            if (list.get(index).length != 1024) {
                int size = list.get(index).length;
                for (int i = 0; i < 1026 - size; i++) {
                    bytes[3 + size + i] = BinaryUtil.intToByte(0);
                }
            }
            // The CRC covers indices 3 to 1026, the 1024 data bytes including padding. Shifting by
            // 8 and masking with 0xff store the high and low bytes.
            long crc1 = cal_CRC16(bytes, 1024);
            bytes[1027] = BinaryUtil.intToByte((int) (crc1 >> 8));
            bytes[1028] = BinaryUtil.intToByte((int) (crc1 & 0xff));
            packets.add(bytes);
        }
        return packets;
    }


    /**
     * Splits into ceil(length / 1024) chunks, all full except possibly the last. A 2500-byte array
     * gives 1024, 1024 and 452 bytes; an empty array gives no chunks.
     */
    public static ArrayList<byte[]> get1KByte(byte[] datas) {
        int FRAME_CONTENT_MAX_SIZE = 1024;
        ArrayList<byte[]> dataList = new ArrayList<byte[]>();

        int packCount = (int) Math.ceil(datas.length / (double) FRAME_CONTENT_MAX_SIZE);
        for (int i = 0; i < packCount; i++) {
            byte[] data = null;
            if (i == packCount - 1) {
                data = BinaryUtil.subBytes(datas, i * FRAME_CONTENT_MAX_SIZE,
                        datas.length - i * FRAME_CONTENT_MAX_SIZE);
            } else {
                data = BinaryUtil.subBytes(datas, i * FRAME_CONTENT_MAX_SIZE, FRAME_CONTENT_MAX_SIZE);
            }
            dataList.add(data);

        }
        return dataList;
    }


    /**
     * 将文件转为字节数组.
     * @param file File
     * @return byte[]
     */
    public static byte[] getFileToByte(File file) {
        // The array sized from file.length() is replaced by the bytes actually read, so the result
        // matches what was read. Any exception, such as a missing file, is printed and turns into
        // a null return; the existence check only logs.
        byte[] by = new byte[(int) file.length()];
        try {
            InputStream is;
            if (file.exists()) {
                Log.e("utils", "File exists.");
            } else {
                Log.e("utils", "File does not exist.");
            }
            is = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n = 0;
            try {
                while (-1 != (n = is.read(buffer))) {
                    output.write(buffer, 0, n);

                }
            } finally {
                is.close();
            }
            by = output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return by;
    }

    /**
     * Same splitting as get1KByte with 240-byte chunks; 500 bytes give 240, 240 and 20.
     */
    public static ArrayList<byte[]> get240Byte(byte[] datas) {
        int FRAME_CONTENT_MAX_SIZE = 240;
        ArrayList<byte[]> dataList = new ArrayList<byte[]>();

        int packCount = (int) Math.ceil(datas.length / (double) FRAME_CONTENT_MAX_SIZE);
        for (int i = 0; i < packCount; i++) {
            byte[] data = null;
            if (i == packCount - 1) {
                data = BinaryUtil.subBytes(datas, i * FRAME_CONTENT_MAX_SIZE,
                        datas.length - i * FRAME_CONTENT_MAX_SIZE);
            } else {
                data = BinaryUtil.subBytes(datas, i * FRAME_CONTENT_MAX_SIZE, FRAME_CONTENT_MAX_SIZE);
            }
            dataList.add(data);

        }
        return dataList;
    }

    /**
     * 逐位移入数据计算CRC16，计算结束需再补两个0字节.
     */
    public static long updateCRC16(long crc, byte bt) {
        // OR-ing 0x100 plants a marker bit above the data byte. Each pass shifts crc left, moves
        // the next data bit, most significant first, into bit 0, and XORs in 0x1021 when a bit
        // reaches bit 16. The loop ends when the marker reaches bit 16, which takes exactly eight
        // passes; the final mask drops the higher bits.
        long in = BinaryUtil.byteToInt(bt) | 0x100;
        do {
            crc <<= 1;
            in <<= 1;
            if ((in & 0x100) == 0x100) {
                crc += 1;
            }
            if ((crc & 0x10000) == 0x10000) {
                crc ^= 0x1021;
            }
        } while ((in & 0x10000) == 0);
        return crc & 0xFFFF;
    }

    /**
     * 将字符串转成字符数组.
     */
    public static byte[] getBytesByString(String data) {
        byte[] bytes;
        try {
            // ISO-8859-1 turns each character up to U+00FF into one byte; getBytes replaces
            // characters outside that range with a substitute byte.
            bytes = data.getBytes(ESPTOUCH_ENCODING_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("the charset is invalid");
        }
        return bytes;

    }

    /**
     * 计算CRC16校验.
     * @param data 数据
     * @param len 长度
     * @return crc
     */
    public static long cal_CRC16(byte[] data, int len) {
        // Reads len bytes from index 3, skipping the three header bytes, then feeds two zero bytes
        // to push the register through the polynomial. Arrays must hold at least len + 3 bytes,
        // for example 131 for len 128.
        long crc = 0;
        for (int i = 0; i < len; i++) {
            crc = updateCRC16(crc, data[i + 3]);
        }
        crc = updateCRC16(crc, BinaryUtil.intToByte(0));
        crc = updateCRC16(crc, BinaryUtil.intToByte(0));

        return crc & 0xFFFF;
    }

    /**
     * 计算crc32 方法.
     */
    public static int cal_CRC32(byte[] array) {
        int j, length;
        // Resets the static crc field and feeds every byte through crc(byte). The result is the
        // field's final value, which is negative when the top bit is set.
        crc = 0;
        length = array.length;
        for (j = 0; j < length; j++) {
            crc(array[j]);
        }
        return crc;
    }

    /**
     * 计算crc32 方法 .
     */
    private static void crc(byte b) {
        // Handles the byte most significant bit first, with mask going from 0x80 down to 0x01.
        // When the register's top bit differs from the data bit, it shifts and XORs in the
        // constant; otherwise it only shifts.
        int mask, temp;
        mask = 0x80;
        while (mask > 0) {
            temp = ((b & mask) == mask) ? 1 : 0;
            if ((((crc & 0x80000000) == 0x80000000 ? 1 : 0) ^ temp) != 0) {
                crc <<= 1;
                crc ^= 0x04c11d87;
            } else {
                crc <<= 1;
            }
            mask >>= 1;
        }
    }

    /**
     * Like getDataALL, but it returns raw 235-byte chunks with no header, block number or CRC. A
     * missing, unreadable or empty file gives an empty list.
     */
    public static List<byte[]> getFileByteList(String filePath) {
        List<byte[]> list = new ArrayList<>();
        File file = new File(filePath);
        byte[] mData;
        if (!file.exists()) {
            return list;
        }
        if (getFileToByte(file) != null) {
            mData = getFileToByte(file);
        } else {
            return list;
        }
        return get235Byte(mData);
    }

    /**
     * Splits into ceil(length / 235) chunks; 500 bytes give 235, 235 and 30.
     */
    public static ArrayList<byte[]> get235Byte(byte[] datas) {
        int FRAME_CONTENT_MAX_SIZE = 235;
        ArrayList<byte[]> dataList = new ArrayList<byte[]>();
        int packCount = (int) Math.ceil(datas.length / (double) FRAME_CONTENT_MAX_SIZE);
        for (int i = 0; i < packCount; i++) {
            byte[] data = null;
            if (i == packCount - 1) {
                data = BinaryUtil.subBytes(datas, i * FRAME_CONTENT_MAX_SIZE,
                        datas.length - i * FRAME_CONTENT_MAX_SIZE);
            } else {
                data = BinaryUtil.subBytes(datas, i * FRAME_CONTENT_MAX_SIZE, FRAME_CONTENT_MAX_SIZE);
            }
            dataList.add(data);

        }
        return dataList;
    }
}
