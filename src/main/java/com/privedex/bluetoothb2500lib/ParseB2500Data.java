/*
 * Decodes binary packets received from a B2500 device and hands each decoded result to a
 * B2500Listener. The command code in byte 3 selects the decoder. Code 3 becomes a DeviceStatusData
 * object, code 4 becomes a BleDeviceBean parsed from key=value text, code 8 becomes a Wi-Fi SSID
 * string, and code 19 becomes a DischargeStatusData that is serialised to JSON. Multi-byte numbers
 * are little-endian, and signed 16-bit temperatures and offsets are sign-extended by hand. Each
 * decoder first checks the packet length and skips its callback when the packet is too short, so a
 * listener method runs at most once per call.
 */
package com.privedex.bluetoothb2500lib;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.privedex.bluetoothb2500lib.entity.BleDeviceBean;
import com.privedex.bluetoothb2500lib.entity.DeviceStatusData;
import com.privedex.bluetoothb2500lib.entity.DischargeStatusData;
import com.privedex.bluetoothb2500lib.entity.PeriodData;
import com.privedex.bluetoothb2500lib.entity.TimeHm;
import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helper with only static members, so one instance can be shared by any number of
 * connections without setup.
 */
public class ParseB2500Data {

  private static final String TAG = ParseB2500Data.class.getSimpleName();

