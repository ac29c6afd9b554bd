/*
 * Builds the byte frames written to the device, one static method per operation, with no shared
 * state. A frame is head marker 0xA0, a category key, a one-byte length, then usually a
 * sub-command byte and value bytes, a checksum byte and end marker 0xB0. The length counts the
 * sub-command and value bytes. The checksum comes from VNUtil.checkOutSum over every byte before
 * it. Each buffer is allocated to the exact frame size, so its backing array is returned full,
 * with nothing to trim.
 */
package com.privedex.bluetoothvnlib.constant;

import android.text.TextUtils;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.bluetoothvnlib.ota.VNUtil;

import java.nio.ByteBuffer;

public class Command {
    //获取设备id
    public static byte[] getReadDeviceIdBytes(){
        // Six bytes: head, key, length, read sub-command, checksum, end, so A0 00 01 00 followed
        // by the checksum and then B0.
        ByteBuffer deviceIdBuffer = ByteBuffer.allocate(6);
        //head
        deviceIdBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceIdBuffer.put((byte) VNCommandCode.DEVICE_PRODUCT_KEY);
        //length
        deviceIdBuffer.put(BinaryUtil.intToByte(1));
        //request key
        deviceIdBuffer.put((byte) VNCommandCode.READ_KEY);
        //check sum
        byte[] deviceIdBytes = deviceIdBuffer.array();
        // array() exposes the buffer's backing array, so the four bytes already written (head
        // through the read sub-command) are what get summed. The checksum must fill exactly one
        // byte, because only two slots remain and the end marker takes the last.
        deviceIdBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, 4)));
        //end
        deviceIdBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceIdBuffer.array();
    }

    //设置设备id
    public static byte[] getWriteDeviceIdBytes(String deviceId){
        // getBytes() encodes with the platform default charset, so the length below counts encoded
        // bytes rather than characters; a null deviceId throws NullPointerException here.
        byte[] deviceIds = deviceId.getBytes();
        int deviceIdLength = deviceIds.length;
        // Six framing bytes plus the value. For deviceId "AB" that is 8 bytes: A0 00 03 01 'A'
        // 'B', then the checksum, then B0. The length field is 3: two value bytes plus the write
        // sub-command.
        ByteBuffer deviceIdBuffer = ByteBuffer.allocate(deviceIdLength+6);
        //head
        deviceIdBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceIdBuffer.put((byte) VNCommandCode.DEVICE_PRODUCT_KEY);
        //length
        deviceIdBuffer.put(BinaryUtil.intToByte(deviceIdLength+1));
        //request key
        deviceIdBuffer.put((byte) VNCommandCode.WRITE_KEY);
        //value
        for (int i = 0; i < deviceIdLength; i++) {
            deviceIdBuffer.put(deviceIds[i]);
        }
        byte[] deviceIdBytes = deviceIdBuffer.array();
        // deviceIdLength+4 covers everything from the head through the last value byte; for "AB"
        // that is the first 6 bytes.
        deviceIdBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, deviceIdLength+4)));
        //end
        deviceIdBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceIdBuffer.array();
    }

    //获取设备编号
    public static byte[] getReadDeviceNumberBytes(){
        // Same six-byte read frame as the device-id read, differing only in the category key
        // DEVICE_NUM_KEY.
        ByteBuffer deviceNumBuffer = ByteBuffer.allocate(6);
        //head
        deviceNumBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceNumBuffer.put((byte) VNCommandCode.DEVICE_NUM_KEY);
        //length
        deviceNumBuffer.put(BinaryUtil.intToByte(1));
        //request key
        deviceNumBuffer.put((byte) VNCommandCode.READ_KEY);
        //check sum
        byte[] deviceIdBytes = deviceNumBuffer.array();
        deviceNumBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, 4)));
        //end
        deviceNumBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceNumBuffer.array();
    }

    //设置设备编号
    public static byte[] getWriteDeviceNumberBytes(String deviceNumber){
        byte[] deviceNumbers = deviceNumber.getBytes();
        int deviceNumberLength = deviceNumbers.length;
        // Same layout as the device-id write but keyed DEVICE_NUM_KEY; an empty string gives a
        // 6-byte frame whose length field is 1.
        ByteBuffer deviceNumBuffer = ByteBuffer.allocate(deviceNumberLength+6);
        //head
        deviceNumBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceNumBuffer.put((byte) VNCommandCode.DEVICE_NUM_KEY);
        //length
        deviceNumBuffer.put(BinaryUtil.intToByte(deviceNumberLength+1));
        //request key
        deviceNumBuffer.put((byte) VNCommandCode.WRITE_KEY);
        //value
        for (int i = 0; i < deviceNumberLength; i++) {
            deviceNumBuffer.put(deviceNumbers[i]);
        }
        byte[] deviceIdBytes = deviceNumBuffer.array();
        deviceNumBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, deviceNumberLength+4)));
        //end
        deviceNumBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceNumBuffer.array();
    }

    //获取设备信息
    public static byte[] getReadDeviceInfoBytes(){
        // Only five bytes: this request has no sub-command, so the length field is 0 and the
        // checksum at index 3 covers head, key and length.
        ByteBuffer deviceInfoBuffer = ByteBuffer.allocate(5);
        //head
        deviceInfoBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceInfoBuffer.put((byte) VNCommandCode.DEVICE_INFO_KEY);
        //length
        deviceInfoBuffer.put((byte) 0);
        //check sum
        byte[] deviceIdBytes = deviceInfoBuffer.array();
        deviceInfoBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, 3)));
        //end
        deviceInfoBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceInfoBuffer.array();
    }

    //设置wifi ssid
    public static byte[] getWriteWifiSSIDBytes(String ssid){
        byte[] ssids = ssid.getBytes();
        int ssidLength = ssids.length;
        // Write frame under DEVICE_WIFI_KEY; the WRITE_KEY sub-command byte 0x01 has the same
        // value as WIFI_SSID_KEY.
        ByteBuffer deviceNumBuffer = ByteBuffer.allocate(ssidLength+6);
        //head
        deviceNumBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceNumBuffer.put((byte) VNCommandCode.DEVICE_WIFI_KEY);
        //length
        deviceNumBuffer.put(BinaryUtil.intToByte(ssidLength+1));
        //request key
        deviceNumBuffer.put((byte) VNCommandCode.WRITE_KEY);
        //value
        for (int i = 0; i < ssids.length; i++) {
            deviceNumBuffer.put(ssids[i]);
        }
        byte[] deviceIdBytes = deviceNumBuffer.array();
        deviceNumBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, ssidLength+4)));
        //end
        deviceNumBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceNumBuffer.array();
    }

    //设置wifi password
    public static byte[] getWriteWifiPswBytes(String pwd){
        byte[] passwords = pwd.getBytes();
        int pswLength;
        // An empty password still yields a 6-byte frame with length field 1 and no value bytes,
        // and the copy loop below is skipped.
        if(TextUtils.isEmpty(pwd)){
            pswLength = 0;
        } else {
            pswLength = passwords.length;
        }
        ByteBuffer deviceNumBuffer = ByteBuffer.allocate(pswLength+6);
        //head
        deviceNumBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceNumBuffer.put((byte) VNCommandCode.DEVICE_WIFI_KEY);
        //length
        deviceNumBuffer.put(BinaryUtil.intToByte(pswLength+1));
        //request key
        deviceNumBuffer.put((byte) VNCommandCode.WIFI_PSW_KEY);
        //value
        if(pswLength > 0){
            for (int i = 0; i < passwords.length; i++) {
                deviceNumBuffer.put(passwords[i]);
            }
        }
        byte[] deviceIdBytes = deviceNumBuffer.array();
        // pswLength+4 covers head through the last password byte, or only the first four bytes
        // when the password is empty.
        deviceNumBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, pswLength+4)));
        //end
        deviceNumBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceNumBuffer.array();
    }

    //wifi连接
    public static byte[] getConnectWifiBytes(int ssid){
        // Fixed seven bytes: the int argument is sent as a single value byte after the connect
        // sub-command, so the length is 2 and the checksum covers bytes 0 to 4.
        ByteBuffer deviceNumBuffer = ByteBuffer.allocate(7);
        //head
        deviceNumBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceNumBuffer.put((byte) VNCommandCode.DEVICE_WIFI_KEY);
        //length
        deviceNumBuffer.put(BinaryUtil.intToByte(2));
        //request key
        deviceNumBuffer.put((byte) VNCommandCode.WIFI_CONNECT_KEY);
        //value
        deviceNumBuffer.put(BinaryUtil.intToByte(ssid));
        byte[] deviceIdBytes = deviceNumBuffer.array();
        deviceNumBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, 5)));
        //end
        deviceNumBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceNumBuffer.array();
    }

    //读取wifi链接状态
    public static byte[] getReadWifiSateBytes(){
        // Reads Wi-Fi state with READ_KEY as the sub-command, whose value 0x00 is the same as
        // WIFI_STATE_KEY.
        ByteBuffer wifiStateBuffer = ByteBuffer.allocate(6);
        //head
        wifiStateBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        wifiStateBuffer.put((byte) VNCommandCode.DEVICE_WIFI_KEY);
        //length
        wifiStateBuffer.put(BinaryUtil.intToByte(1));
        //request key
        wifiStateBuffer.put((byte) VNCommandCode.READ_KEY);
        //check sum
        byte[] wifiStateBytes = wifiStateBuffer.array();
        wifiStateBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(wifiStateBytes, 0, 4)));
        //end
        wifiStateBuffer.put((byte) VNCommandCode.END_KEY);
        return wifiStateBuffer.array();
    }

    //读取wifi名称
    public static byte[] getReadWifiSSIDBytes(){
        // Uses WIFI_NAME_KEY (0x04) as the sub-command rather than WIFI_SSID_KEY, which shares its
        // value with WRITE_KEY.
        ByteBuffer wifiSSIDBuffer = ByteBuffer.allocate(6);
        //head
        wifiSSIDBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        wifiSSIDBuffer.put((byte) VNCommandCode.DEVICE_WIFI_KEY);
        //length
        wifiSSIDBuffer.put(BinaryUtil.intToByte(1));
        //request key
        wifiSSIDBuffer.put((byte) VNCommandCode.WIFI_NAME_KEY);
        //check sum
        byte[] wifiStateBytes = wifiSSIDBuffer.array();
        wifiSSIDBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(wifiStateBytes, 0, 4)));
        //end
        wifiSSIDBuffer.put((byte) VNCommandCode.END_KEY);
        return wifiSSIDBuffer.array();
    }

    //清除当前wifi
    public static byte[] getDeleteWifiBytes(){
        // Six-byte frame whose only payload is the WIFI_CLEAR_KEY sub-command.
        ByteBuffer wifiBuffer = ByteBuffer.allocate(6);
        //head
        wifiBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        wifiBuffer.put((byte) VNCommandCode.DEVICE_WIFI_KEY);
        //length
        wifiBuffer.put(BinaryUtil.intToByte(1));
        //request key
        wifiBuffer.put((byte) VNCommandCode.WIFI_CLEAR_KEY);
        //check sum
        byte[] wifiStateBytes = wifiBuffer.array();
        wifiBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(wifiStateBytes, 0, 4)));
        //end
        wifiBuffer.put((byte) VNCommandCode.END_KEY);
        return wifiBuffer.array();
    }

    //配置服务器
    public static byte[] getWriteServerBytes(String server){
        byte[] servicer = server.getBytes();
        int serverLength = servicer.length;
        // Same layout as the other string writes. Here the sub-command passes through
        // BinaryUtil.intToByte instead of a cast, and the exact buffer size means that call must
        // yield one byte too.
        ByteBuffer serverBuffer = ByteBuffer.allocate(serverLength+6);
        //head
        serverBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        serverBuffer.put((byte) VNCommandCode.SERVER_CONFIG_KEY);
        //length
        serverBuffer.put(BinaryUtil.intToByte(serverLength+1));
        //request key
        serverBuffer.put(BinaryUtil.intToByte(VNCommandCode.WRITE_KEY));
        //value
        for (int i = 0; i < servicer.length; i++) {
            serverBuffer.put(servicer[i]);
        }
        byte[] serverBytes = serverBuffer.array();
        serverBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(serverBytes, 0, serverLength+4)));
        //end
        serverBuffer.put((byte) VNCommandCode.END_KEY);
        return serverBuffer.array();
    }

    //获取服务器地址
    public static byte[] getReadServerBytes(){
        ByteBuffer serverBuffer = ByteBuffer.allocate(6);
        //head
        serverBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        serverBuffer.put((byte) VNCommandCode.SERVER_CONFIG_KEY);
        //length
        serverBuffer.put(BinaryUtil.intToByte(1));
        //request key
        serverBuffer.put(BinaryUtil.intToByte(VNCommandCode.READ_KEY));
        //check sum
        byte[] serverBytes = serverBuffer.array();
        serverBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(serverBytes, 0, 4)));
        //end
        serverBuffer.put((byte) VNCommandCode.END_KEY);
        return serverBuffer.array();
    }

    //写入账号密码
    public static byte[] getWriteAccountBytes(String account,String password){
        byte[] accounts = account.getBytes();
        int accountLength = accounts.length;
        byte[] passwords = password.getBytes();
        int passwordLength = passwords.length;
        int length = accountLength+passwordLength;
        // The payload holds two length-prefixed fields: write sub-command, account length, account
        // bytes, password length, password bytes. The length field is length+3 (sub-command plus
        // two prefixes) and the buffer is length+8. Example: account "ab" and password "xyz" give
        // length 5 and a 13-byte buffer. The length field is 8 and the prefixes are 2 and 3. The
        // checksum sums bytes 0-10, sits at 11, and the end marker is at 12.
        ByteBuffer accountBuffer = ByteBuffer.allocate(length+8);
        //head
        accountBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        accountBuffer.put((byte) VNCommandCode.ACCOUNT_INFO_KEY);
        //length
        accountBuffer.put(BinaryUtil.intToByte(length+3));
        //request key
        accountBuffer.put(BinaryUtil.intToByte(VNCommandCode.WRITE_KEY));
        //account
        accountBuffer.put(BinaryUtil.intToByte(accountLength));
        for (int i = 0; i < accountLength; i++) {
            accountBuffer.put(accounts[i]);
        }
        //password
        accountBuffer.put(BinaryUtil.intToByte(passwordLength));
        for (int i = 0; i < passwordLength; i++) {
            accountBuffer.put(passwords[i]);
        }
        byte[] deviceIdBytes = accountBuffer.array();
        // length+6 is everything before the checksum: four header bytes, two prefix bytes and both
        // strings.
        accountBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, length+6)));
        //end
        accountBuffer.put((byte) VNCommandCode.END_KEY);
        return accountBuffer.array();
    }

    //读取账号
    public static byte[] getReadAccountBytes(){
        ByteBuffer accountBuffer = ByteBuffer.allocate(6);
        //head
        accountBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        accountBuffer.put((byte) VNCommandCode.ACCOUNT_INFO_KEY);
        //length
        accountBuffer.put(BinaryUtil.intToByte(1));
        //request key
        accountBuffer.put(BinaryUtil.intToByte(VNCommandCode.READ_KEY));
        //check sum
        byte[] serverBytes = accountBuffer.array();
        accountBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(serverBytes, 0, 4)));
        //end
        accountBuffer.put((byte) VNCommandCode.END_KEY);
        return accountBuffer.array();
    }

    //获取恢复出厂标志位
    public static byte[] getReadFactoryStatusBytes(){
        // Six-byte read frame under ACCOUNT_FACTORY_KEY (0x12).
        ByteBuffer factoryBuffer = ByteBuffer.allocate(6);
        // head
        factoryBuffer.put((byte) VNCommandCode.HEAD_KEY);
        // key
        factoryBuffer.put((byte) VNCommandCode.ACCOUNT_FACTORY_KEY);
        // length
        factoryBuffer.put(BinaryUtil.intToByte(1));
        // request key
        factoryBuffer.put(BinaryUtil.intToByte(VNCommandCode.READ_KEY));
        // check sum
        byte[] factoryBytes = factoryBuffer.array();
        factoryBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(factoryBytes, 0, 4)));
        // end
        factoryBuffer.put((byte) VNCommandCode.END_KEY);
        return factoryBuffer.array();
    }

    //设置恢复出厂标志位
    public static byte[] getSetFactoryStatusBytes(int status){
        // Seven bytes: the status int becomes one content byte after the write sub-command, so the
        // length is 2 and the checksum covers the first five bytes.
        ByteBuffer factoryBuffer = ByteBuffer.allocate(7);
        // head
        factoryBuffer.put((byte) VNCommandCode.HEAD_KEY);
        // key
        factoryBuffer.put((byte) VNCommandCode.ACCOUNT_FACTORY_KEY);
        // length
        factoryBuffer.put(BinaryUtil.intToByte(2));
        // request key
        factoryBuffer.put((byte) VNCommandCode.WRITE_KEY);
        // content
        factoryBuffer.put(BinaryUtil.intToByte(status));
        // check sum
        byte[] factoryBytes = factoryBuffer.array();
        factoryBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(factoryBytes, 0, 5)));
        // end
        factoryBuffer.put((byte) VNCommandCode.END_KEY);
        return factoryBuffer.array();
    }


    //获取设备状态
    public static byte[] getReadDeviceStateBytes(){
        // Five-byte frame with no sub-command, built like getReadDeviceInfoBytes but keyed
        // DEVICE_RUNNING_KEY.
        ByteBuffer deviceStateBuffer = ByteBuffer.allocate(5);
        //head
        deviceStateBuffer.put((byte) VNCommandCode.HEAD_KEY);
        //key
        deviceStateBuffer.put((byte) VNCommandCode.DEVICE_RUNNING_KEY);
        //length
        deviceStateBuffer.put((byte) 0);
        //check sum
        byte[] deviceIdBytes = deviceStateBuffer.array();
        deviceStateBuffer.put(VNUtil.checkOutSum(BinaryUtil.subBytes(deviceIdBytes, 0, 3)));
        //end
        deviceStateBuffer.put((byte) VNCommandCode.END_KEY);
        return deviceStateBuffer.array();
    }

}
