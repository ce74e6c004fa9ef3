package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cc.norvaria.sdk.ble.dfu.DfuHelperS02;
import cc.norvaria.sdk.ble.utils.DeviceInfo;

/**
 * A core's GATT protocol, as CoreConnectManger drives it.
 */
public abstract class GattNorvaRia {
    /** Core mode value that setCoreMuscle writes with the core-mode command. */
    static final byte CORE_MODE_MUSCLE = 2;

    public abstract void connect(BluetoothDevice device);

    public abstract void disconnect();

    public abstract void closeThread();

    public abstract void updateDevice(BluetoothDevice device, DeviceInfo deviceInfo);

    public abstract void deviceReName(String name);

    public abstract void fetchCoreMode();

    public abstract void fetchPowerLevel();

    public abstract void getMuscleDetails();

    public abstract void startOta();

    public abstract void switchDataChannel(boolean isOpen);

    public abstract void switchEcgChannel(boolean isOpen);

    public abstract void switchMeasureChannel(boolean isOpen);

    public abstract void testReadCmd(short cmd);

    public abstract void testWriteCmd(short cmd, byte[] data);

    abstract Context getContext();

    abstract DeviceInfo getDeviceInfo();

    /**
     * Sends the core into DFU mode, then updates it with the firmware package at zipPath once it
     * advertises in that mode.
     */
    public void startDfu(String zipPath) {
        startOta();
        new DfuHelperS02(getContext(), getDeviceInfo().sn, zipPath).start();
    }

    /**
     * Switches the core to its muscle mode (core-mode command 60).
     */
    public void setCoreMuscle() {
        testWriteCmd((short) 60, new byte[]{CORE_MODE_MUSCLE});
    }
}
