/*
 * Collects devices seen in a general BLE scan into BleService.scannedDevices, one entry per MAC
 * address. It keeps only advertisements whose serial starts with "2" and has at least 10
 * characters. The serial is read from the parsed scan record, cut to 10 characters and stored with
 * the address, RSSI, name, device handle and DFU flag.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import cc.norvaria.sdk.ble.utils.BleUtils;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

final class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleService service;

    DeviceScanCallback(BleService service) {
        this.service = service;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi,
                               byte[] scanRecord) {
        // Unnamed devices and addresses already in scannedAddresses are skipped, so repeat
        // advertisements from one device add nothing.
        if (device == null || device.getName() == null ||
                service.scannedAddresses.size() > 0 && service.scannedAddresses.contains(device.getAddress()))
            return;
        // serial number taken from the advertisement record
        byte[] deviceSn = BleUtils.parseFromBytes(scanRecord).get(65535);
        if (deviceSn != null && deviceSn.length > 0) {
            String deviceId = BleUtils.byteToChar(deviceSn);
            Log.d("deviceSn : ", deviceId);
            if (deviceId.startsWith("2") && deviceId.length() >= 10) {
                // For example, "2012345678AB" is stored as "2012345678".
                deviceId = (deviceId.length() == 10) ? deviceId
                        : deviceId.substring(0, 10);
                MyBleDevice found = new MyBleDevice();
                found.setMacAddress(device.getAddress());
                found.setDeviceSn(deviceId);
                found.setRssi(rssi);
                found.setDeviceName(device.getName());
                found.setBluetoothDevice(device);
                found.setDfuStatus(BleUtils.isFilterDFUUUID(scanRecord));
                service.scannedDevices.add(found);
                // The address is recorded only after the device is added, so the next
                // advertisement from it is filtered out above.
                service.scannedAddresses.add(device.getAddress());
            }
        }
    }
}
