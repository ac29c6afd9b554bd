/*
 * Each static method returns one whole frame in a ByteBuffer allocated to the frame's size. Before
 * the checksum is put, the method takes the buffer's backing array, which the heap buffer shares.
 * The bytes already put are the ones passed to CTUtil.checkOutSum, while the checksum and END
 * slots are still zero. The methods share no state, so any of them can be called in any order.
 * Where a length byte is present it counts the flag and payload, so the frame is that length plus
 * five bytes. The device-info and device-state reads carry no length byte.
 */
package com.privedex.ct.constant;

import android.text.TextUtils;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.ct.entity.RequestModuleConfigData;
import com.privedex.ct.ota.CTUtil;

import java.nio.ByteBuffer;

/**
 * Builds command frames: HEAD, command key, [length, read/write flag, payload],
 * checksum over all preceding bytes, END.
 */
public class Command {

    /**
     * Fixed 6-byte read under DEVICE_PRODUCT_KEY with length 1 and flag READ_KEY; the checksum
     * covers the first 4 bytes.
     */
    public static byte[] getReadDeviceIdBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_PRODUCT_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.READ_KEY);
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * The payload is the string's bytes in the platform default charset, so the length counts
     * encoded bytes, not characters. For a 2-byte string: an 8-byte buffer, length byte 3 (flag
     * plus payload), and a checksum over the first 6 bytes.
     */
    public static byte[] getWriteDeviceIdBytes(String deviceNumber) {
        byte[] bytes = deviceNumber.getBytes();
        int byteLength = bytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_PRODUCT_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 1));
        byteBuffer.put((byte) CTCommandCode.WRITE_KEY);
        for (int i = 0; i < byteLength; i++) {
            byteBuffer.put(bytes[i]);
        }
        byte[] data_ = byteBuffer.array();
        // byteLength + 4 is the three header bytes, the flag and the payload, which is every byte
        // before the checksum slot.
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Same 6-byte read shape as getReadDeviceIdBytes, differing only in the command key.
     */
    public static byte[] getReadDeviceNumberBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_NUM_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.READ_KEY);
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Same layout and sum range as getWriteDeviceIdBytes, under DEVICE_NUM_KEY.
     */
    public static byte[] getWriteDeviceNumberBytes(String deviceNumber) {
        byte[] bytes = deviceNumber.getBytes();
        int byteLength = bytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_NUM_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 1));
        byteBuffer.put((byte) CTCommandCode.WRITE_KEY);
        for (int i = 0; i < byteLength; i++) {
            byteBuffer.put(bytes[i]);
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * After a flag of literal 1 (the value of WRITE_KEY) come two strings, each preceded by a
     * one-byte length. byteLength counts both strings plus their two prefixes, and the length byte
     * adds the flag. For a 3-byte product SN and a 2-byte number: byteLength 7, a 13-byte buffer,
     * length byte 8, and a checksum over 11 bytes.
     */
    public static byte[] getWriteSnByte(String productSn, String deviceNumber) {
        byte[] productSnByte = productSn.getBytes();
        int productSnlength = productSnByte.length;

        byte[] accountSnByte = deviceNumber.getBytes();
        int accountLength = accountSnByte.length;

        int byteLength = productSnlength + accountLength + 2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_PRODUCT_NUM_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 1));
        byteBuffer.put(BinaryUtil.intToByte(1));

        byteBuffer.put(BinaryUtil.intToByte(productSnlength));
        for (int i = 0; i < productSnlength; i++) {
            byteBuffer.put(productSnByte[i]);
        }

        byteBuffer.put(BinaryUtil.intToByte(accountLength));
        for (int i = 0; i < accountLength; i++) {
            byteBuffer.put(accountSnByte[i]);
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Read counterpart of getWriteSnByte: a 6-byte frame under CONFIG_PRODUCT_NUM_KEY with flag
     * READ_KEY.
     */
    public static byte[] getReadProSnBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_PRODUCT_NUM_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.READ_KEY);
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Unlike most reads, this frame has no length byte: READ_KEY follows the key directly. That
     * gives a 5-byte frame whose checksum covers the first 3 bytes.
     */
    public static byte[] getReadDeviceInfoBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(5);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_INFO_KEY);
        byteBuffer.put((byte) CTCommandCode.READ_KEY);

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 3)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * WIFI_SSID_KEY takes the flag position and the SSID bytes follow. Reading the name uses
     * WIFI_NAME_KEY instead, in getReadWifiSSIDBytes.
     */
    public static byte[] getWriteWifiSSIDBytes(String wifiSsids) {
        byte[] bytes = wifiSsids.getBytes();
        int byteLength = bytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_WIFI_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 1));
        byteBuffer.put((byte) CTCommandCode.WIFI_SSID_KEY);
        for (int i = 0; i < bytes.length; i++) {
            byteBuffer.put(bytes[i]);
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * An empty password gives byteLength 0, so the frame has no payload. It is then 6 bytes with
     * length 1, the same shape as a read but with WIFI_PSW_KEY, and the guard below skips the
     * copy.
     */
    public static byte[] getWriteWifiPswBytes(String psw) {
        byte[] bytes = psw.getBytes();
        int byteLength;
        byteLength = TextUtils.isEmpty(psw) ? 0 : bytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_WIFI_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 1));
        byteBuffer.put((byte) CTCommandCode.WIFI_PSW_KEY);
        if (byteLength > 0) {
            for (int i = 0; i < bytes.length; i++) {
                byteBuffer.put(bytes[i]);
            }
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Seven bytes: length 2 counts the WIFI_CONNECT_KEY sub-key and the single action byte after
     * it. The checksum covers the first 5 bytes, through the action byte.
     */
    public static byte[] getConnectWifiBytes(int action) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(7);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_WIFI_KEY);
        byteBuffer.put(BinaryUtil.intToByte(2));
        byteBuffer.put((byte) CTCommandCode.WIFI_CONNECT_KEY);
        byteBuffer.put(BinaryUtil.intToByte(action));
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 5)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Six-byte query with WIFI_STATE_KEY in the flag position and no payload.
     */
    public static byte[] getReadWifiSateBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_WIFI_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.WIFI_STATE_KEY);

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Same shape as getReadWifiSateBytes, but with WIFI_NAME_KEY rather than the WIFI_SSID_KEY
     * that the write uses.
     */
    public static byte[] getReadWifiSSIDBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_WIFI_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.WIFI_NAME_KEY);

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Six-byte frame with WIFI_CLEAR_KEY and no payload, so the sub-key alone selects the action.
     */
    public static byte[] getDeleteWifiBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_WIFI_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.WIFI_CLEAR_KEY);

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * The flag is the literal 1 (the value of WRITE_KEY), and the string bytes follow. For a
     * 20-byte string: a 26-byte buffer, length byte 21, and a checksum over 24 bytes.
     */
    public static byte[] getWriteServerBytes(String string) {
        byte[] bytes = string.getBytes();
        int byteLength = bytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_URL_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 1));
        byteBuffer.put(BinaryUtil.intToByte(1));
        for (int i = 0; i < bytes.length; i++) {
            byteBuffer.put(bytes[i]);
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Read counterpart under CONFIG_URL_KEY; the flag is the literal 0, equal to READ_KEY.
     */
    public static byte[] getReadServerBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_URL_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put(BinaryUtil.intToByte(0));
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Six-byte read under USER_ID_KEY with flag 0. The matching write, getUserIDBytes, has no flag
     * byte at all.
     */
    public static byte[] readUserIDBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.USER_ID_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put(BinaryUtil.intToByte(0));
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * The hex string is decoded to bytes. The frame is fixed at 15 bytes with length 10 and no
     * flag byte, so the decoded data must be exactly 10 bytes. Fewer bytes leave zeros before the
     * checksum; more make the buffer overflow.
     */
    public static byte[] getUserIDBytes(String UserID) {
        byte[] bytes = CTUtil.hex2byte(UserID);
        ByteBuffer byteBuffer = ByteBuffer.allocate(15);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.USER_ID_KEY);
        byteBuffer.put(BinaryUtil.intToByte(10));
        for (int i = 0; i < bytes.length; i++) {
            byteBuffer.put(bytes[i]);
        }
        byte[] data_ = byteBuffer.array();
        // The sum covers the 3 header bytes and the 10 data bytes that the length byte counts.
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 14)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Six-byte read under CONFIG_READ_IP_KEY with READ_KEY as the flag.
     */
    public static byte[] readDeviceIPBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_READ_IP_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.READ_KEY);
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Same 5-byte shape with no length byte as getReadDeviceInfoBytes, under DEVICE_RUNNING_KEY.
     */
    public static byte[] getReadDeviceStateBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(5);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.DEVICE_RUNNING_KEY);
        byteBuffer.put((byte) CTCommandCode.READ_KEY);

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 3)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Six-byte read of MODULE_CONFIG_KEY whose flag is the literal 0.
     */
    public static byte[] readModuleConfigBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.MODULE_CONFIG_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put(BinaryUtil.intToByte(0));
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();

    }

    /**
     * A null argument returns null rather than a frame, so callers must check before sending.
     * After the flag come two bytes of current, one byte each of mode and num, then one byte per
     * add entry. The length byte counts those 5 fixed bytes plus the entries. With 3 entries: a
     * 13-byte buffer, length 8, and a checksum over 11 bytes.
     */
    public static byte[] writeModuleConfigBytes(RequestModuleConfigData requestModuleConfigData) {
        if (requestModuleConfigData == null) {
            return null;
        }
        int addLength = requestModuleConfigData.getAdd().size();
        ByteBuffer byteBuffer = ByteBuffer.allocate(addLength + 10);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.MODULE_CONFIG_KEY);
        byteBuffer.put(BinaryUtil.intToByte(addLength + 5));
        byteBuffer.put((byte) CTCommandCode.WRITE_KEY);

        // current is sent in tenths as a 16-bit little-endian value
        int current = (int) (requestModuleConfigData.getCurrent() * 10);
        // The int cast truncates toward zero. A current of 1.5 becomes 15, sent as low byte 15
        // then high byte 0; 30.0 becomes 300, sent as 44 then 1.
        byteBuffer.put((byte) (current & 0xff));
        byteBuffer.put((byte) (current >> 8));

        byteBuffer.put(BinaryUtil.intToByte(requestModuleConfigData.getMode()));
        byteBuffer.put(BinaryUtil.intToByte(requestModuleConfigData.getNum()));

        // Each entry takes exactly one byte, matching the addLength counted in both the buffer
        // size and the length byte.
        for (int i = 0; i < addLength; i++) {
            byteBuffer.put(BinaryUtil.intToByte(requestModuleConfigData.getAdd().get(i)));
        }

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, addLength + 8)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();

    }

    /**
     * Six-byte frame under MODULE_CALIBRATE_KEY with flag 0 and no payload.
     */
    public static byte[] getModuleCalBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.MODULE_CALIBRATE_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put(BinaryUtil.intToByte(0));
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();

    }

    /**
     * Here the checkType byte comes before the read/write flag, so length 2 covers both and the
     * flag sits at index 4 rather than index 3. The checksum covers the first 5 bytes.
     */
    public static byte[] getReadConfigUrlBytes(int checkType) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(7);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_PL_URL_KEY);
        byteBuffer.put(BinaryUtil.intToByte(2));
        byteBuffer.put(BinaryUtil.intToByte(checkType));
        byteBuffer.put(BinaryUtil.intToByte(0));

        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 5)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * A null or empty URL returns null instead of a frame. Otherwise the read layout is kept, with
     * flag 1 and the URL bytes after it. For a 10-byte URL: a 17-byte buffer, length 12, and a
     * checksum over 15 bytes.
     */
    public static byte[] getWriteConfigUrlBytes(int checkType, String urlServer) {
        if (urlServer == null || urlServer.equals("")) {
            return null;
        }
        byte[] bytes = urlServer.getBytes();
        int byteLength = bytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength + 7);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.CONFIG_PL_URL_KEY);
        byteBuffer.put(BinaryUtil.intToByte(byteLength + 2));
        byteBuffer.put(BinaryUtil.intToByte(checkType));
        byteBuffer.put(BinaryUtil.intToByte(1));
        for (int i = 0; i < byteLength; i++) {
            byteBuffer.put(bytes[i]);
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, byteLength + 5)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * Six-byte read under ACCOUNT_INFO_KEY with READ_KEY as the flag.
     */
    public static byte[] getReadMQTTAccountBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.ACCOUNT_INFO_KEY);
        byteBuffer.put(BinaryUtil.intToByte(1));
        byteBuffer.put((byte) CTCommandCode.READ_KEY);
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, 4)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * The payload is the flag, then account, password and mode, each preceded by a one-byte
     * length. The length byte is the three string lengths plus 4 (flag and three prefixes). The
     * buffer adds 5 more for head, key, length, checksum and end. With lengths 4, 6 and 1: length
     * 15, buffer 20, and a checksum over 18 bytes.
     */
    public static byte[] getWriteMQTTAcountBytes(String account, String password, String mode) {
        byte[] accountBytes = account.getBytes();
        byte[] passwordBytes = password.getBytes();
        byte[] modeBytes = mode.getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate(accountBytes.length + 9 + passwordBytes.length + modeBytes.length);
        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.ACCOUNT_INFO_KEY);
        byteBuffer.put(BinaryUtil.intToByte(accountBytes.length + 4 + passwordBytes.length + modeBytes.length));
        byteBuffer.put((byte) CTCommandCode.WRITE_KEY);
        // Prefixes are plain byte casts, so a string of 128 to 255 bytes is stored as a negative
        // byte whose unsigned value is its length.
        byteBuffer.put((byte) accountBytes.length);
        for (byte b : accountBytes) {
            byteBuffer.put(b);
        }
        byteBuffer.put((byte) passwordBytes.length);
        for (byte b : passwordBytes) {
            byteBuffer.put(b);
        }
        byteBuffer.put((byte) modeBytes.length);
        for (byte b : modeBytes) {
            byteBuffer.put(b);
        }
        byte[] data_ = byteBuffer.array();
        byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data_, 0, accountBytes.length + 7 + passwordBytes.length + modeBytes.length)));
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }

    /**
     * A null list builds a read request, an empty list writes zero entries.
     */
    public static byte[] getRWWingmanSNBytes(String[] snList) {
        ByteBuffer byteBuffer;
        int length;
        if (snList == null) {
            byteBuffer = ByteBuffer.allocate(6);
            length = 1;
        } else if (snList.length == 0){
            byteBuffer = ByteBuffer.allocate(7);
            length = 2;
        } else {
            // Each string adds its byte count plus one prefix byte; length then adds the flag and
            // the count byte. For two strings of 2 and 1 bytes: snBytesLength 5, length 7, and a
            // 12-byte buffer.
            int snBytesLength = 0;
            for (String s : snList) {
                snBytesLength += (s.getBytes().length + 1);
            }
            byteBuffer = ByteBuffer.allocate(snBytesLength + 7);
            length = snBytesLength + 2;
        }

        byteBuffer.put((byte) CTCommandCode.HEAD_KEY);
        byteBuffer.put((byte) CTCommandCode.RW_WINGMAN_SN_KEY);
        // All three branches share this header, with the length taken from the branch chosen
        // above.
        byteBuffer.put((byte) (length));

        if (snList == null) {
            byteBuffer.put((byte) CTCommandCode.READ_KEY);
            byte[] data = byteBuffer.array();
            byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data, 0, 4)));
        } else if (snList.length == 0){
            byteBuffer.put((byte) CTCommandCode.WRITE_KEY);
            // In the empty case the count byte is written with READ_KEY, whose value 0 serves as
            // an entry count of zero. That gives head, key, 2, WRITE_KEY, 0, checksum, END.
            byteBuffer.put((byte) CTCommandCode.READ_KEY);
            byte[] data = byteBuffer.array();
            byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data, 0, 5)));
        } else {
            byteBuffer.put((byte) CTCommandCode.WRITE_KEY);
            // The entry count comes next, then each serial as a one-byte length and its bytes;
            // put(byte[]) writes the whole array at the current position.
            byteBuffer.put((byte) snList.length);
            for (String s : snList) {
                byte[] bytes = s.getBytes();
                byteBuffer.put((byte) (bytes.length));
                byteBuffer.put(bytes);
            }

            byte[] data = byteBuffer.array();
            // length + 3 is the header plus every counted byte, so the sum stops just before the
            // checksum slot; in the two-string example that is 10 bytes.
            byteBuffer.put(CTUtil.checkOutSum(BinaryUtil.subBytes(data, 0, length + 3)));
        }

        // END_KEY is put after whichever branch ran, so all three variants end with the same
        // marker.
        byteBuffer.put((byte) CTCommandCode.END_KEY);
        return byteBuffer.array();
    }
}
