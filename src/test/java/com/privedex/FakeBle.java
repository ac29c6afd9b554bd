package com.privedex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.privedex.bluetoothprimitivelib.BaseBluetoothHelp;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Robolectric plays the phone's Bluetooth; this plays the device: it advertises, offers one GATT
 * service, records what the phone writes and hands replies to the gatt callback.
 */
public class FakeBle {
    public final Context context = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    /** Every value written to a characteristic, in order. */
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    /** The characteristics whose CCCD was written with ENABLE_NOTIFICATION_VALUE, in order. */
    public final List<UUID> notifying = new CopyOnWriteArrayList<>();
    public BluetoothGatt gatt;
    public BluetoothGattService service;
    public int mtu;

    public FakeBle() {
        // Grants up front the Bluetooth and location permissions that scanning and connecting can
        // require.
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled because a disabled adapter hands out no LE scanner.
        shadowOf(adapter).setEnabled(true);
    }

    /** Clears the static singleton fields named "instance" of the given helpers. */
    public static void reset(Class<?>... helpers) throws Exception {
        for (Class<?> helper : helpers) {
            // Throws NoSuchFieldException for a helper without a field named instance. The field
            // must be static, since it is set on null.
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement of the device that lists the 16-bit service uuids given, such as 0xfff0. */
    public static ScanResult advert(BluetoothDevice device, int... services) {
        // One advertising structure: a length byte, type 0x03 (complete list of 16-bit service
        // UUIDs), then each UUID low byte first, so 0xfff0 gives f0 ff. With no services, the
        // record is just 01 03.
        byte[] record = new byte[2 + services.length * 2];
        record[0] = (byte) (1 + services.length * 2);
        record[1] = 0x03;
        for (int i = 0; i < services.length; i++) {
            record[2 + i * 2] = (byte) services[i];
            record[3 + i * 2] = (byte) (services[i] >> 8);
        }
        // RSSI -50 and timestamp 0. Only the device and the record matter here.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    public ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Hands the advertisement to every scan callback that is running. */
    public void scan(ScanResult result) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Every running callback gets the result, so a second scan started by a helper sees it
            // too.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The device's service: each characteristic can be written, notifies and has its CCCD. */
    public BluetoothGattService service(UUID uuid, UUID... characteristics) {
        service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * Answers the connectGatt that the helper made to this device: offers the service, records the
     * helper's writes and reports the link as connected.
     */
    public void accept(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest gatt, so after a reconnect the latest connectGatt is the one answered.
        gatt = gatts.get(gatts.size() - 1);
        // With no service set, discovery finds nothing.
        if (service != null) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        // The helper's callback is wrapped, not replaced. Each call is recorded, then passed on.
        BluetoothGattCallback helper = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                helper.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                helper.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                FakeBle.this.mtu = mtu;
                helper.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned so a later change to the characteristic's array does not alter the
                // record.
                writes.add(c.getValue().clone());
                helper.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Only enabling writes count. Disabling notifications is passed on but not
                // recorded.
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(d.getCharacteristic().getUuid());
                }
                helper.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                helper.onCharacteristicChanged(g, c);
            }
        });
        // Sent last, so the wrapper is already in place for the connection callback and everything
        // after it.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The helper connects to a device of that name that offers the service. */
    public BluetoothDevice connect(BaseBluetoothHelp help, String name, UUID uuid, UUID... characteristics) {
        // The address is fixed, so two connect calls reach the same device.
        BluetoothDevice device = device(name, "00:11:22:33:44:55");
        service(uuid, characteristics);
        help.connect(device);
        accept(device);
        return device;
    }

    /** The device drops the link unasked, and the helper has closed the gatt. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        // Dropping also checks that the helper closed the gatt in answer.
        Assert.assertTrue(shadowOf(gatt).isClosed());
    }

    /** The device notifies on the characteristic with these bytes. */
    public void reply(UUID characteristic, byte... value) {
        // Needs service() and accept() first, because service and gatt are null before then.
        BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
        c.setValue(value);
        // Goes through the callback installed by accept, so the notification reaches the helper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** The last value written to a characteristic is this frame, given in hex. */
    public void assertWritten(String frame) {
        // Only the last write is checked. With no writes yet, get(-1) throws.
        Assert.assertArrayEquals(hex(frame), writes.get(writes.size() - 1));
    }

    /** Runs the main looper and waits, up to ten seconds, until the condition holds. */
    public static boolean await(BooleanSupplier condition) {
        // Ten seconds of wall time. Each round moves the main looper 50 ms of its own time
        // forward, then sleeps 20 ms so other threads can run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** "a0 05 08" gives those bytes. */
    public static byte[] hex(String hex) {
        String digits = hex.replace(" ", "");
        // "a0 05 08" gives three bytes. With an odd number of digits, the last digit is dropped.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** A listener of the given type that records each call as its name followed by its arguments. */
    public static <T> T recorder(Class<T> type, List<List<Object>> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // The Object methods are answered here and not recorded: equals by identity,
                // hashCode 0, toString the simple type name.
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) 0 : type.getSimpleName();
            }
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            if (args != null) {
                call.addAll(Arrays.asList(args));
            }
            calls.add(call);
            // Returns null for every call. A listener method that returns a primitive would throw
            // NullPointerException when the null is unboxed.
            return null;
        }));
    }

    /** The arguments of the last recorded call of that name, or null if none was made. */
    public static List<Object> last(List<List<Object>> calls, String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).get(0).equals(name)) {
                // A view of the recorded call without its name, not a copy.
                return calls.get(i).subList(1, calls.get(i).size());
            }
        }
        return null;
    }
}
