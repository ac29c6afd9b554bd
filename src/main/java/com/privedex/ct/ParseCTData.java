/*
 * Turns request objects into command byte arrays for the device and parses the device's response
 * frames into calls on a CTListener. requestData maps each request code to a Command builder,
 * while parseData checks the frame envelope, cuts out the payload and dispatches on the command
 * byte to one of the private parsers below. The RequestWifiData singleton is state shared across
 * calls: requestData stores the SSID and password in it, and parseWiFiData reads the password back
 * later. Wifi setup runs as a chain: writing the SSID is acknowledged, which triggers the password
 * write through CTBluetoothHelp, and that acknowledgement triggers the connect request.
 */
package com.privedex.ct;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.bluetoothprimitivelib.utils.LogUtil;
import com.privedex.ct.constant.CTCommandCode;
import com.privedex.ct.constant.CTRequestCode;
import com.privedex.ct.constant.Command;
import com.privedex.ct.entity.DeviceCTData;
import com.privedex.ct.entity.DeviceInfoData;
import com.privedex.ct.entity.RequestAccountInfoData;
import com.privedex.ct.entity.RequestDeviceNumData;
import com.privedex.ct.entity.RequestModuleConfigData;
import com.privedex.ct.entity.RequestProductData;
import com.privedex.ct.entity.RequestProductNumData;
import com.privedex.ct.entity.RequestRWWingmanData;
import com.privedex.ct.entity.RequestServerData;
import com.privedex.ct.entity.RequestUserIDData;
import com.privedex.ct.entity.RequestWifiData;
import com.privedex.ct.entity.base.RequestData;
import com.privedex.ct.listener.CTListener;
import com.privedex.ct.ota.CTUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has only static members; state carried between a request and its response lives in the
 * RequestWifiData singleton, not here.
 */
public class ParseCTData {

    private static final String TAG = "ParseCTData";

    //请求数据解析
    public static byte[] requestData(RequestData data) {
        // Each case casts data to the subclass that matches its code, so a request whose code and
        // class disagree fails with a ClassCastException before any bytes are built.
        switch (data.getRequestCode()) {
            case CTRequestCode.MODULE_CALIBRATION_WRITE_REQUEST://模组校准
                return Command.getModuleCalBytes();
            case CTRequestCode.PRODUCT_READ_REQUEST://读取设备id
                return Command.getReadDeviceIdBytes();
            case CTRequestCode.PRODUCT_WRITE_REQUEST://写入设备ID
                return Command.getWriteDeviceIdBytes(((RequestProductData) data).getProductId());
            case CTRequestCode.DEVICE_NUM_READ_REQUEST://读取设备编号信息
                return Command.getReadDeviceNumberBytes();
            case CTRequestCode.DEVICE_NUM_WRITE_REQUEST://写入设备编号信息
                return Command.getWriteDeviceNumberBytes(((RequestDeviceNumData) data).getDeviceNum());
            case CTRequestCode.WIFI_CHECK_REQUEST://读取wifi状态
                return Command.getReadWifiSateBytes();
            case CTRequestCode.WIFI_SSID_REQUEST://读取wifi名
                return Command.getReadWifiSSIDBytes();
            case CTRequestCode.WIFI_CONNECT_REQUEST://写入wifi名
                // Copying the request into the singleton is what keeps the password available
                // after this call, because parseWiFiData later reads it from there to send the
                // password write once the SSID write is acknowledged.
                RequestWifiData.getInstance().setValue((RequestWifiData) data);
                return Command.getWriteWifiSSIDBytes(RequestWifiData.getInstance().getSsid());
            case CTRequestCode.WIFI_PASSWORD_REQUEST://写入wifi密码
                RequestWifiData.getInstance().setValue((RequestWifiData) data);
                return Command.getWriteWifiPswBytes(RequestWifiData.getInstance().getPassword());
            case CTRequestCode.WIFI_CONNECTING_REQUEST://wifi连接
                // The connect and disconnect requests build the same command and differ only in
                // its argument, 1 here and 2 below.
                return Command.getConnectWifiBytes(1);
            case CTRequestCode.WIFI_DISCONNECT_REQUEST://wifi确认连接
                return Command.getConnectWifiBytes(2);
            case CTRequestCode.WIFI_CLEAR_REQUEST://wifi配置清除
                return Command.getDeleteWifiBytes();
            case CTRequestCode.SERVER_READ_REQUEST://读取服务器
                return Command.getReadServerBytes();
            case CTRequestCode.SERVER_WRITE_REQUEST://写入服务器
                return Command.getWriteServerBytes(((RequestServerData) data).getMqttServer());
            case CTRequestCode.USER_ID_READ_REQUEST://读取用户id
                return Command.readUserIDBytes();
            case CTRequestCode.USER_ID_WRITE_REQUEST://写入用户id
                return Command.getUserIDBytes(((RequestUserIDData) data).getUserId());
            case CTRequestCode.DEVICE_STATE_REQUEST://读取设备状态（电流、电压、功率）
                return Command.getReadDeviceStateBytes();
            case CTRequestCode.DEVICE_INFO_READ_REQUEST://读取设备信息
                return Command.getReadDeviceInfoBytes();
            case CTRequestCode.READ_PRO_NUM_REQUEST://读取产品SN码
                return Command.getReadProSnBytes();
            case CTRequestCode.WRITE_PRO_NUM_REQUEST://写入产品SN码
                RequestProductNumData productNum = (RequestProductNumData) data;
                return Command.getWriteSnByte(productNum.getProductId(), productNum.getDeviceNum());
            case CTRequestCode.ACCOUNT_INFO_READ_REQUEST://读取MQTT账号信息
                return Command.getReadMQTTAccountBytes();
            case CTRequestCode.ACCOUNT_INFO_WRITE_REQUEST://写入MQTT账号信息
                RequestAccountInfoData info = (RequestAccountInfoData) data;
                return Command.getWriteMQTTAcountBytes(info.getAccount(), info.getPsw(), info.getSecret());
            case CTRequestCode.RW_WINGMAN_SN://读写无线伴侣SN码
                return Command.getRWWingmanSNBytes(((RequestRWWingmanData) data).getSns());
            case CTRequestCode.MODULE_CONFIG_READ_REQUEST://读取模块配置
                return Command.readModuleConfigBytes();
            case CTRequestCode.MODULE_CONFIG_WRITE_REQUEST://写入模块配置
                return Command.writeModuleConfigBytes((RequestModuleConfigData) data);
            case CTRequestCode.READ_IP_REQUEST://读取设备ip
                return Command.readDeviceIPBytes();
            // An unknown code only logs; the method then falls through to return null, so callers
            // must handle a null byte array.
            default:
                Log.e(TAG, "未知的请求码 = " + data.getRequestCode());
        }
        return null;
    }

