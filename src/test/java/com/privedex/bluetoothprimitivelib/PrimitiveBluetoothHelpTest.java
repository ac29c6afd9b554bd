/*
 * Exercises PrimitiveBluetoothHelp: adapter on/off broadcasts, the four scan calls, connecting and
 * closing GATT links, and the static BluetoothUtil helpers. Broadcasts go through the Robolectric
 * context and reach the listener only after the main looper is idled, while scan results and link
 * events are injected through FakeBle. Each test resets the help class and builds a new FakeBle,
 * then fetches the instance and attaches recorders for state and scan callbacks.
 */
package com.privedex.bluetoothprimitivelib;

import static com.privedex.FakeBle.advert;
import static com.privedex.FakeBle.last;
import static com.privedex.FakeBle.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.privedex.FakeBle;
import com.privedex.bluetoothprimitivelib.utils.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrimitiveBluetoothHelpTest {
    private final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    private FakeBle ble;
    private PrimitiveBluetoothHelp help;

    @Before
    public void setUp() throws Exception {
        FakeBle.reset(PrimitiveBluetoothHelp.class);
        ble = new FakeBle();
        help = PrimitiveBluetoothHelp.getInstance(ble.context);
        help.setBluetoothStateListener(recorder(BluetoothStateListener.class, calls));
        help.setBluetoothScanListener(recorder(BluetoothScanListener.class, calls));
    }

    private void broadcast(Intent intent) {
        ble.context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receiver that initialize
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adapterStateReachesTheListenerWhileRegistered() {
        help.initialize();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(Arrays.asList(BluetoothAdapter.STATE_ON), last(calls, "BluetoothStateChange"));
        // An intent without EXTRA_STATE is reported as STATE_OFF.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(Arrays.asList(BluetoothAdapter.STATE_OFF), last(calls, "BluetoothStateChange"));

        // A second unRegister must not throw, and afterwards broadcasts reach no listener.
        help.unRegister();
        help.unRegister();
        calls.clear();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(Arrays.asList(), calls);
    }

    @Test
    public void scansReportOnlyTheirMatch() {
        ScanResult named = advert(ble.device("DEV1", "00:11:22:33:44:01"), 0xfff0);
        ScanResult other = advert(ble.device("DEV2", "00:11:22:33:44:02"));
        help.startScan();
        ble.scan(named);
        // A device with the service but no name is not reported by the plain scan.
        ble.scan(advert(ble.device(null, "00:11:22:33:44:03"), 0xfff0));
        assertEquals(Arrays.asList(Arrays.asList("onScanDevice", named)), calls);

        // Each startScanBy call replaces the previous filter, so exactly one of the two results
        // gets through.
        help.startScanByName("DEV2");
        assertEquals(Arrays.asList("onScanDevice", other), scanBoth(named, other));
        help.startScanByUuid("0000fff0-0000-1000-8000-00805f9b34fb");
        assertEquals(Arrays.asList("onScanDevice", named), scanBoth(named, other));
        calls.clear();
        // A result without a scan record cannot match the UUID filter and is dropped.
        ble.scan(new ScanResult(named.getDevice(), null, -50, 0));
        assertEquals(Arrays.asList(), calls);
        help.startScanByAddress("00:11:22:33:44:02");
        assertEquals(Arrays.asList("onScanDevice", other), scanBoth(named, other));

        help.stopScan();
        // stopScan removes the scan callback from the shadow scanner.
        assertTrue(ble.scanner().getScanCallbacks().isEmpty());
        // With the adapter off, startScan registers no callback, even after the adapter is
        // switched back on.
        shadowOf(ble.adapter).setEnabled(false);
        help.startScan();
        shadowOf(ble.adapter).setEnabled(true);
        assertTrue(ble.scanner().getScanCallbacks().isEmpty());
    }

    /** Scans both results and returns the only call that they made. */
    private List<Object> scanBoth(ScanResult first, ScanResult second) {
        // Clears the record so the single call counted is the one these two results caused.
        calls.clear();
        ble.scan(first);
        ble.scan(second);
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void connectReportsTheLinkAndUnpairClosesIt() {
        BluetoothDevice device = ble.device("DEV1", "00:11:22:33:44:55");
        help.connect(device);
        ble.accept(device);
        // A successful connection reports results(true), state 2 (STATE_CONNECTED) and a device
        // type of 10.
        assertEquals(Arrays.asList(true), last(calls, "results"));
        assertEquals(Arrays.asList(ble.gatt, 2), last(calls, "BluetoothConnectStateChange"));
        assertEquals(Arrays.asList(10), last(calls, "BluetoothDeviceType"));
        // getConnectState asks the BluetoothManager, so it stays disconnected until the shadow
        // manager lists the device as connected.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, help.getConnectState(device, BluetoothProfile.GATT));
        shadowOf((BluetoothManager) ble.context.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        assertEquals(BluetoothProfile.STATE_CONNECTED, help.getConnectState(device, BluetoothProfile.GATT));

        help.unpair();
        // unpair closes the GATT, reports state 0 and clears the stored device.
        assertTrue(shadowOf(ble.gatt).isClosed());
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));
        assertNull(help.device);

        help.connect(device);
        ble.accept(device);
        // Status 133 with STATE_DISCONNECTED is a failed connect: results(false), the GATT closed
        // and state 0 reported.
        shadowOf(ble.gatt).getGattCallback().onConnectionStateChange(ble.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(false), last(calls, "results"));
        assertTrue(shadowOf(ble.gatt).isClosed());
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));
    }

    @Test
    public void linksThatEndUnaskedOrAreReplacedAreClosed() {
        BluetoothDevice device = ble.device("DEV1", "00:11:22:33:44:55");
        help.connect(device);
        ble.accept(device);
        // A drop the app did not request still reports state 0.
        ble.drop();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));

        help.connect(device);
        ble.accept(device);
        BluetoothGatt first = ble.gatt;
        // Connecting to another address closes the GATT of the earlier link.
        help.connectByMac("00:11:22:33:44:66");
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void bluetoothUtil() throws Exception {
        assertEquals(BluetoothUtil.BluetoothEnableState.ENABLED, BluetoothUtil.getBluetoothStatus(ble.context));
        assertTrue(BluetoothUtil.disable(ble.context));
        assertEquals(BluetoothUtil.BluetoothEnableState.DISABLED, BluetoothUtil.getBluetoothStatus(ble.context));
        assertTrue(BluetoothUtil.enable(ble.context));
        assertTrue(ble.adapter.isEnabled());

        BluetoothDevice device = ble.device("DEV1", "00:11:22:33:44:55");
        assertFalse(BluetoothUtil.checkBluetoothDeviceIsEnabled(null));
        assertTrue(BluetoothUtil.checkBluetoothDeviceIsEnabled(device));
        BluetoothDevice invalid = ble.device("DEV2", "00:11:22:33:44:66");
        // The address is overwritten by reflection with a malformed value, so the check must
        // reject the device.
        Field address = BluetoothDevice.class.getDeclaredField("mAddress");
        address.setAccessible(true);
        address.set(invalid, "00-11");
        assertFalse(BluetoothUtil.checkBluetoothDeviceIsEnabled(invalid));

        // The shadow is told bonding succeeds, so pair reaches BOND_BONDED and cancelPair returns
        // the device to BOND_NONE.
        shadowOf(device).setCreatedBond(true);
        BluetoothUtil.pair(device);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        BluetoothUtil.cancelPair(device);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }
}
