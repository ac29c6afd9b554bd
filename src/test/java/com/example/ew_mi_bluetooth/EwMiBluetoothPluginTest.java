/*
 * Drives the plug-in only through its channels, with FakeBle playing the devices. Each test sends
 * method calls, checks the frame the helper last wrote, feeds a reply on the notifying
 * characteristic and reads the JSON event that comes out. Before each test the helper singletons
 * are cleared, the plug-in is attached to a new FakeBle context and both event streams are
 * listened to into one list; after each test the plug-in is detached. event() waits for and
 * returns the newest event of a method, and scanned() clears the list so later lookups see only
 * newer events.
 */
package com.example.ew_mi_bluetooth;

import static com.privedex.FakeBle.advert;
import static com.privedex.FakeBle.await;
import static com.privedex.FakeBle.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.privedex.FakeBle;
import com.privedex.bluetoothb2500lib.B2500BluetoothHelp;
import com.privedex.bluetoothvnlib.VNBluetoothHelp;
import com.privedex.ct.CTBluetoothHelp;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The plug-in as Flutter drives it: method calls in, frames to the device and JSON events out. */
@RunWith(RobolectricTestRunner.class)
public class EwMiBluetoothPluginTest {
    /**
     * The ids of CTUUID, which the VN device here also offers; both VN and CT replies are fed on
     * FFF1.
     */
    private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The ids of B2500UUID; the HM device's replies are fed on FF02.
     */
    private static final UUID FF00 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID FF01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID FF02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * Events of both streams in arrival order; copy-on-write, so event() can stream over it while
     * more events are added.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final EwMiBluetoothPlugin plugin = new EwMiBluetoothPlugin();
    private FakeBle ble;
    private FlutterPlugin.FlutterPluginBinding binding;

    @Before
    public void attach() throws Exception {
        // The helpers are reached through getInstance. Clearing their instance fields makes this
        // test's attach create new helpers on this test's context instead of reusing the last
        // test's.
        FakeBle.reset(VNBluetoothHelp.class, CTBluetoothHelp.class, B2500BluetoothHelp.class);
        ble = new FakeBle();
        binding = new FlutterPlugin.FlutterPluginBinding(ble.context, messenger);
        plugin.onAttachedToEngine(binding);
        // Listening comes after attach because the stream handlers are set there; both streams
        // append to the one list.
        messenger.listen("ew_mi_bluetooth/connect", null, event -> events.add((String) event));
        messenger.listen("ew_mi_bluetooth/device", null, event -> events.add((String) event));
    }

    @After
    public void detach() {
        // Calls unRegister on the three helpers and clears the channel handlers before the next
        // test attaches again.
        plugin.onDetachedFromEngine(binding);
    }