    /**
     * Expects the frame layout head byte, command byte, payload length byte, payload, end byte.
     * Results reach the caller only through listener callbacks, and every path returns false.
     */
    public static boolean parseData(final Context context, final byte[] data, final CTListener listener) {
        LogUtil.d("解析" + BinaryUtil.bytesToHexString(data));
        boolean flag = true;
        // A frame shorter than 4 bytes, or one whose first or last byte is not the expected
        // marker, is reported as CommandFail(0) and parsed no further.
        if (data.length < 4 || BinaryUtil.byteToInt(data[data.length - 1]) != CTCommandCode.END_KEY || BinaryUtil.byteToInt(data[0]) != CTCommandCode.RESULT_HEAD_KEY) {
            listener.CommandFail(0);
            return false;
        }
        int length = BinaryUtil.byteToInt(data[2]);
        // The 4 bytes of head, command, length and end come on top of the payload. For example, a
        // length byte of 3 needs at least 7 bytes, and the payload then occupies indices 3 to 5.
        if (length + 4 > data.length) {
            listener.CommandFail(0);
            return false;
        }
        byte[] value = BinaryUtil.subBytes(data, 3, length);
        LogUtil.e(" ******  收到指令  ******  " + BinaryUtil.bytesToHexString(value) + " ****** ");
        // Several parsers skip value[0], the first payload byte, and read their fields from
        // value[1] on; the state and info parsers instead start at value[0].
        switch (BinaryUtil.byteToInt(data[1])) {
            case CTCommandCode.MODULE_CALIBRATE_KEY://模组校准
                // Calibration counts as successful only when the payload has at least two bytes
                // and its second byte equals 0x04.
                if (value.length < 2 || value[1] != 0x04) {
                    flag = false;
                }
                listener.ModuleCalibration(flag);
                break;
            case CTCommandCode.MODULE_CONFIG_KEY://读模块配置
                // data[3] is the same byte as value[0], passed separately as the config index.
                parseModuleConfig(BinaryUtil.byteToInt(data[3]), value, listener);
                break;
            case CTCommandCode.DEVICE_PRODUCT_KEY://读取设备id
                // Drops the first payload byte and converts the remaining length - 1 bytes with
                // BinaryUtil.encodeArray; the device number and server branches below do the same.
                listener.DeviceProductCode(BinaryUtil.encodeArray(BinaryUtil.subBytes(value, 1, length - 1)));
                break;
            case CTCommandCode.CONFIG_PRODUCT_NUM_KEY://产品型号+编号
                parsePNData(value, listener);
                break;
            case CTCommandCode.DEVICE_NUM_KEY://读取设备编号信息
                listener.DeviceNum(BinaryUtil.encodeArray(BinaryUtil.subBytes(value, 1, length - 1)));
                break;
            case CTCommandCode.CONFIG_URL_KEY://服务器地址
                listener.MqttServer(BinaryUtil.encodeArray(BinaryUtil.subBytes(value, 1, length - 1)));
                break;
            case CTCommandCode.USER_ID_KEY://读取用户id
                // The user id and IP parsers receive the whole frame rather than the payload, so
                // their offsets count from the head byte.
                parseUserData(data, listener);
                break;
            case CTCommandCode.DEVICE_WIFI_KEY://wifi相关
                parseWiFiData(context, value, listener);
                break;
            case CTCommandCode.DEVICE_INFO_KEY://设备无线信息
                parseInfoData(value, listener);
                break;
            case CTCommandCode.DEVICE_RUNNING_KEY://读取设备状态（电流、电压、功率）
                parseStateData(value, listener);
                break;
            case CTCommandCode.CONFIG_READ_IP_KEY://读取设备ip
                parseIPData(data, listener);
                break;
            case CTCommandCode.ACCOUNT_INFO_KEY:// 读取MQTT账号信息
                parseAccountData(value, listener);
                break;
            case CTCommandCode.RW_WINGMAN_SN_KEY://无线伴侣SN码
                parseSNData(value, listener);
                break;
            default:
                Log.e(TAG, "未知的请求码 = " + data[1]);
                break;
        }
        return false;
    }

