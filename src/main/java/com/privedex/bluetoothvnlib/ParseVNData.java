/*
 * Translates between request objects and the byte frames a device exchanges. requestData maps a
 * request code to the bytes built by Command, and parseData validates a reply frame, cuts out its
 * payload and routes it by command byte, either straight to a VNListener callback or to one of the
 * section parsers below. WiFi replies also drive setup: an SSID acknowledgement sends the stored
 * password and a password acknowledgement sends the connect command, both through the
 * VNBluetoothHelp singleton. The RequestWifiData singleton carries the password between those
 * steps, so it must be filled by a WIFI_CONNECT_REQUEST before the acknowledgement arrives.
 */
package com.privedex.bluetoothvnlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.bluetoothvnlib.constant.Command;
import com.privedex.bluetoothvnlib.constant.VNCommandCode;
import com.privedex.bluetoothvnlib.constant.VNRequestCode;
import com.privedex.bluetoothvnlib.entity.DeviceInfoData;
import com.privedex.bluetoothvnlib.entity.DeviceStatusData;
import com.privedex.bluetoothvnlib.entity.DeviceVNData;
import com.privedex.bluetoothvnlib.entity.RequestAccountInfoData;
import com.privedex.bluetoothvnlib.entity.RequestDeviceNumData;
import com.privedex.bluetoothvnlib.entity.RequestFactoryData;
import com.privedex.bluetoothvnlib.entity.RequestProductData;
import com.privedex.bluetoothvnlib.entity.RequestServerData;
import com.privedex.bluetoothvnlib.entity.RequestWifiData;
import com.privedex.bluetoothvnlib.entity.base.RequestData;
import com.privedex.bluetoothvnlib.listener.VNListener;
import com.privedex.bluetoothvnlib.ota.VNUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ParseVNData {
    private static final String TAG = "ParseVNData";

    /**
     * Picks the Command builder for the request code and returns its bytes, or logs an unknown
     * code and returns null. Codes that carry values cast data to their own subclass, so a plain
     * RequestData with such a code throws ClassCastException.
     */
    public static byte[] requestData(RequestData data) {
        switch (data.getRequestCode()) {
            case VNRequestCode.WIFI_SSID_REQUEST://read wifi ssid
                return Command.getReadWifiSSIDBytes();
            case VNRequestCode.WIFI_CONNECT_REQUEST://set wifi ssid
                // The request is copied into the RequestWifiData singleton first, because
                // parseWiFiData later reads the password from there when the SSID acknowledgement
                // arrives.
                RequestWifiData.getInstance().setValue((RequestWifiData) data);
                return Command.getWriteWifiSSIDBytes(RequestWifiData.getInstance().getSsid());

            case VNRequestCode.WIFI_PASSWORD_REQUEST://set wifi psw
                RequestWifiData.getInstance().setValue((RequestWifiData) data);//psw
                return Command.getWriteWifiPswBytes(RequestWifiData.getInstance().getPassword());

            case VNRequestCode.WIFI_CHECK_REQUEST://read wifi state
                return Command.getReadWifiSateBytes();
            case VNRequestCode.WIFI_CLEAR_REQUEST://delete wifi
                return Command.getDeleteWifiBytes();
            case VNRequestCode.WIFI_CONNECTING_REQUEST://connect wifi
                // Connect and disconnect share one builder and are told apart by the argument: 1
                // to connect, 2 to disconnect.
                return Command.getConnectWifiBytes(1);
            case VNRequestCode.WIFI_DISCONNECT_REQUEST://disconnect wifi
                return Command.getConnectWifiBytes(2);

            case VNRequestCode.PRODUCT_READ_REQUEST://read product
                return Command.getReadDeviceIdBytes();
            case VNRequestCode.PRODUCT_WRITE_REQUEST://set product
                return Command.getWriteDeviceIdBytes(((RequestProductData) data).getProductId());

            case VNRequestCode.DEVICE_NUM_READ_REQUEST://read device num
                return Command.getReadDeviceNumberBytes();
            case VNRequestCode.DEVICE_NUM_WRITE_REQUEST://set device num
                return Command.getWriteDeviceNumberBytes(((RequestDeviceNumData) data).getDeviceNum());

            case VNRequestCode.DEVICE_INFO_READ_REQUEST://read info
                return Command.getReadDeviceInfoBytes();
            case VNRequestCode.SERVER_READ_REQUEST://read server
                return Command.getReadServerBytes();
            case VNRequestCode.SERVER_WRITE_REQUEST://set server
                return Command.getWriteServerBytes(((RequestServerData) data).getMqttServer());
            case VNRequestCode.ACCOUNT_INFO_READ_REQUEST://read account
                return Command.getReadAccountBytes();
            case VNRequestCode.ACCOUNT_INFO_WRITE_REQUEST://set account
                RequestAccountInfoData info = (RequestAccountInfoData) data;
                return Command.getWriteAccountBytes(info.getAccount(), info.getPsw());
            case VNRequestCode.FACTORY_READ_REQUEST://read factory
                return Command.getReadFactoryStatusBytes();
            case VNRequestCode.FACTORY_SET_REQUEST://set factory
                return Command.getSetFactoryStatusBytes(((RequestFactoryData) data).getMode());
            case VNRequestCode.DEVICE_STATE_REQUEST://read work status
                return Command.getReadDeviceStateBytes();
            default:
                Log.e(TAG, "未知的请求码 = " + data.getRequestCode());
        }
        return null;
    }

    /**
     * Frame layout: byte 0 is the header, byte 1 the command, byte 2 the payload length, the
     * payload starts at byte 3, and an end byte comes last. For example, a 7-byte frame with
     * length 3 passes (3 <= 7 - 3) and yields the payload at indexes 3 to 5.
     */
    public static boolean parseData(Context context, byte[] data, VNListener listener) {
        //校验区面板下，固定0XB0
        if (data == null || data.length < 3
                || BinaryUtil.byteToInt(data[data.length - 1]) != VNCommandCode.END_KEY
                || BinaryUtil.byteToInt(data[0]) != VNCommandCode.RESULT_HEAD_KEY
                || BinaryUtil.byteToInt(data[2]) > data.length - 3) {
            // A null, short or malformed frame reports CommandFail(0), so the listener must be
            // non-null even then.
            listener.CommandFail(0);
            return false;
        }
        //获取 有效区
        int length = BinaryUtil.byteToInt(data[2]);
        byte[] result = BinaryUtil.subBytes(data, 3, length);
        Log.e(TAG, " ******  收到指令  ******  " + BinaryUtil.bytesToHexString(result) + " ****** ");
        int command = BinaryUtil.byteToInt(data[1]);
        switch (command) {
            case VNCommandCode.DEVICE_PRODUCT_KEY:
                // The first payload byte is skipped and the rest is read as text. These branches
                // need a payload of at least one byte, since length 0 asks subBytes for size -1.
                String productCode = BinaryUtil.encodeArray(BinaryUtil.subBytes(result, 1, length - 1));
                listener.DeviceProductCode(productCode);
                break;
            case VNCommandCode.DEVICE_NUM_KEY:
                listener.DeviceNum(BinaryUtil.encodeArray(BinaryUtil.subBytes(result, 1, length - 1)));
                break;
            case VNCommandCode.DEVICE_INFO_KEY://设备信息响应
                parseInfoData(result, listener);
                break;
            case VNCommandCode.DEVICE_WIFI_KEY:
                parseWiFiData(context, result, listener);
                break;
            case VNCommandCode.SERVER_CONFIG_KEY:
                String server = BinaryUtil.encodeArray(BinaryUtil.subBytes(result, 1, length - 1));
                listener.MqttServer(server);
                break;
            case VNCommandCode.ACCOUNT_INFO_KEY:
                parseAccountData(result, listener);
                break;
            case VNCommandCode.DEVICE_RUNNING_KEY:
                parseStateData(result, listener);
                break;
            case VNCommandCode.ACCOUNT_FACTORY_KEY:
                // Needs at least two payload bytes, and both reach the listener as 0..255 values.
                listener.FactoryStatus(BinaryUtil.byteToInt(result[0]), BinaryUtil.byteToInt(result[1]));
                break;
            default:
                // data[1] is logged as a signed byte, so command 0xF0 shows as -16.
                Log.e(TAG, "未知的请求码 = " + data[1]);
                break;
        }
        // Every path, including a handled frame, returns false.
        return false;
    }

    /**
     * 获取设备运行状态
     *
     * @param data     数据
     * @param listener
     */
    private static void parseStateData(byte[] data, VNListener listener) {
        // Payload layout: voltage and grid frequency as little-endian 16-bit values scaled by 0.1,
        // one signal-strength byte, a record count, then 11-byte records from offset 6; at least 6
        // bytes are needed. Voltage bytes 0xE6, 0x08 give 0x08E6 = 2278, so 227.8.
        DeviceStatusData statusData = new DeviceStatusData();
        List<DeviceVNData> vnDataList = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).position(0);
        // Each position() call repeats the offset the previous reads already reached, pinning
        // every field to its fixed place. The cast to Buffer binds the call to
        // Buffer.position(int), which every Java runtime has.
        float voltage = ((buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8)) * 0.1f;
        ((Buffer) buffer).position(2);
        float grid_frequency = ((buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8)) * 0.1f;
        ((Buffer) buffer).position(4);
        int networking_strength = BinaryUtil.byteToInt(buffer.get());
        ((Buffer) buffer).position(5);
        int vn_sum = BinaryUtil.byteToInt(buffer.get());
        statusData.setVoltage(voltage);
        statusData.setGrid_frequency(grid_frequency);
        statusData.setNetworking_strength(networking_strength);
        statusData.setVn_sum(vn_sum);
        // Record i occupies bytes 6 + 11i through 16 + 11i, so the guard 17 + 11i <= length stops
        // before a record that would run past the end. With a 28-byte payload and vn_sum 3, only
        // two records are read, while Vn_sum still holds 3.
        for (int i = 0; i < vn_sum && 17 + i * 11 <= data.length; i++) {
            DeviceVNData vnData = new DeviceVNData();
            int offset = i * 11;//固定基数
            ((Buffer) buffer).position(6 + offset);
            byte state = buffer.get();
            // The low three bits give a running state from 0 to 7, so 0x1A gives 2; bits 3 and 4
            // are read with VNUtil.getBit.
            int running_state = state & 0b00000111;
            int join_state = VNUtil.getBit(state, 3);
            int out_state = VNUtil.getBit(state, 4);

            ((Buffer) buffer).position(7 + offset);
            float out_power = ((buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8)) * 0.1f;
            ((Buffer) buffer).position(9 + offset);
            float in_voltage = ((buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8)) * 0.1f;
            ((Buffer) buffer).position(11 + offset);
            // Current uses a 0.01 scale where the other fields use 0.1, so raw 500 gives 5.00.
            float in_current = ((buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8)) * 0.01f;
            ((Buffer) buffer).position(13 + offset);
            float temperature = ((buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8)) * 0.1f;
            ((Buffer) buffer).position(15 + offset);
            int warn = BinaryUtil.byteToInt(buffer.get());
            ((Buffer) buffer).position(16 + offset);
            int error = BinaryUtil.byteToInt(buffer.get());
            vnData.setJoin_state(join_state);
            vnData.setRunning_state(running_state);
            vnData.setOut_state(out_state);
            vnData.setOut_power(out_power);
            vnData.setIn_voltage(in_voltage);
            vnData.setIn_current(in_current);
            vnData.setTemperature(temperature);
            vnData.setWarn(warn);
            vnData.setError(error);
            vnDataList.add(vnData);
            Log.e("RUN STATE ", vnData.toString());
        }
        statusData.setVnDataList(vnDataList);
        listener.RunningStatus(statusData);
    }

    /**
     * 获取设置账号
     *
     * @param data     数据
     * @param listener
     */
    private static void parseAccountData(byte[] data, VNListener listener) {
        // Layout: byte 0 is the read-or-set flag, byte 1 the account length, then the account, one
        // password-length byte and the password. Any length that overruns the array returns with
        // no callback. {0, 2, 'a', 'b', 1, 'x'} gives account "ab" and password "x".
        if (data.length < 2) {
            return;
        }
        int account_length = BinaryUtil.byteToInt(data[1]);
        // The + 3 covers the two leading bytes plus the password-length byte that must follow the
        // account.
        if (account_length + 3 > data.length) {
            return;
        }
        byte[] account = BinaryUtil.subBytes(data, 2, account_length);
        int psw_length = BinaryUtil.byteToInt(data[account_length + 2]);
        if (account_length + 3 + psw_length > data.length) {
            return;
        }
        byte[] psw = BinaryUtil.subBytes(data, account_length + 3, psw_length);

        RequestAccountInfoData infoData = null;
        // A zero first byte marks a reply to a read; any other value marks a set.
        if (data[0] == 0) {//查询
            infoData = new RequestAccountInfoData((byte) VNRequestCode.ACCOUNT_INFO_READ_REQUEST);

        } else {                                //设置
            infoData = new RequestAccountInfoData((byte) VNRequestCode.ACCOUNT_INFO_WRITE_REQUEST);
        }
        infoData.setAccount(BinaryUtil.encodeArray(account));
        infoData.setPsw(BinaryUtil.encodeArray(psw));
        listener.AccountInfo(infoData);
    }

    /**
     * 获取WIFI信息
     *
     * @param data     数据
     * @param listener
     */
    public static void parseWiFiData(Context context, byte[] data, VNListener listener) {
        // An empty reply with no stored password sends a connect request. An empty reply
        // when a password is stored is ignored.
        if ((data == null || data.length == 0) && TextUtils.isEmpty(RequestWifiData.getInstance().getPassword())) {
            //数据为空，且之前没有设置过psw，开始配网流程
            VNBluetoothHelp.getInstance(context).request(new RequestData((byte) VNRequestCode.WIFI_CONNECTING_REQUEST));
        } else if (data != null && data.length > 0) {
            // Byte 0 selects the kind of WiFi reply, and the bytes after it are that kind's data.
            int type = BinaryUtil.byteToInt(data[0]);
            switch (type) {
                case VNCommandCode.WIFI_STATE_KEY://读取WIFI连接状态   0x00 WIFI连接状态 0x01 已连接 0x00未连接
                    // Needs a second byte, which WiFiState receives as a 0..255 value.
                    int wifi_state = BinaryUtil.byteToInt(data[1]);
                    listener.WiFiState(wifi_state);
                    break;
                case VNCommandCode.WIFI_SSID_KEY://设置wifi密码链接	 0x01 ACK	预留	预留
                    // The SSID acknowledgement answers with a password request whose only value
                    // set here is the password stored in the singleton.
                    RequestWifiData wifiData = new RequestWifiData((byte) VNRequestCode.WIFI_PASSWORD_REQUEST);
                    wifiData.setPassword(RequestWifiData.getInstance().getPassword());
                    VNBluetoothHelp.getInstance(context).request(wifiData);
                    break;
                case VNCommandCode.WIFI_PSW_KEY://设置wifi 链接	  0x02 ACK	预留	预留
                    // The password acknowledgement moves on to the connect command, the same
                    // request an empty reply sends when no password is stored.
                    VNBluetoothHelp.getInstance(context).request(new RequestData((byte) VNRequestCode.WIFI_CONNECTING_REQUEST));
                    break;
                case VNCommandCode.WIFI_CONNECT_KEY://设置wifi 断开链接	  0x03 ACK	预留	预留
                    //0x00：连接中
                    //0x01：连接失败
                    //0x02：连接成功
                    int wifi_connect_state = BinaryUtil.byteToInt(data[1]);
                    listener.WiFiConnectState(wifi_connect_state);
                    break;
                case VNCommandCode.WIFI_NAME_KEY://读取WIFI SSID		 0x04	保留	保留		                    ACK	数据类型	数据长度	数据正文							        	FF	                          BB
                    // Everything after the type byte is read as the SSID text.
                    String ssid = BinaryUtil.encodeArray(BinaryUtil.subBytes(data, 1, data.length - 1));
                    listener.WiFiSsid(ssid);
                    break;
                case VNCommandCode.WIFI_CLEAR_KEY://清除WIFI
                    listener.WiFiClear();
                    break;
                default:
                    Log.e(TAG, "未知的请求码 = " + type);
                    break;
            }
        }
    }

    /**
     * 获取设备信息
     *
     * @param data     数据
     * @param listener
     */
    public static void parseInfoData(byte[] data, VNListener listener) {
        // Payload layout: main chip byte, main hardware and software versions, WiFi chip byte,
        // WiFi hardware and software versions, then maximum power as a little-endian 16-bit value
        // at bytes 6 and 7; at least 8 bytes are needed.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).position(0);
        byte main_control_chip = buffer.get();//高4位是芯片ID，低4位是设备系列
        // The chip byte splits into nibbles: 0x21 gives id 2 from the high half and model 1 from
        // the low half.
        int chipId = BinaryUtil.getHeight4(main_control_chip);
        int chipModel = BinaryUtil.getLow4(main_control_chip);
        ((Buffer) buffer).position(1);
        //主控硬件    硬件V 表示软件版本号：U8 原始值 *1
        int main_control_hardware = BinaryUtil.byteToInt(buffer.get());
        ((Buffer) buffer).position(2);
        //主控软件版本    软件V 表示软件版本号：U8 实际版本号=原始值*=1
        int main_control_software = BinaryUtil.byteToInt(buffer.get());

        ((Buffer) buffer).position(3);
        byte wifi_chip = buffer.get();//高4位是芯片ID，低4位是设备系列
        int wifiChipId = BinaryUtil.getHeight4(wifi_chip);
        int wifiModel = BinaryUtil.getLow4(wifi_chip);
        ((Buffer) buffer).position(4);
        //wifi硬件    硬件V 表示软件版本号：U8 原始值 *1
        int wifi_hardware = BinaryUtil.byteToInt(buffer.get());
        ((Buffer) buffer).position(5);
        //wifi软件版本    软件V 表示软件版本号：U8 实际版本号=原始值*=1
        int wifi_software = BinaryUtil.byteToInt(buffer.get());

        ((Buffer) buffer).position(6);
        //最大功率跳 0~65535 功率值单位W [0]低字节  [1]高字节
        int maxPower = (buffer.get() & 0xff) + ((buffer.get() & 0xff) << 8);

        // Power bytes 0xE8, 0x03 give 0x03E8 = 1000, which is stored as max power.
        DeviceInfoData infoData = new DeviceInfoData();
        infoData.setMain_control_chip(chipId);
        infoData.setMain_control_chip_model(chipModel);
        infoData.setMain_control_hardware(main_control_hardware);
        infoData.setMain_control_software(main_control_software);
        infoData.setWifi_chip_id(wifiChipId);
        infoData.setWifi_chip_mode(wifiModel);
        infoData.setWifi_hardware(wifi_hardware);
        infoData.setWifi_software(wifi_software);
        infoData.setMax_power(maxPower);
        listener.DeviceInfo(infoData);
    }

}