  /**
   * Reads the command code, checks the packet is long enough for that command, decodes the fields
   * at fixed offsets, and calls the matching listener method before returning. The callback runs
   * on the caller's thread. Unknown codes and short packets only log and fire no callback.
   */
  public static boolean parseData(Context mContext, byte[] value,B2500Listener b2500Listener) {

    // Byte 3 holds the command code, so at least four bytes are needed before anything can be
    // dispatched.
    if (value == null || value.length < 4) {
      Log.e(TAG, "packet too short");
      return false;
    }
    // Bytes 0 to 2 are not read here, except byte 1, which serves as the length field for command
    // 8.
    int cmd = BinaryUtil.byteToInt(value[3]);
    switch (cmd) {
      case 3 :
        // The last field read in this branch is the four-byte counter at offsets 52 to 55, so 56
        // bytes is the smallest packet that avoids reading past the end.
        if (value.length < 56) {
          Log.e(TAG, "packet too short for cmd " + cmd + ": " + value.length);
          break;
        }
        // Single-byte fields go through byToInt, which parses their hex text in base 16, so a byte
        // 0xC8 gives 200 rather than a negative Java byte.
        int device1Output = byToInt(BinaryUtil.subBytes(value,4,1));
        int device2Output = byToInt(BinaryUtil.subBytes(value,5,1));

        ByteBuffer pV1Power = ByteBuffer.wrap(BinaryUtil.subBytes(value,6,2));
        // Little-endian 16-bit read that relies on Java evaluating the left operand of + first, so
        // the first get() returns the low byte. For example, bytes 0x34 0x12 give 0x34 + (0x12 <<
        // 8) = 4660. Swapping the operands would swap the bytes.
        int pv1Power = (0x000000ff & pV1Power.get()) + ((0x000000ff & pV1Power.get())<<8);

        ByteBuffer pV2Power = ByteBuffer.wrap(BinaryUtil.subBytes(value,8,2));
        int pv2Power = (0x000000ff & pV2Power.get()) + ((0x000000ff & pV2Power.get())<<8);


        ByteBuffer bL = ByteBuffer.wrap(BinaryUtil.subBytes(value,10,2));
        // The raw value is in tenths: bytes 0xE8 0x03 give 1000, which becomes 100.0f. Dividing by
        // 10.0f rather than 10 keeps the fraction, so 995 becomes 99.5.
        float batteryLevel = ((0x000000ff & bL.get()) + ((0x000000ff & bL.get()) << 8))/ 10.0f;

        int deviceVersion = byToInt(BinaryUtil.subBytes(value,12,1));

        int chargingMode = byToInt(BinaryUtil.subBytes(value,13,1));

        int dischargeMode = byToInt(BinaryUtil.subBytes(value,14,1));

        int netWorkStatus = byToInt(BinaryUtil.subBytes(value,15,1));

        // Only a byte equal to exactly 1 counts as true; 0, 2 and any other value give false.
        boolean on1 = byToInt(BinaryUtil.subBytes(value,16,1)) == 1;
        boolean on2 = byToInt(BinaryUtil.subBytes(value,17,1)) == 1;

        int dischargedepth = byToInt(BinaryUtil.subBytes(value,18,1));

        ByteBuffer lowLevelOff = ByteBuffer.wrap(BinaryUtil.subBytes(value,19,2));
        // Same unsigned little-endian decode as above, so the result ranges from 0 to 65535 and is
        // never negative.
        int lowLevelOffPower = (0x000000ff & lowLevelOff.get()) + ((0x000000ff & lowLevelOff.get())<<8);

        int scene = byToInt(BinaryUtil.subBytes(value,21,1));

        ByteBuffer bC = ByteBuffer.wrap(BinaryUtil.subBytes(value,22,2));
        int batteryCapacity = (0x000000ff & bC.get()) + ((0x000000ff & bC.get())<<8);

        ByteBuffer e1O = ByteBuffer.wrap(BinaryUtil.subBytes(value,24,2));
        int extension1Output = (0x000000ff & e1O.get()) + ((0x000000ff & e1O.get())<<8);

        ByteBuffer e2O = ByteBuffer.wrap(BinaryUtil.subBytes(value,26,2));
        int extension2Output = (0x000000ff & e2O.get()) + ((0x000000ff & e2O.get())<<8);

        // These flags follow the same rule as the output switches: true only when the byte is 1.
        boolean eD1 = byToInt(BinaryUtil.subBytes(value,28,1)) == 1;
        boolean eD2 = byToInt(BinaryUtil.subBytes(value,29,1)) == 1;

        int serverType = byToInt(BinaryUtil.subBytes(value,30,1));

        int syncTimeH = byToInt(BinaryUtil.subBytes(value,31,1));
        int syncTimeM = byToInt(BinaryUtil.subBytes(value,32,1));

        // signed little-endian 16-bit values
        byte[] cellMinTempBuffer = BinaryUtil.subBytes(value,33,2);
        // Combines the two bytes low-first into 0 to 65535. Then, if bit 15 is set, the upper 16
        // bits are filled with ones so the int carries the signed value. For example, 0xFE 0xFF
        // gives 0xFFFE, which becomes -2.
        int cellMinTemp = (cellMinTempBuffer[1] & 0xff) << 8 | cellMinTempBuffer[0] & 0xff;
        if ((cellMinTemp & 0x8000) != 0) {
          cellMinTemp |= 0xFFFF0000;
        }
        Log.e(TAG, " ******  cellMinTemp   ******  "+cellMinTemp+" ****** ");

        byte[] cellMaxTempBuffer = BinaryUtil.subBytes(value,35,2);
        int cellMaxTemp = (cellMaxTempBuffer[1] & 0xff) << 8 | cellMaxTempBuffer[0] & 0xff;
        // Same sign extension as for the minimum temperature: 0x80 0xFF gives 0xFF80, which
        // becomes -128, while 0x1A 0x00 stays 26.
        if ((cellMaxTemp & 0x8000) != 0) {
          cellMaxTemp |= 0xFFFF0000;
        }

        int chargingTempWarn = byToInt(BinaryUtil.subBytes(value,37,1));

        int dischargingTempWarn = byToInt(BinaryUtil.subBytes(value,38,1));

        int versionFlag = byToInt(BinaryUtil.subBytes(value,39,1));

        ByteBuffer dailyCharging = ByteBuffer.wrap(BinaryUtil.subBytes(value,40,4));
        // Four-byte little-endian counter read in the same left-to-right order. For example, 0x10
        // 0x27 0x00 0x00 gives 10000. When the top byte is 0x80 or higher, the shift by 24 sets
        // the int's sign bit, so the result comes out negative.
        int dailyChargingTotal = (0x000000ff & dailyCharging.get()) + ((0x000000ff & dailyCharging.get()) << 8)
                + ((0x000000ff & dailyCharging.get()) << 16) + ((0x000000ff & dailyCharging.get()) << 24);

        ByteBuffer dailyDischarging = ByteBuffer.wrap(BinaryUtil.subBytes(value,44,4));
        int dailyDischargingTotal = (0x000000ff & dailyDischarging.get()) + ((0x000000ff & dailyDischarging.get()) << 8)
                + ((0x000000ff & dailyDischarging.get()) << 16) + ((0x000000ff & dailyDischarging.get()) << 24);

        ByteBuffer dailyGeneration = ByteBuffer.wrap(BinaryUtil.subBytes(value,48,4));
        int dailyGenerationTotal = (0x000000ff & dailyGeneration.get()) + ((0x000000ff & dailyGeneration.get()) << 8)
                + ((0x000000ff & dailyGeneration.get()) << 16) + ((0x000000ff & dailyGeneration.get()) << 24);

        ByteBuffer dailyReverseOutput = ByteBuffer.wrap(BinaryUtil.subBytes(value,52,4));
        int dailyReverseOutputTotal = (0x000000ff & dailyReverseOutput.get()) + ((0x000000ff & dailyReverseOutput.get()) << 8)
                + ((0x000000ff & dailyReverseOutput.get()) << 16) + ((0x000000ff & dailyReverseOutput.get()) << 24);

        // The object is filled only after every offset has been read, so a packet that fails
        // partway through never reaches the listener half-built.
        DeviceStatusData deviceStatusData = new DeviceStatusData();

        deviceStatusData.setPvInput1Status(device1Output);
        deviceStatusData.setPvInput2Status(device2Output);
        deviceStatusData.setPvInput1Power(pv1Power);
        deviceStatusData.setPvInput2Power(pv2Power);
        deviceStatusData.setBatteryRemaining(batteryLevel);
        deviceStatusData.setDeviceVersion(deviceVersion);
        deviceStatusData.setChargingMode(chargingMode);
        deviceStatusData.setDischargingMode(dischargeMode);
        deviceStatusData.setWifiStatus(netWorkStatus);
        deviceStatusData.setOutput1Status(on1);
        deviceStatusData.setOutput2Status(on2);
        deviceStatusData.setDischargingDepth(dischargedepth);
        deviceStatusData.setUnderStartPower(lowLevelOffPower);
        deviceStatusData.setSceneType(scene);
        deviceStatusData.setBatteryCapacity(batteryCapacity);
        deviceStatusData.setOutput1Power(extension1Output);
        deviceStatusData.setOutput2Power(extension2Output);
        deviceStatusData.setCheckPack1(eD1);
        deviceStatusData.setCheckPack2(eD2);
        deviceStatusData.setServerType(serverType);
        deviceStatusData.setSyncTimeH(syncTimeH);
        deviceStatusData.setSyncTimeM(syncTimeM);
        deviceStatusData.setCellMinTemp(cellMinTemp);
        deviceStatusData.setCellMaxTemp(cellMaxTemp);
        deviceStatusData.setChargingTempWarn(chargingTempWarn);
        deviceStatusData.setDischargingTempWarn(dischargingTempWarn);
        // The byte at offset 39 is stored as the device subversion, separate from the device
        // version read at offset 12.
        deviceStatusData.setDeviceSubversion(versionFlag);
        deviceStatusData.setDailyChargingTotalPower(dailyChargingTotal);
        deviceStatusData.setDailyDischargingTotalPower(dailyDischargingTotal);
        deviceStatusData.setDailyPvGenerationTotalPower(dailyGenerationTotal);
        deviceStatusData.setDailyReverseOutputTotalPower(dailyReverseOutputTotal);

        // The listener is called synchronously, so any exception it throws propagates out of
        // parseData.
        b2500Listener.DeviceStatusData(deviceStatusData);

        break;
      case 4:

        // For this command the payload length comes from the array length, not from the header.
        int bleDeviceInfoLength = value.length;
        Log.e(TAG, "length: "+ bleDeviceInfoLength);
        // Five bytes cover the four-byte header plus the one trailing byte dropped below. At
        // exactly five bytes the payload is empty and every field stays null.
        if (bleDeviceInfoLength < 5) {
          Log.e(TAG, "packet too short for cmd " + cmd + ": " + bleDeviceInfoLength);
          break;
        }

        // Skips the four header bytes and leaves off the final byte. For a 20-byte packet this
        // takes 15 bytes from offsets 4 to 18.
        byte[] bleArray = BinaryUtil.subBytes(value, 4, bleDeviceInfoLength - 5);
        String bleDeviceInfo = BinaryUtil.encodeArray(bleArray);
        Log.e(TAG, " ******  收到指令  "+cmd+" ******  "+bleDeviceInfo+" ****** ");

        // The text is expected to be comma-separated key=value pairs, such as
        // type=A,id=B,mac=C,version=D.
        String[] bleDeviceInfos = bleDeviceInfo.split(",");
        String type = null;
        String id = null;
        String mac = null;
        String version = null;
        for (String info : bleDeviceInfos) {
          String[] s = info.split("=");
          // Entries with no '=' are skipped. An entry like "id=" also splits into a single
          // element, because split drops trailing empty strings, so it is skipped too.
          if (s.length < 2) {
            continue;
          }
          // Keys are matched case-sensitively and unknown keys are ignored. If a key appears
          // twice, the later value wins. Only the text between the first and second '=' is kept.
          if (s[0].equals("type")) {
            type = s[1];
          }else if (s[0].equals("id")) {
            id = s[1];
          }else if (s[0].equals("mac")) {
            mac = s[1];
          }else if (s[0].equals("version")) {
            version = s[1];
          }
        }

        // Any of the four keys missing from the text reaches the listener as null.
        BleDeviceBean bleDeviceBean = new BleDeviceBean();
        bleDeviceBean.setTypeId(type);
        bleDeviceBean.setDeviceId(id);
        bleDeviceBean.setMacAddress(mac);
        bleDeviceBean.setVersion(version);

        b2500Listener.BleDeviceInfo(bleDeviceBean);
        break;
      case 8:
        // Unlike command 4, this branch takes the frame length from byte 1 instead of from the
        // array length.
        int wifiSsidLength = BinaryUtil.byteToInt(value[1]);
        Log.e(TAG, "length: "+ wifiSsidLength);
        // The copy below ends at offset 4 + (len - 5) = len - 1, so a length below 5 or with len -
        // 1 beyond the array size is rejected before copying.
        if (wifiSsidLength < 5 || wifiSsidLength - 1 > value.length) {
          Log.e(TAG, "invalid length for cmd " + cmd + ": " + wifiSsidLength + " / " + value.length);
          break;
        }
        // With byte 1 equal to 12, this copies 7 bytes from offsets 4 to 10 as the SSID.
        byte[] wifiSsidArray = BinaryUtil.subBytes(value, 4, wifiSsidLength - 5);
        Log.e(TAG, " ******  收到指令  "+cmd+" ******  "+BinaryUtil.bytesToHexString(wifiSsidArray)+" ****** ");
        // The SSID is passed on as decoded text, while the log line above shows it in hex.
        String wifiSsid = BinaryUtil.encodeArray(wifiSsidArray);
        b2500Listener.WiFiSsid(wifiSsid);
        break;
      case 19:

        int dischargeStatusLength = value.length;
        Log.e(TAG, "length: "+ dischargeStatusLength);
        // The last field read here is the period-5 power at offsets 55 and 56, so 57 bytes is the
        // minimum.
        if (dischargeStatusLength < 57) {
          Log.e(TAG, "packet too short for cmd " + cmd + ": " + dischargeStatusLength);
          break;
        }

        // Single-byte fields are kept as one-byte arrays here and turned into numbers when the
        // object is filled below.
        byte[] currentMode = BinaryUtil.subBytes(value, 4, 1);

        byte[] currentPvState = BinaryUtil.subBytes(value, 26, 1);

        ByteBuffer miRealTimeOutputPower = ByteBuffer.wrap(BinaryUtil.subBytes(value,27,2));
        int miPower = (0x000000ff & miRealTimeOutputPower.get()) + ((0x000000ff & miRealTimeOutputPower.get())<<8);

        ByteBuffer totalAdoptPower = ByteBuffer.wrap(BinaryUtil.subBytes(value,29,2));
        int totalAdoptPowers = (0x000000ff & totalAdoptPower.get()) + ((0x000000ff & totalAdoptPower.get())<<8);

        // signed little-endian 16-bit value
        byte[] timeOffsetBytes = BinaryUtil.subBytes(value,31,2);
        // Signed 16-bit, decoded like the cell temperatures: 0x10 0x0E gives 3600, and 0xF0 0xF1
        // gives 0xF1F0, which becomes -3600.
        int timeOffset = (timeOffsetBytes[1] & 0xff) << 8 | timeOffsetBytes[0] & 0xff;
        if ((timeOffset & 0x8000) != 0) {
          timeOffset |= 0xFFFF0000;
        }

        byte[] ctchCurrentChannel = BinaryUtil.subBytes(value, 33, 1);

        byte[] foundCTStatus = BinaryUtil.subBytes(value, 34, 1);

        ByteBuffer miRealTimeOutputPowerCT = ByteBuffer.wrap(BinaryUtil.subBytes(value,35,2));
        int miCTPower = (0x000000ff & miRealTimeOutputPowerCT.get()) + ((0x000000ff & miRealTimeOutputPowerCT.get())<<8);

        ByteBuffer ctFirstChannelPower = ByteBuffer.wrap(BinaryUtil.subBytes(value,37,2));
        int ctFirstChannelPowers = (0x000000ff & ctFirstChannelPower.get()) + ((0x000000ff & ctFirstChannelPower.get())<<8);

        ByteBuffer ctSecondChannelPower = ByteBuffer.wrap(BinaryUtil.subBytes(value,39,2));
        int ctSecondChannelPowers = (0x000000ff & ctSecondChannelPower.get()) + ((0x000000ff & ctSecondChannelPower.get())<<8);

        ByteBuffer ctThirdChannelPower = ByteBuffer.wrap(BinaryUtil.subBytes(value,41,2));
        int ctThirdChannelPowers = (0x000000ff & ctThirdChannelPower.get()) + ((0x000000ff & ctThirdChannelPower.get())<<8);

        DischargeStatusData dischargeStatusData = new DischargeStatusData();
        // Each single byte is turned into hex text and parsed back in base 16, which yields the
        // same unsigned value that byToInt gives.
        dischargeStatusData.setDischargeMode(Integer.parseInt(BinaryUtil.bytesToHexString(currentMode), 16));
        // Offset 26 is treated as a flag that is true only when the byte equals 1.
        dischargeStatusData.setAnySensorConnected(Integer.parseInt(BinaryUtil.bytesToHexString(currentPvState), 16) == 1);
        dischargeStatusData.setAutoModePowerLimit(miPower);
        dischargeStatusData.setTotalAdoptPower(totalAdoptPowers);
        dischargeStatusData.setTimeOffset(timeOffset);
        dischargeStatusData.setCtchCurrentChannel(Integer.parseInt(BinaryUtil.bytesToHexString(ctchCurrentChannel), 16));
        dischargeStatusData.setFoundCTStatus(Integer.parseInt(BinaryUtil.bytesToHexString(foundCTStatus), 16));
        dischargeStatusData.setMiRealTimeOutputPower(miCTPower);
        dischargeStatusData.setCtFirstChannelPower(ctFirstChannelPowers);
        dischargeStatusData.setCtSecondChannelPower(ctSecondChannelPowers);
        dischargeStatusData.setCtThirdChannelPower(ctThirdChannelPowers);

        // Each period slot is seven bytes: enable flag, start hour, start minute, end hour, end
        // minute, then a little-endian 16-bit power. Slot 1 starts at offset 5, slot 2 at 12 and
        // slot 3 at 19.
        PeriodData periodData1 = new PeriodData();
        boolean periodEnable1 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 5, 1)), 16) == 1;
        int starthour1 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 6, 1)), 16);
        int startmin1 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 7, 1)), 16);
        int endhour1 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 8, 1)), 16);
        int endmin1 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 9, 1)), 16);
        ByteBuffer power1 = ByteBuffer.wrap(BinaryUtil.subBytes(value,10,2));
        int periodPower1 = (0x000000ff & power1.get()) + ((0x000000ff & power1.get())<<8);
        periodData1.setPeriodEnable(periodEnable1);
        TimeHm startTime1 = new TimeHm();
        startTime1.setHour(starthour1);
        startTime1.setMin(startmin1);
        TimeHm endTime1 = new TimeHm();
        endTime1.setHour(endhour1);
        endTime1.setMin(endmin1);
        periodData1.setStartTime(startTime1);
        periodData1.setEndTime(endTime1);
        periodData1.setOutputPower(periodPower1);

        PeriodData periodData2 = new PeriodData();
        boolean periodEnable2 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 12, 1)), 16) == 1;
        int starthour2 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 13, 1)), 16);
        int startmin2 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 14, 1)), 16);
        int endhour2 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 15, 1)), 16);
        int endmin2 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 16, 1)), 16);
        ByteBuffer power2 = ByteBuffer.wrap(BinaryUtil.subBytes(value,17,2));
        int periodPower2 = (0x000000ff & power2.get()) + ((0x000000ff & power2.get())<<8);
        periodData2.setPeriodEnable(periodEnable2);
        TimeHm startTime2 = new TimeHm();
        startTime2.setHour(starthour2);
        startTime2.setMin(startmin2);
        TimeHm endTime2 = new TimeHm();
        endTime2.setHour(endhour2);
        endTime2.setMin(endmin2);
        periodData2.setStartTime(startTime2);
        periodData2.setEndTime(endTime2);
        periodData2.setOutputPower(periodPower2);

        PeriodData periodData3 = new PeriodData();
        boolean periodEnable3 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 19, 1)), 16) == 1;
        int starthour3 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 20, 1)), 16);
        int startmin3 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 21, 1)), 16);
        int endhour3 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 22, 1)), 16);
        int endmin3 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 23, 1)), 16);
        ByteBuffer power3 = ByteBuffer.wrap(BinaryUtil.subBytes(value,24,2));
        int periodPower3 = (0x000000ff & power3.get()) + ((0x000000ff & power3.get())<<8);
        periodData3.setPeriodEnable(periodEnable3);
        TimeHm startTime3 = new TimeHm();
        startTime3.setHour(starthour3);
        startTime3.setMin(startmin3);
        TimeHm endTime3 = new TimeHm();
        endTime3.setHour(endhour3);
        endTime3.setMin(endmin3);
        periodData3.setStartTime(startTime3);
        periodData3.setEndTime(endTime3);
        periodData3.setOutputPower(periodPower3);

        // Slots 4 and 5 start at offsets 43 and 50 because offsets 26 to 42 hold the power and CT
        // fields read above. The layout is otherwise the same seven bytes as slots 1 to 3.
        PeriodData periodData4 = new PeriodData();
        boolean periodEnable4 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 43, 1)), 16) == 1;
        int starthour4 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 44, 1)), 16);
        int startmin4 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 45, 1)), 16);
        int endhour4 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 46, 1)), 16);
        int endmin4 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 47, 1)), 16);
        ByteBuffer power4 = ByteBuffer.wrap(BinaryUtil.subBytes(value,48,2));
        int periodPower4 = (0x000000ff & power4.get()) + ((0x000000ff & power4.get())<<8);
        periodData4.setPeriodEnable(periodEnable4);
        TimeHm startTime4 = new TimeHm();
        startTime4.setHour(starthour4);
        startTime4.setMin(startmin4);
        TimeHm endTime4 = new TimeHm();
        endTime4.setHour(endhour4);
        endTime4.setMin(endmin4);
        periodData4.setStartTime(startTime4);
        periodData4.setEndTime(endTime4);
        periodData4.setOutputPower(periodPower4);

        PeriodData periodData5 = new PeriodData();
        boolean periodEnable5 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 50, 1)), 16) == 1;
        int starthour5 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 51, 1)), 16);
        int startmin5 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 52, 1)), 16);
        int endhour5 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 53, 1)), 16);
        int endmin5 = Integer.parseInt(BinaryUtil.bytesToHexString(BinaryUtil.subBytes(value, 54, 1)), 16);
        ByteBuffer power5 = ByteBuffer.wrap(BinaryUtil.subBytes(value,55,2));
        int periodPower5 = (0x000000ff & power5.get()) + ((0x000000ff & power5.get())<<8);
        periodData5.setPeriodEnable(periodEnable5);
        TimeHm startTime5 = new TimeHm();
        startTime5.setHour(starthour5);
        startTime5.setMin(startmin5);
        TimeHm endTime5 = new TimeHm();
        endTime5.setHour(endhour5);
        endTime5.setMin(endmin5);
        periodData5.setStartTime(startTime5);
        periodData5.setEndTime(endTime5);
        periodData5.setOutputPower(periodPower5);

        // List order follows slot number, so index 0 is the slot at offset 5 and index 4 is the
        // slot at offset 50.
        List<PeriodData> periodDataList = new ArrayList<>();
        periodDataList.add(periodData1);
        periodDataList.add(periodData2);
        periodDataList.add(periodData3);
        periodDataList.add(periodData4);
        periodDataList.add(periodData5);
        dischargeStatusData.setPeriodArray(periodDataList);

        // Unlike the other commands, this result reaches the listener as a JSON string built by
        // Gson rather than as the object itself.
        String s = new Gson().toJson(dischargeStatusData);

        b2500Listener.DischargeStatus(s);

        break;
      default:
        // An unrecognised command code only produces a log entry and no listener callback.
        Log.e(TAG, "未知的请求码 = " + value[1]);
    }
    return false;
  }

  // reads the bytes as an unsigned hex number
  private static int byToInt(byte[] bytes) {
    // The slice is rendered as hex text and then parsed back in base 16. For a one-byte slice this
    // gives 0 to 255.
    return Integer.parseInt(BinaryUtil.bytesToHexString(bytes), 16);
  }
}
