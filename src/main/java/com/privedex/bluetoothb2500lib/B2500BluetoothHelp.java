/*
 * Drives a Bluetooth LE link to a device: it scans for it, connects, sets up notifications, and
 * builds and writes command frames. After connect or connectByMac, the GATT callback requests a
 * larger MTU, then discovers services, then starts a thread that finds the write characteristic
 * and enables notifications. Every send method needs that thread's writeCharacteristic and the
 * callback's stored gatt, and returns false until both exist. Incoming notifications go to
 * ParseB2500Data together with the listener set through setB2500Listener. All frames share one
 * layout: a fixed first byte, the frame length, a second fixed byte, the command code, the payload
 * and a trailing checksum.
 */
package com.privedex.bluetoothb2500lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privedex.bluetoothb2500lib.constant.B2500UUID;
import com.privedex.bluetoothb2500lib.constant.ControlType;
import com.privedex.bluetoothb2500lib.entity.PeriodData;
import com.privedex.bluetoothb2500lib.utils.CRCUtil;
import com.privedex.bluetoothprimitivelib.BaseBluetoothHelp;
import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.bluetoothprimitivelib.utils.LogUtil;

import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class B2500BluetoothHelp extends BaseBluetoothHelp {

    /**
     * Shared instance handed out by getInstance; the constructor stays public, so further
     * instances can still be created directly.
     */
    private volatile static B2500BluetoothHelp instance = null;
    private B2500Listener b2500Listener;
    private boolean isSend;

    public B2500BluetoothHelp(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call with that call's context; later calls return the same
     * instance and ignore their context argument.
     */
    public static B2500BluetoothHelp getInstance(Context context) {
        if (instance == null) {
            synchronized (B2500BluetoothHelp.class) {
                if (instance == null) {
                    instance = new B2500BluetoothHelp(context);
                }
            }
        }
        return instance;
    }

    /**
     * Handle returned by connectGatt; unpair falls back to it while the callback has not yet
     * stored a connected gatt, so a pending connection can also be disconnected.
     */
    private BluetoothGatt bluetoothGatt;

    @Override
    public void startScan() {
        LogUtil.d("start scan bluetooth");
        // Scanning is skipped when initLeScanner reports false, and no error reaches
        // bluetoothScanListener in that case.
        if (initLeScanner()) {
            mLeScanner.startScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        LogUtil.d("stop scan bluetooth");
        if (initLeScanner()) {
            mLeScanner.stopScan(scanCallback);
        }
    }

    @Override
    public void connect(BluetoothDevice device) {
        LogUtil.d("connect");
        // Any existing link is dropped first; its disconnect callback closes that gatt and reports
        // the change, and the flag set there marks it as requested.
        unpair();
        // From API 23 the four-argument connectGatt forces the LE transport; autoConnect false
        // makes it one direct attempt rather than a background wait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void connectByMac(String mac) {
        unpair();
        // Same flow as connect, with the device looked up from its address; getRemoteDevice
        // rejects a malformed address with an exception.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void unpair() {
        LogUtil.d("B2500 unpair");
        // onConnectionStateChange closes and reports every disconnect; the flag marks the ones
        // requested here.
        isAutoDisconnect = true;
        if (mGattCallback.gatt != null) {
            mGattCallback.gatt.disconnect();
        } else if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    @Override
    public int readSDKVersion() {
        return 100;
    }

    /**
     * Set by the callback when a link comes up and cleared when a link drops, so it is non-null
     * only while connected.
     */
    public BluetoothDevice device;

    /**
     * One callback object serves every connection; its gatt field is the connected link through
     * which all send methods write.
     */
    private MBluetoothGattCallback mGattCallback = new MBluetoothGattCallback();

    private class MBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Non-null only between STATE_CONNECTED and the matching disconnect; it is cleared only
         * when the disconnect is for this same gatt, so a late disconnect of an older link leaves
         * a newer one in place.
         */
        private BluetoothGatt gatt;

        @Override//int newState 表示蓝牙新的状态：STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.d("B2500设备连接成功:" + gatt.getDevice().getName());
                this.gatt = gatt;
                // A 247-byte MTU leaves 244 bytes of payload per write. Service discovery follows
                // in onMtuChanged, whether or not the MTU change succeeded, or at once when the
                // request is refused and no callback will come.
                boolean b = gatt.requestMtu(247);
                if (b) {
                    LogUtil.d("request mtu scuees");
                } else {
                    LogUtil.d("request mtu failed");
                    gatt.discoverServices();
                }
                //服务发现在onMtuChanged回调中进行
                device = gatt.getDevice();
                if (bluetoothStateListener != null) {
                    bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (gatt != null) {
                    if (isAutoDisconnect) {
                        LogUtil.d("---B2500设备设备已经解绑");
                    }
                    // A link that the device dropped is closed and reported as well.
                    gatt.close();
                    if (this.gatt == gatt) {
                        this.gatt = null;
                    }
                    device = null;
                    if (bluetoothStateListener != null) {
                        bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                    }
                    // Reset after each disconnect, so the next one counts as device-initiated
                    // unless unpair runs again first.
                    isAutoDisconnect = false;
                }
            }
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogUtil.d("onReadRemoteRssi，rssi = " + rssi + ", status = " + status);
        }

        //发现服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("发现服务， mBluetoothGatt = " + gatt.getDevice().getName());
                // Notification setup runs on its own thread because it sleeps between GATT writes;
                // a failed discovery never creates that thread, so every send keeps returning
                // false.
                enableTXNotification(gatt);
            } else {
                LogUtil.d("onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d("start date listener success descriptor = " + characteristic.getUuid().toString() + ", status = " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d("onCharacteristicRead，uuid = " + characteristic.getUuid() + ", status = " + status);
            // Read results are only logged; nothing is parsed or passed to the listener from here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                LogUtil.d("read = " + BinaryUtil.byte2BinaryStr(value));

            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d("start date listener success descriptor = " + descriptor.getCharacteristic().getUuid().toString() + ", status = " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d("uuid = " + characteristic.getUuid());

            byte[] raw = characteristic.getValue();
            LogUtil.d("rawLength = " + raw.length);
            LogUtil.d("2Binary = " + BinaryUtil.byte2BinaryStr(raw));
            Log.e("shh", " ******  收到指令 onCharacteristicChanged ******  " + BinaryUtil.bytesToHexString(characteristic.getValue()) + " ****** ");
            // Notifications are dropped when no listener has been set; otherwise each value goes
            // to the parser with the context and listener.
            if (characteristic.getValue() != null && b2500Listener != null) {
                ParseB2500Data.parseData(context, characteristic.getValue(), b2500Listener);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("onMtuChanged:request mtu scuees " + mtu);
            } else {
                LogUtil.d("onMtuChanged:request mtu failuer " + mtu);
            }
            gatt.discoverServices();
        }
    }

    private BtScanCallback scanCallback = new BtScanCallback();

    private class BtScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Only devices with a name that has the prefix checked here and a non-empty address
            // are reported; unnamed devices are ignored, and the same device can be reported many
            // times.
            if (device.getName() != null && device.getName().startsWith("HM_B2500")) {
                if (device.getAddress() != null && !"".equals(device.getAddress())) {
                    if (bluetoothScanListener != null) {
                        bluetoothScanListener.onScanDevice(result);
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtil.d("onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtil.e("hr scan failed, errorCode = " + errorCode);
            if (bluetoothScanListener != null) {
                bluetoothScanListener.onScanFailed(errorCode);
            }
        }
    }

    /**
     * Replaced on every successful service discovery; the send methods read writeCharacteristic
     * from the latest thread.
     */
    private enableTXNotificationThread enableThread;

    private void enableTXNotification(BluetoothGatt gatt) {
        enableThread = new enableTXNotificationThread(gatt);
        enableThread.start();
    }

    private Queue<byte[]> mSendData = new ConcurrentLinkedQueue<>();

    private static class enableTXNotificationThread extends Thread {

        private BluetoothGatt gatt;

        public enableTXNotificationThread(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        /**
         * Filled in by run on the background thread and read by the send methods on the caller's
         * thread; stays null when the service or characteristic is not found.
         */
        public BluetoothGattCharacteristic writeCharacteristic, notificationCharacteristic;

        @Override
        public void run() {
            super.run();
            LogUtil.d("enableTXNotification");
            if (gatt == null) {
                return;
            }
            LogUtil.d("gatt !=null");
            // Returning here leaves writeCharacteristic null, so every later send fails with
            // false.
            BluetoothGattService b2500Service = gatt.getService(B2500UUID.SERVICE_UUID);
            if (b2500Service == null) {
                return;
            }
            writeCharacteristic = b2500Service.getCharacteristic(B2500UUID.WRITE_UUID);//写的uuid，写指令的时候使用
            LogUtil.d("b2500Service !=null");
            BluetoothGattCharacteristic readCharacteristic = b2500Service.getCharacteristic(B2500UUID.READ_UUID);
            if (readCharacteristic != null) {
                LogUtil.d("TxChar0 !=null");
                // Notifications need both the local setCharacteristicNotification call and the
                // device's CCCD written with ENABLE_NOTIFICATION_VALUE.
                boolean b = gatt.setCharacteristicNotification(readCharacteristic, true);
                LogUtil.d("b1 = " + b);
                BluetoothGattDescriptor descriptor0 = readCharacteristic.getDescriptor(B2500UUID.CCCD);
                LogUtil.d("descriptor0 = null ? = " + (descriptor0 != null));
                if (descriptor0 != null) {
                    descriptor0.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean bb = gatt.writeDescriptor(descriptor0);
                    LogUtil.d("TxChar0 = " + bb);
                } else {
                    // Without a CCCD a plain read is issued instead, and its result is only logged
                    // in onCharacteristicRead.
                    boolean b1 = gatt.readCharacteristic(readCharacteristic);
                    LogUtil.d("chart0 b = " + b1);
                }
                // The pause lets the descriptor write finish, because Android runs one GATT
                // operation at a time and a second writeDescriptor issued too soon is refused.
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Notifications are enabled on the write characteristic in the same way as on the read
            // one, with the same pause afterwards.
            if (writeCharacteristic != null) {
                LogUtil.d("TxChar1 !=null");
                gatt.setCharacteristicNotification(writeCharacteristic, true);
                BluetoothGattDescriptor descriptor1 = writeCharacteristic.getDescriptor(B2500UUID.CCCD);
                LogUtil.d("descriptor1 = null ? = " + (descriptor1 != null));
                if (descriptor1 != null) {
                    descriptor1.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean bb = gatt.writeDescriptor(descriptor1);
                    LogUtil.d("TxChar1 = " + bb);
                } else {
                    boolean b1 = gatt.readCharacteristic(writeCharacteristic);//触发onCharacteristicRead
                    LogUtil.d("chart1 b = " + b1);
                }
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * -------------------------------指令写操作------------------------------------------
     */

    /**
     * 获得B2500产品信息。
     */
    public boolean ew_getB2500Info() {
        // Each getter sends a frame with no real payload; any reply arrives later as a
        // notification, and the boolean only says whether the write was queued.
        return sendNoParaCmd(ControlType.GET_DEVICE_INFO);
    }

    /**
     * 获得B2500的参数。
     */
    public boolean ew_getB2500Para() {
        return sendNoParaCmd(ControlType.GET_DEVICE_PARA);
    }

    public boolean ew_getWorkStatusWithB2500() {
        return sendNoParaCmd(ControlType.GET_WORK_STATUS);
    }


    public boolean ew_getB2500SecondGenPara() {
        return sendNoParaCmd(ControlType.GET_SECOND_GEN_PARA);
    }

    public boolean ew_configureDodWithB2500(int dod) {
        // Values outside 1 to 100 are rejected before anything is sent; for example, 80 becomes
        // the single payload byte 0x50.
        if (dod >= 1 && dod <= 100) {
            return sendLengthOneCmd(ControlType.SET_DOD, dod);
        } else {
            return false;
        }
    }

    public boolean ew_configureThresholdWithB2500(int threshold) {
        // For example, 300 becomes 2C 01, low byte first, which gives a 7-byte frame; values above
        // 65535 lose their upper bits.
        return sendCmd(ControlType.SET_THRESHOLD, intToTwoBytes(threshold));
    }

    public boolean ew_chargingSettingWithB2500(int max_cursor) {
        // Only the first two bytes of the array from int2Byteslh are sent.
        byte[] bytes = BinaryUtil.int2Byteslh(max_cursor);
        byte[] data = new byte[2];
        data[0] = bytes[0];
        data[1] = bytes[1];
        return sendCmd(ControlType.SET_CHARGING, data);
    }

    public boolean ew_dischargingPeriodWithB2500() {
        // Takes sendCmd's no-payload path, which puts the fixed byte 1 in the payload slot of a
        // 6-byte frame.
        return sendCmd(ControlType.SET_DISCHARGING);
    }

    public boolean ew_dischargingAutoWithB2500() {
        // Same command and the same 6-byte layout, built through sendNoParaCmd, which also puts 1
        // in the payload slot for this command.
        return sendNoParaCmd(ControlType.SET_DISCHARGING);
    }


    /**
     * 配网指令
     */
    public boolean ew_configWifiWithB2500(String new_ssid, String new_password) {
        // SSID and password are joined with the separator "<.,.>" and encoded with the platform
        // default charset; the payload length equals the encoded byte count.
        String para = new_ssid + "<.,.>" + new_password;
        byte[] paras = para.getBytes();
        return sendCmd(ControlType.SET_WIFI, paras);
    }

    public boolean ew_getSsidWithB2500() {
        return sendNoParaCmd(ControlType.GET_WIFI);
    }


    /**
     * 配置 MQTT 指令
     */
    public boolean ew_configMQTTWithB2500(String new_account, String new_password, String new_host, String new_port, String new_protocol) {
        // The five fields are joined in this order with the same separator, and the port goes as
        // text rather than as a number.
        String para = new_account + "<.,.>" + new_password + "<.,.>" + new_host + "<.,.>" + new_port + "<.,.>" + new_protocol;
        byte[] paras = para.getBytes();
        return sendCmd(ControlType.SEND_MQTT_SET, paras);
    }

    public boolean ew_resetAmazonMQTTWithB2500() {
        return sendNoParaCmd(ControlType.SEND_RESET_AMAZON_MQTT);
    }


    /**
     * 设置服务器类型
     *
     * @param type
     */
    public boolean ew_setServerTypeWithB2500(int type) {
        // The type is cast to one byte, so only its low 8 bits reach the device.
        return sendLengthOneCmd(ControlType.SEND_SERVER, type);
    }

    /**
     * 设置充电模式
     *
     * @param mode
     */
    public boolean ew_setChargingModeWithB2500(int mode) {
        // Uses the same command code as ew_chargingSettingWithB2500, but with a one-byte payload
        // instead of two bytes.
        return sendLengthOneCmd(ControlType.SET_CHARGING, mode);
    }

    /**
     * 获取放电参数
     */
    public boolean ew_getDisChargingWithB2500(){
        // Same command as ew_getB2500SecondGenPara; for this code sendNoParaCmd puts 0 in the
        // payload slot.
        return sendNoParaCmd(ControlType.GET_SECOND_GEN_PARA);
    }

    /**
     * 设置放电参数
     * （精确到分钟,和放电开启关闭）
     */
    public boolean ew_setDisChargingWithB2500(String periodData){
        // Expects a JSON array of PeriodData objects; the list order decides which slot each
        // period fills.
        List<PeriodData> periodDataList = new Gson().fromJson(periodData, new TypeToken<List<PeriodData>>() {
        }.getType());
        // Five 7-byte slots start all zero, so with fewer than five periods the rest are sent
        // zero-filled, and entries past index 4 are built but never sent.
        byte[] discharge_Zero=new byte[7];
        byte[] discharge_One=new byte[7];
        byte[] discharge_Two=new byte[7];
        byte[] discharge_Three=new byte[7];
        byte[] discharge_Four=new byte[7];

        for (int i=0;i<periodDataList.size();i++){
            // Slot layout: enable flag, start hour, start minute, end hour, end minute, then
            // output power as two bytes low first; for example, enabled 08:00 to 17:30 at 200
            // gives 01 08 00 11 1E C8 00.
            byte[] periodBytes=concatenate(
                    intToOneBytes(periodDataList.get(i).isPeriodEnable()?1:0)
                    ,intToOneBytes(periodDataList.get(i).getStartTime().getHour())
                    ,intToOneBytes(periodDataList.get(i).getStartTime().getMin())
                    ,intToOneBytes(periodDataList.get(i).getEndTime().getHour())
                    ,intToOneBytes(periodDataList.get(i).getEndTime().getMin())
                    ,intToTwoBytes(periodDataList.get(i).getOutputPower()));

                if (i==0){
                    discharge_Zero=periodBytes;
                }else  if (i==1){
                    discharge_One=periodBytes;
                }else  if (i==2){
                    discharge_Two=periodBytes;
                }else   if (i==3){
                    discharge_Three=periodBytes;
                }else   if (i==4){
                    discharge_Four=periodBytes;
                }
        }
        // The 35-byte payload plus 5 framing bytes makes a 40-byte frame, with the checksum in the
        // last byte.
        byte[] data= concatenate(discharge_Zero,discharge_One,discharge_Two,discharge_Three,discharge_Four);

        return sendDischargingCmd(ControlType.SET_DISCHARGING,data);
    }

    /**
     * 恢复自动放电设置
     **/
    public boolean ew_autoDisChargingWithB2500(){
        return sendNoParaCmd(ControlType.AUTO_DISCHARGING);
    }


    /**
     * 同步时间 到b2500
     */
    public boolean ew_syncTimeWithB2500(ZonedDateTime zonedDateTime){
       // For example, a +05:30 offset gives 19800 / 60 = 330, sent as 4A 01; a negative offset
       // goes as two's complement, so -300 becomes D4 FE.
       int  zoneOffsetMinutes= zonedDateTime.getOffset().getTotalSeconds()/60;
        // The year is sent as years since 1900 and the month as 0 to 11, each keeping its low 8
        // bits; the 8-byte payload makes a 13-byte frame.
        return sendCmd(ControlType.SYNC_TIME_OFFSET,concatenate(
                        intToOneBytes(zonedDateTime.getYear()-1900)
                        ,intToOneBytes( zonedDateTime.getMonthValue()-1)
                        ,intToOneBytes(zonedDateTime.getDayOfMonth())
                        ,intToOneBytes(zonedDateTime.getHour())
                        ,intToOneBytes(zonedDateTime.getMinute())
                        ,intToOneBytes(zonedDateTime.getSecond())
                        ,intToTwoBytes(zoneOffsetMinutes)
                ));
    }

    /**
     * Copies the arrays in argument order into one new array of their total length; a null
     * argument throws when its length is read.
     */
    public static byte[] concatenate(byte[]... arrays) {
        // 计算所有字节数组的长度总和
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }

        // 创建一个新的字节数组来存放合并后的结果
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);
        for (byte[] array : arrays) {
            buffer.put(array);
        }

        return buffer.array();
    }

    /**
     * Passes null to the array overload, which then sends the fixed payload byte 1.
     */
    private boolean sendCmd(byte cmd) {
        return sendCmd(cmd, null);
    }

    private boolean sendCmd(byte cmd, byte paras) {
        byte[] paraBytes = {paras};
        return sendCmd(cmd, paraBytes);
    }

    private boolean sendNoParaCmd(byte cmd) {
        // The frame here is always 6 bytes long, so the length byte is the constant 6.
        byte[] cmdBytes = new byte[5];
        cmdBytes[0] = (byte) 0x73;//默认头
        cmdBytes[1] = (byte) 6;
        cmdBytes[2] = (byte) 0x23;//默认
        cmdBytes[3] = cmd;

        // These two commands take 0 in the payload slot; every other command sent this way takes
        // 1.
        if (cmd == ControlType.GET_SECOND_GEN_PARA || cmd == ControlType.AUTO_DISCHARGING) {
            cmdBytes[4] = (byte) 0;//默认尾
        } else {
            cmdBytes[4] = (byte) 1;//默认尾
        }

        // The checksum is computed over the five bytes built so far and appended as the sixth
        // byte.
        byte crc = CRCUtil.getXOR(cmdBytes);
        byte[] command = new byte[6];
        System.arraycopy(cmdBytes, 0, command, 0, cmdBytes.length);
        command[5] = crc;
        String hex = BinaryUtil.bytesToHexString(command);
        LogUtil.e("sendCmd", hex);
        // Fails with false when no link is up or setup has not found the write characteristic;
        // nothing is kept to retry later.
        if (mGattCallback.gatt == null || enableThread == null || enableThread.writeCharacteristic == null) {
            return false;
        }
        enableThread.writeCharacteristic.setValue(command);
        // True means Android accepted the write, not that the device acted on it; any reply comes
        // back as a notification.
        return mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
    }

    private boolean sendLengthOneCmd(byte cmd, int cmdType) {
        // The value is cast to one byte, keeping only its low 8 bits; for example, 1 gives payload
        // 01 and 257 also gives 01.
        byte[] cmdBytes = {(byte) 0x73, (byte) 6, (byte) 0x23, cmd, (byte) cmdType};
        byte crc = CRCUtil.getXOR(cmdBytes);
        byte[] command = new byte[6];
        System.arraycopy(cmdBytes, 0, command, 0, cmdBytes.length);
        command[5] = crc;
        String hex = BinaryUtil.bytesToHexString(command);
        LogUtil.e("sendCmd", hex);
        if (mGattCallback.gatt == null || enableThread == null || enableThread.writeCharacteristic == null) {
            return false;
        }
        enableThread.writeCharacteristic.setValue(command);
        return mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
    }

    private boolean sendCmd(byte cmd, byte[] valuesBytes) {
        // The frame is payload plus 5 bytes: 4 header bytes and the checksum. Without a payload
        // the fixed 1 byte is the payload, giving a 6-byte frame.
        int valuesLength = valuesBytes == null ? 6 : valuesBytes.length + 5;
        byte[] cmdBytes = new byte[valuesLength];
        cmdBytes[0] = (byte) 0x73;//默认头
        cmdBytes[1] = (byte) cmdBytes.length;
        cmdBytes[2] = (byte) 0x23;//默认
        cmdBytes[3] = cmd;

        if (valuesBytes == null) {
            cmdBytes[4] = (byte) 1;//默认尾
        } else {
            // The payload starts right after the command code and stops one byte short of the end,
            // leaving the last slot zero for the checksum.
            System.arraycopy(valuesBytes, 0, cmdBytes, 4, valuesBytes.length);
        }

        // The XOR runs over the full buffer while its last byte is still 0, and is then written
        // into that same slot.
        byte crc = CRCUtil.getXOR(cmdBytes);
        byte[] command = new byte[cmdBytes.length];
        System.arraycopy(cmdBytes, 0, command, 0, cmdBytes.length);
        command[command.length - 1] = crc;
        String hex = BinaryUtil.bytesToHexString(command);
        // 配网和MQTT指令含有密码，不打印指令内容
        if (cmd == ControlType.SET_WIFI || cmd == ControlType.SEND_MQTT_SET) {
            LogUtil.e("sendCmd", "cmd = " + cmd + ", length = " + command.length);
        } else {
            LogUtil.e("sendCmd", hex);
        }
        if (mGattCallback.gatt == null || enableThread == null || enableThread.writeCharacteristic == null) {
            return false;
        }
        enableThread.writeCharacteristic.setValue(command);
        return mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
    }

    private boolean sendDischargingCmd(byte cmd, byte[] valuesBytes) {
        // Builds the same layout as sendCmd with a payload; its only caller always passes the
        // 35-byte period payload.
        int valuesLength = valuesBytes == null ? 5 : valuesBytes.length + 5;
        byte[] cmdBytes = new byte[valuesLength];
        cmdBytes[0] = (byte) 0x73;//默认头
        cmdBytes[1] = (byte) cmdBytes.length;
        cmdBytes[2] = (byte) 0x23;//默认
        cmdBytes[3] = cmd;

        if (valuesBytes == null) {
            cmdBytes[4] = (byte) 1;//默认尾
        } else {
            System.arraycopy(valuesBytes, 0, cmdBytes, 4, valuesBytes.length);
        }

        byte crc = CRCUtil.getXOR(cmdBytes);
        byte[] command = new byte[cmdBytes.length];
        System.arraycopy(cmdBytes, 0, command, 0, cmdBytes.length);
        command[command.length - 1] = crc;
        String hex = BinaryUtil.bytesToHexString(command);
        LogUtil.e("sendCmd", hex);
        if (mGattCallback.gatt == null || enableThread == null || enableThread.writeCharacteristic == null) {
            return false;
        }
        enableThread.writeCharacteristic.setValue(command);
        return mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
    }


    /**
     * Must be set before notifications arrive, because onCharacteristicChanged drops them while
     * this is null.
     */
    public void setB2500Listener(B2500Listener b2500Listener) {
        this.b2500Listener = b2500Listener;
    }


    /**
     * --------------------------------公共方法--------------------------------
     */


    //int转换一个字节的byte数组
    public static byte[] intToOneBytes(int value) {
        // Keeps the low 8 bits; for example, 300 becomes 0x2C and -1 becomes 0xFF.
        return new byte[]{(byte) (value & 255)};
    }

    /**
     * int转换两个字节的byte数组（低位在前）
     *
     * @param values
     */
    public static byte[] intToTwoBytes(int values) {
        // Low byte first, with bits above 16 dropped; for example, 0x12345 gives 45 23.
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (values >> 8);
        bytes[0] = (byte) (values & 0xff);
        return bytes;
    }
}
