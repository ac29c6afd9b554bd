/*
 * Wraps the Android Bluetooth adapter and device APIs: it reads or changes whether the adapter is
 * on, checks a device's connection and address, and starts or removes bonding through reflection
 * on BluetoothDevice. The adapter methods fetch the adapter from the context on every call and
 * hold no state.
 */
package com.privedex.bluetoothprimitivelib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothUtil {

    /**
     * The three outcomes of getBluetoothStatus.
     */
    public enum BluetoothEnableState {
        ENABLED,
        DISABLED,
        NO_SUPPORT
    }

    public static BluetoothEnableState getBluetoothStatus(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, so it is checked before isEnabled is
        // called.
        if (bluetoothAdapter == null) {
            return BluetoothEnableState.NO_SUPPORT;
        }
        return bluetoothAdapter.isEnabled() ? BluetoothEnableState.ENABLED : BluetoothEnableState.DISABLED;
    }


    public static boolean enable(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Unlike getBluetoothStatus, enable and disable do not check for a null adapter, so
        // support must be known before calling them.
        return bluetoothAdapter.enable();
    }

    public static boolean disable(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.disable();
    }


    public static boolean deviceIsConected(BluetoothDevice device) {
        Boolean connected = false;
        try {
            // isConnected is looked up with getDeclaredMethod and opened with setAccessible; any
            // failure, including a null device, is printed and leaves the result false.
            Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
            isConnectedMethod.setAccessible(true);
            connected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    public static boolean checkBluetoothDeviceIsEnabled(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        // True only for a non-null device with a non-null name and an address that passes
        // checkBluetoothAddress, so a device that reports no name fails.
        return device.getName() != null && device.getAddress() != null && BluetoothAdapter.checkBluetoothAddress(device.getAddress());
    }

    public static void pair(BluetoothDevice device) {
        try {
            // Reflection failures are printed and swallowed, so callers learn nothing of success
            // or failure from this method.
            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
            LogUtil.e("Start connecting.");
            createBondMethod.invoke(device);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    public static void cancelPair(BluetoothDevice device) {
        try {
            // Follows the same pattern as pair, but calls removeBond.
            Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            LogUtil.e("Cancel connection.");
            removeBondMethod.invoke(device);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