    /** Delivers the call and returns what it answered: its value, "notImplemented" or no answer. */
    private Object call(String method, Object arguments) {
        // Stays "no answer" unless the Result is called before invokeMethod returns. A
        // success(null) turns it into null, which is what the tests expect from commands.
        Object[] answer = {"no answer"};
        messenger.invokeMethod("ew_mi_bluetooth", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    private static Map<String, Object> arguments(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException at the
            // last key.
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    /** The newest event of that method, waiting for it if none came yet. */
    private JSONObject event(String method) throws Exception {
        // Matches the compact JSON text "method":"x", so the check relies on events having no
        // spaces there. If the wait gives up after ten seconds, the test fails here.
        assertTrue(await(() -> events.stream().anyMatch(e -> e.contains("\"method\":\"" + method + "\""))));
        // The loop needs no lower bound: the wait above proved an event of that method is in the
        // list, and only the test thread clears it.
        for (int i = events.size() - 1; ; i--) {
            JSONObject event = new JSONObject(events.get(i));
            if (event.getString("method").equals(method)) {
                return event;
            }
        }
    }

    private BluetoothDevice scanned(String name, String address, int... services) throws Exception {
        BluetoothDevice device = ble.device(name, address);
        ble.scan(advert(device, services));
        // The scan event's value is the advertised name.
        assertEquals(name, event("scan").getString("value"));
        // Clearing here means a later event("connect") cannot return an event from before the
        // connection.
        events.clear();
        return device;
    }

    private void connectHm() throws Exception {
        call("scanHM", null);
        BluetoothDevice device = scanned("HM_B2500_01", "00:11:22:33:44:66");
        // The HM device advertises no service ids. Its service must be offered before accept() so
        // that discovery finds it.
        ble.service(FF00, FF01, FF02);
        call("connectHMBle", "HM_B2500_01");
        ble.accept(device);
        assertEquals(1, event("connect").getInt("value"));
        // Waits until notifications are switched on for two characteristics, so the first command
        // goes out only after those two CCCD writes.
        assertTrue(await(() -> ble.notifying.size() == 2));
    }

    @Test
    public void vnScanConnectAndReads() throws Exception {
        // null is what success(null) leaves; notImplemented or no answer would give a string.
        assertEquals(null, call("scan", null));
        BluetoothDevice device = scanned("VN0001", "00:11:22:33:44:55", 0xfff0);
        ble.service(FFF0, FFF1, FFF2);
        assertEquals(null, call("connect", "VN0001"));
        ble.accept(device);
        // Both are awaited in turn: deviceServiceSuccess, then the connect value 1.
        event("deviceServiceSuccess");
        assertEquals(1, event("connect").getInt("value"));

        assertEquals(null, call("getModule", null));
        // VN frames run a0, a byte that differs per call, the payload length, the payload, a
        // checksum and b0. The checksum is the complement of the low byte of the sum of the bytes
        // before it: a0+02+00 = a2, complement 5d.
        ble.assertWritten("a0 02 00 5d b0");
        // The reply starts a1 and ends with b0 straight after its 08 payload bytes, with no
        // checksum byte. Its last two payload bytes, 58 02, read little-endian are 600, matching
        // the ratedPower asserted below.
        ble.reply(FFF1, hex("a1 02 08 12 0c 0f 34 0b 15 58 02 b0"));
        JSONObject version = event("getModule").getJSONObject("value").getJSONObject("versionInfo");
        assertEquals(1.2, version.getDouble("mainChipHardware"), 1e-9);
        assertEquals(600, version.getInt("ratedPower"));

        call("deviceSelfTest", null);
        ble.assertWritten("a0 06 00 59 b0");
        // The length byte 0x11 = 17 counts the payload up to b0. e6 08 read little-endian is 2278,
        // matching the grid voltage 227.8.
        ble.reply(FFF1, hex("a1 06 11 e6 08 f4 01 03 01 19 2c 01 10 01 e8 03 fa 00 00 00 b0"));
        JSONObject selfTest = event("deviceSelfTest").getJSONObject("value");
        assertEquals(227.8, selfTest.getDouble("gridVoltage"), 0.01);
        assertEquals(1, selfTest.getInt("groupsCount"));
        JSONObject inverter = selfTest.getJSONArray("selfTestDataArray").getJSONObject(0);
        assertEquals(1, inverter.getInt("state"));
        assertTrue(inverter.getBoolean("isOutput"));
        assertEquals(30.0, inverter.getDouble("outputPower"), 0.01);

        call("getWifiStatus", null);
        // Checksum: a0+03+01+00 = a4, complement 5b.
        ble.assertWritten("a0 03 01 00 5b b0");
        ble.reply(FFF1, hex("a1 03 02 00 01 b0"));
        assertEquals(1, event("getWifiStatus").getInt("value"));

        call("disconnectWifi", null);
        ble.assertWritten("a0 03 02 03 02 55 b0");
        ble.reply(FFF1, hex("a1 03 02 03 00 b0"));
        // The answer to disconnectWifi comes out as getWifiConnectStatus, not as an event named
        // after the call.
        assertEquals(0, event("getWifiConnectStatus").getInt("value"));

        // Without a password the call still answers null but writes nothing, so the write count
        // must not change.
        int written = ble.writes.size();
        assertEquals(null, call("sendWifiInfo", arguments("wifiName", "home")));
        assertEquals(written, ble.writes.size());
        call("sendWifiInfo", arguments("wifiName", "home", "password", "secret"));
        // The payload is 01 followed by the ASCII bytes of "home". The sum of all bytes before the
        // checksum has low byte 52, whose complement is ad.
        ble.assertWritten("a0 03 05 01 68 6f 6d 65 ad b0");

        // Cleared so the connect event found next is the disconnect's 0, not the earlier 1.
        events.clear();
        assertEquals(null, call("disConnect", "VN0001"));
        assertEquals(0, event("connect").getInt("value"));
    }

    @Test
    public void ctWifiAndSlaveSerialNumbers() throws Exception {
        assertEquals(null, call("scanCtDevice", null));
        BluetoothDevice device = scanned("CT0001", "00:11:22:33:44:77", 0xfff0);
        assertEquals(null, call("stopScanCtDevice", null));
        ble.service(FFF0, FFF1, FFF2);
        assertEquals(null, call("connectCtDevice", "CT0001"));
        ble.accept(device);
        // The CT connection is confirmed by its two CCCD writes, since no connect event is
        // awaited.
        assertTrue(await(() -> ble.notifying.size() == 2));

        call("connectCtDeviceWifi", arguments("wifiName", "home", "password", "secret"));
        // Same framing as VN, with 08 as the second byte. The bytes before the checksum sum to
        // 0x257; low byte 57, complement a8.
        ble.assertWritten("a0 08 05 01 68 6f 6d 65 a8 b0");
        call("getCtWifiConnectStatus", null);
        ble.assertWritten("a0 08 01 00 56 b0");
        ble.reply(FFF1, hex("a1 08 02 00 01 b0"));
        // The CT status reply also comes out as getWifiStatus.
        assertEquals(1, event("getWifiStatus").getInt("value"));

        call("configCTSlaveSN", arguments("isWrite", false));
        // Reading sends payload 00. The write below sends 01, the count 02, then each number after
        // its length: 02 41 42 for AB and 01 43 for C.
        ble.assertWritten("a0 21 01 00 3d b0");
        call("configCTSlaveSN", arguments("isWrite", true, "slaveSNArray", Arrays.asList("AB", "C")));
        ble.assertWritten("a0 21 07 01 02 02 41 42 01 43 6b b0");
        ble.reply(FFF1, hex("a1 21 07 00 02 02 41 42 01 43 b0"));
        // The reply carries the same list after a leading 00, and the event value is that list as
        // a JSON array string.
        assertEquals("[\"AB\",\"C\"]", event("slaveSNArrayResult").getString("value"));
    }

    @Test
    public void hmReadsParametersAndDeviceInfo() throws Exception {
        connectHm();
        call("hmReadPara", null);
        // HM frames start 73, then the total length, 23, a byte that differs per call, the
        // payload, and the XOR of every earlier byte: 73^06^23^03^01 = 54.
        ble.assertWritten("73 06 23 03 01 54");
        // 0x38 = 56 matches the array size, and every byte after the first 14 stays zero. 2c 01
        // read little-endian is 300, matching pvPower1.
        byte[] status = new byte[56];
        System.arraycopy(hex("73 38 23 03 01 00 2c 01 00 00 e8 03 00 02"), 0, status, 0, 14);
        ble.reply(FF02, status);
        JSONObject para = event("hmReadPara").getJSONObject("value");
        assertEquals(2, para.getInt("chargingSetting"));
        assertEquals(300, para.getInt("pvPower1"));
        assertEquals(100.0, para.getDouble("soc"), 0.01);

        call("hmReadDeviceInfo", null);
        ble.assertWritten("73 06 23 04 01 53");
        // The text is 29 bytes. Adding four header bytes and one trailing zero gives 34 = 0x22,
        // the length byte.
        byte[] text = "type=HMA-1,id=0123,mac=aabbcc".getBytes();
        byte[] info = Arrays.copyOf(hex("73 22 23 04"), text.length + 5);
        System.arraycopy(text, 0, info, 4, text.length);
        ble.reply(FF02, info);
        // Only the id entry is checked, through the hmGetDeviceId event.
        assertEquals("0123", event("hmGetDeviceId").getString("value"));
    }

    @Test
    public void hmDischargePeriodIsReadAndWrittenBack() throws Exception {
        connectHm();
        call("hmReadDischargePeriod", null);
        // 73^06^23^13^00 = 45.
        ble.assertWritten("73 06 23 13 00 45");
        // 0x3a = 58, the array size.
        byte[] discharge = new byte[58];
        System.arraycopy(hex("73 3a 23 13 01 01 08 1e 11 00 2c 01"), 0, discharge, 0, 12);
        ble.reply(FF02, discharge);
        // The value is a JSON string; its periodArray is sent back unchanged below.
        JSONArray periods = new JSONObject(event("hmReadDischargePeriod").getString("value")).getJSONArray("periodArray");

        call("hmDischargePeriod", arguments("value", periods.toString()));
        // The write is 40 = 0x28 bytes. The reply's bytes 5 to 11 (01 08 1e 11 00 2c 01) follow
        // the header 73 28 23 12, then 28 zero bytes pad the frame, and 41 is the XOR of
        // everything before it.
        ble.assertWritten("73 28 23 12 01 08 1e 11 00 2c 01" + " 00".repeat(28) + " 41");
    }

    @Test
    public void hmWifiIsConfiguredAndReadBack() throws Exception {
        connectHm();
        call("connectHMWifi", arguments("wifiName", "home", "password", "secret"));
        // 20 = 0x14 bytes: the header, the ASCII name, five separator bytes, the ASCII password
        // and the XOR byte 76.
        ble.assertWritten("73 14 23 05 68 6f 6d 65 3c 2e 2c 2e 3e 73 65 63 72 65 74 76");
        call("getHMWifiConnectResult", null);
        ble.assertWritten("73 06 23 08 01 5f");
        // The reply carries the name in ASCII, and it comes out as the getWifiSsid event.
        ble.reply(FF02, hex("73 09 23 08 68 6f 6d 65 0b"));
        assertEquals("home", event("getWifiSsid").getString("value"));
    }

    @Test
    public void hmSettings() throws Exception {
        connectHm();
        call("setHMDischargeThreshold", arguments("threshold", 300));
        // 300 goes out little-endian as 2c 01, giving a 7-byte frame whose XOR byte is 76.
        ble.assertWritten("73 07 23 0c 2c 01 76");
        call("hmChargingSetting", arguments("value", 1));
        ble.assertWritten("73 06 23 0d 01 5a");
        // The server value 2 is the single payload byte; bleName does not appear in the frame.
        call("hmSetServer", arguments("bleName", "HM_B2500_01", "server", 2));
        ble.assertWritten("73 06 23 02 02 56");
        call("hmDischargeAuto", null);
        ble.assertWritten("73 06 23 11 00 47");
        call("hmSyncTimeOffset", null);
        // Only the length of 13 = 0x0d and the header are checked, since the test's inputs do not
        // fix the rest.
        byte[] time = ble.writes.get(ble.writes.size() - 1);
        assertEquals(13, time.length);
        assertArrayEquals(hex("73 0d 23 14"), Arrays.copyOf(time, 4));
    }

    @Test
    public void phoneBluetoothOffAndUnknownMethods() throws Exception {
        // A single broadcast of Bluetooth switching off; idling the main looper delivers it to the
        // registered receivers.
        ble.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast is expected to yield three identical phoneBleStatus events with value 0,
        // as many as the helpers initialized on attach.
        assertEquals(Arrays.asList("{\"value\":0,\"method\":\"phoneBleStatus\"}",
                "{\"value\":0,\"method\":\"phoneBleStatus\"}", "{\"value\":0,\"method\":\"phoneBleStatus\"}"), events);

        // An unknown name falls to the else branch and is answered with notImplemented.
        assertEquals("notImplemented", call("noSuchMethod", null));
    }
}