    /**
     * Payload layout: [0] index (taken from the caller), [1..2] standby, [3] hardware, [4] count
     * n, [5..5+n) one unsigned byte per software entry.
     */
    private static void parseModuleConfig(int index, byte[] value, CTListener listener) {
        Log.d("wxyyy", "value = " + Arrays.toString(value));
        if (value.length < 5) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(value);
        bb.position(1);
        // The first get() reads the low byte and the second the high byte, then the sum is scaled
        // by 0.1. For example, bytes 0x01, 0x02 give 1 + 2*256 = 513, so standby is 51.3.
        float standby = (((0xff & bb.get()) + ((0xff & bb.get()) << 8)) * 0.1f);
        bb.position(3);
        int hardware = BinaryUtil.byteToInt(bb.get());
        bb.position(4);
        int length = BinaryUtil.byteToInt(bb.get());
        // Entries are read only when all n count bytes fit after the 5-byte header; otherwise
        // nothing is reported.
        if (length > value.length - 5) {
            return;
        }
        List<Integer> sofList = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            bb.position(i + 5);
            sofList.add(BinaryUtil.byteToInt(bb.get()));
        }
        listener.ModuleConfig(new RequestModuleConfigData(index, standby, hardware, length, sofList));
    }

    /**
     * 设备产品型号+编号
     */
    private static void parsePNData(byte[] value, CTListener listener) {
        LogUtil.d("value = " + BinaryUtil.bytesToHexString(value));
        if (value.length < 2) {
            return;
        }
        // Layout: [0] skipped, [1] product id length p, [2..2+p) product id, [p+2] device number
        // length d, then d bytes.
        int productIdLength = BinaryUtil.byteToInt(value[1]);
        // The bound p + 3 guarantees that the device number length byte exists. For example, with
        // value of length 8 and p = 3, d is read from index 5; d = 2 gives 3 + 3 + 2 = 8, so it
        // fits and the device number is taken from indices 6 and 7.
        if (productIdLength + 3 > value.length) {
            return;
        }
        byte[] productId = BinaryUtil.subBytes(value, 2, productIdLength);
        int deviceNumLength = BinaryUtil.byteToInt(value[productIdLength + 2]);
        if (productIdLength + 3 + deviceNumLength > value.length) {
            return;
        }
        byte[] deviceNum = BinaryUtil.subBytes(value, productIdLength + 3, deviceNumLength);
        listener.DeviceProductNum(BinaryUtil.encodeArray(productId), BinaryUtil.encodeArray(deviceNum));
    }

    /**
     * 用户id
     */
    private static void parseUserData(byte[] data, CTListener listener) {
        // Only a payload length of exactly 10 is decoded: 9 bytes from frame index 4, past the
        // first payload byte, are converted with byte2BinaryStr. Any other length reports an empty
        // string.
        int length = BinaryUtil.byteToInt(data[2]);
        if (length == 10) {
            byte[] value = BinaryUtil.subBytes(data, 4, length - 1);
            listener.UserId(BinaryUtil.byte2BinaryStr(value));
        } else {
            listener.UserId("");
        }
    }

    /**
     * 设备IP
     */
    private static void parseIPData(byte[] data, CTListener listener) {
        if (data == null || data.length < 5) return;
        int length = BinaryUtil.byteToInt(data[2]);
        if (length > 0) {
            try {
                // A length of 1 yields an empty IP string, since only length - 1 bytes starting at
                // frame index 4 are decoded as UTF-8.
                String ip = new String(BinaryUtil.subBytes(data, 4, length - 1), "UTF-8");
                listener.readIp(ip);
            } catch (UnsupportedEncodingException e) {
                // The listener hears an empty string before the exception is rethrown unchecked.
                listener.readIp("");
                throw new RuntimeException(e);
            }
        } else {
            listener.readIp("");
        }
    }

    /**
     * 通电信息
     */
    private static void parseStateData(byte[] data, CTListener listener) {
        // Needs 13 payload bytes from index 0: three 4-byte floats for voltage, current and power,
        // then one error byte; shorter payloads are dropped silently.
        if (data.length < 13) {
            return;
        }
        DeviceCTData ctData = new DeviceCTData();
        ctData.setVoltage(CTUtil.bytesToFloat(BinaryUtil.subBytes(data, 0, 4)));
        ctData.setCurrent(CTUtil.bytesToFloat(BinaryUtil.subBytes(data, 4, 4)));
        ctData.setPower(CTUtil.bytesToFloat(BinaryUtil.subBytes(data, 8, 4)));
        ctData.setError(BinaryUtil.byteToInt(data[12]));
        listener.RunningStatus(ctData);
    }

    /**
     * wifi相关信息
     */
    public static void parseWiFiData(Context context, byte[] data, CTListener listener) {
        // An empty sub-frame while no password is cached sends the wifi connect request instead of
        // just returning.
        if ((data == null || data.length == 0) && TextUtils.isEmpty(RequestWifiData.getInstance().getPassword())) {
            CTBluetoothHelp.getInstance(context).request(new RequestData((byte) CTRequestCode.WIFI_CONNECTING_REQUEST));
            return;
        }
        // Reached with empty data only when a password is already cached, in which case nothing is
        // sent.
        if (data == null || data.length == 0) {
            return;
        }
        // The first payload byte selects the wifi sub-command; the state and connect branches also
        // need a second byte carrying the value.
        switch (BinaryUtil.byteToInt(data[0])) {
            case CTCommandCode.WIFI_STATE_KEY://读取wifi状态
                if (data.length < 2) {
                    return;
                }
                listener.WiFiState(BinaryUtil.byteToInt(data[1]));
                break;
            case CTCommandCode.WIFI_NAME_KEY://读取wifi名
                // The SSID is everything after the sub-command byte.
                listener.WiFiSsid(BinaryUtil.encodeArray(BinaryUtil.subBytes(data, 1, data.length - 1)));
                break;
            case CTCommandCode.WIFI_SSID_KEY:
                //wifi名写入完成，下一步写入密码
                RequestWifiData wifiData = new RequestWifiData((byte) CTRequestCode.WIFI_PASSWORD_REQUEST);
                // The new request takes its password from the singleton, which requestData filled
                // when the SSID write was sent.
                wifiData.setPassword(RequestWifiData.getInstance().getPassword());
                CTBluetoothHelp.getInstance(context).request(wifiData);
                break;
            case CTCommandCode.WIFI_PSW_KEY://写入wifi密码
                //wifi密码写入完成，下一步连接wifi
                CTBluetoothHelp.getInstance(context).request(new RequestData((byte) CTRequestCode.WIFI_CONNECTING_REQUEST));
                break;
            case CTCommandCode.WIFI_CONNECT_KEY://连接wifi状态
                if (data.length < 2) {
                    return;
                }
                listener.WiFiConnectState(BinaryUtil.byteToInt(data[1]));
                break;
            case CTCommandCode.WIFI_CLEAR_KEY://清除wifi配置
                listener.WiFiClear();
                break;
            default:
                Log.e(TAG, "未知的请求码 = " + data[0]);
                break;
        }
    }

    /**
     * Reads three payload bytes starting at index 0: the first byte is split by
     * BinaryUtil.getHeight4 and getLow4 into chip id and chip mode, followed by the hardware and
     * software values.
     */
    public static void parseInfoData(byte[] data, CTListener listener) {
        if (data == null || data.length < 3) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.position(0);
        byte chip = bb.get();
        int wifi_chip_id = BinaryUtil.getHeight4(chip);
        int wifi_chip_mode = BinaryUtil.getLow4(chip);
        bb.position(1);
        int wifi_hardware = BinaryUtil.byteToInt(bb.get());
        bb.position(2);
        int wifi_software = BinaryUtil.byteToInt(bb.get());
        DeviceInfoData device = new DeviceInfoData();
        device.setWifi_chip_id(wifi_chip_id);
        device.setWifi_chip_mode(wifi_chip_mode);
        device.setWifi_hardware(wifi_hardware);
        device.setWifi_software(wifi_software);
        listener.DeviceInfo(device);
    }

    /**
     * 接收账号信息
     */
    private static void parseAccountData(byte[] data, CTListener listener) {
        // Layout: [0] skipped, then three fields for account, password and secret, each a length
        // byte followed by that many bytes, decoded with the platform default charset. Three
        // 1-byte fields make the 7-byte minimum.
        if (data.length < 7) return;
        int index = 1;
        int length1 = BinaryUtil.byteToInt(data[index]);
        // Using >= keeps at least one byte after the account field, so the next length byte can be
        // read; a truncated frame produces no callback. For example, [x,1,'a',1,'b',1,'c'] passes
        // every check.
        if (index + 1 + length1 >= data.length) return;
        String account = new String(BinaryUtil.subBytes(data, index + 1, length1));

        index += length1 + 1;
        int length2 = BinaryUtil.byteToInt(data[index]);
        if (index + 1 + length2 >= data.length) return;
        String psw = new String(BinaryUtil.subBytes(data, index + 1, length2));

        index += length2 + 1;
        int length3 = BinaryUtil.byteToInt(data[index]);
        // For the last field, > allows it to end exactly at the end of the payload.
        if (index + 1 + length3 > data.length) return;
        String secret = new String(BinaryUtil.subBytes(data, index + 1, length3));

        // Request code 0 is used because the object only carries the three strings to the
        // listener.
        RequestAccountInfoData accountInfo = new RequestAccountInfoData((byte) 0);
        accountInfo.setAccount(account);
        accountInfo.setPsw(psw);
        accountInfo.setSecret(secret);

        listener.accountInfo(accountInfo);
    }


    /**
     * 接收SN码信息
     */
    private static void parseSNData(byte[] data, CTListener listener) {
        // Layout: [0] skipped, [1] count, then count serial numbers, each a length byte followed
        // by its bytes. A count of zero reports an empty array.
        if (data.length < 2) return;
        int count = BinaryUtil.byteToInt(data[1]);
        if (count == 0) {
            listener.rwWingmanSN(new String[0]);
            return;
        }
        // Example: payload [x,2,2,'a','b',1,'c'] leaves [2,'a','b',1,'c']; the loop reads "ab",
        // moves index to 3, then reads "c". Bytes left after the last entry are ignored.
        byte[] value = BinaryUtil.subBytes(data, 2, data.length - 2);
        int index = 0;
        String[] sns = new String[count];
        for (int i = 0; i < sns.length; i++) {
            // If any entry runs past the data, the whole list is dropped and the listener is not
            // called.
            if (index >= value.length) return;
            int length = BinaryUtil.byteToInt(value[index]);
            if (index + 1 + length > value.length) return;
            byte[] sn = BinaryUtil.subBytes(value, index + 1, length);
            sns[i] = new String(sn);
            index += length + 1;
        }
        listener.rwWingmanSN(sns);
    }
}
