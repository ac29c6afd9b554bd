package com.privedex.ct.ota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * YModem packets for the CT upgrade. The packet building is shared with the VN library's OtaUtil;
 * only the 128-byte framing and the CT control frames are added here.
 */
public class OtaUtil {

    /**
     * 1029-byte data packets (header 2, sequence, complement, 1024 bytes, CRC16) of the file.
     */
    public static List<byte[]> getDataALL(String filePath) {
        return com.privedex.bluetoothvnlib.ota.OtaUtil.getDataALL(filePath);
    }

    /**
     * Block 0: file name, one 0 byte, then the file size as ASCII decimal.
     */
    public static byte[] firstCommand(String fileName, String filePath) {
        return com.privedex.bluetoothvnlib.ota.OtaUtil.firstCommand(fileName, filePath);
    }

    /**
     * Same pieces as the VN library gives. Only the 128-byte split is built here.
     */
    public static ArrayList<byte[]> get240Byte(byte[] datas) {
        return com.privedex.bluetoothvnlib.ota.OtaUtil.get240Byte(datas);
    }

    /**
     * 128-byte pieces with a shorter last one, so a 1029-byte packet gives nine.
     */
    public static ArrayList<byte[]> get128Byte(byte[] datas) {
        ArrayList<byte[]> dataList = new ArrayList<>();
        // The index steps by 128 and Math.min trims the last piece. For example, 1029 = 8 × 128 +
        // 5, so the ninth piece has 5 bytes. An empty array gives an empty list.
        for (int i = 0; i < datas.length; i += 128) {
            dataList.add(Arrays.copyOfRange(datas, i, Math.min(datas.length, i + 128)));
        }
        return dataList;
    }

    /**
     * Covers the first len bytes of data. The result is returned in a long.
     */
    public static long cal_CRC16(byte[] data, int len) {
        return com.privedex.bluetoothvnlib.ota.OtaUtil.cal_CRC16(data, len);
    }

    public static byte[] getBytesByString(String data) {
        return com.privedex.bluetoothvnlib.ota.OtaUtil.getBytesByString(data);
    }

    /**
     * 升级开始指令，设备回复0x43（C）后发送第一帧
     */
    public static byte[] mcuStartCommand() {
        return McuOtaCommand.otaControlCommand();
    }

    /**
     * 文件结束指令：133字节的空数据包0
     */
    public static byte[] finishCommand() {
        return McuOtaCommand.sendNull();
    }

    /**
     * 透传指令，设备上报0x78（重新上电）时进入boot模式
     */
    public static byte[] mcuTransparentCommand() {
        return McuOtaCommand.intoBootMode();
    }
}
