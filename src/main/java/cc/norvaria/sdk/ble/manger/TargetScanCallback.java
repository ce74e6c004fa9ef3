/*
 * Watches scan results for the one device whose advertised serial, cut to 10 characters, equals
 * BleService.targetDeviceSn, and hands it to onTargetFound as a MyBleDevice. Unlike the general
 * scan callback, it accepts any first character and keeps no address list, so every matching
 * advertisement causes a call.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cc.norvaria.sdk.ble.utils.BleUtils;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

final class TargetScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleService service;

    TargetScanCallback(BleService service) {
        this.service = service;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi,
                               byte[] scanRecord) {
        // While targetScanPaused is set, results are ignored, but the scan itself keeps running.
        if (service.targetScanPaused || device == null || device.getName() == null)
            return;

        // With no target serial there is nothing to match, so the scan stops itself.
        if (service.targetDeviceSn == null || service.targetDeviceSn.length() <= 0)
            service.bluetoothAdapter.stopLeScan(service.targetScanCallback);
        else {
            // serial number taken from the advertisement record
            byte[] deviceSn = BleUtils.parseFromBytes(scanRecord).get(65535);
            if (deviceSn != null && deviceSn.length > 0) {
                String deviceId = BleUtils.byteToChar(deviceSn);
                // A target that is not exactly 10 characters long can never match, because
                // deviceId is always cut to 10.
                if (deviceId.length() >= 10) {
                    deviceId = (deviceId.length() == 10) ? deviceId
                            : deviceId.substring(0, 10);
                    if (deviceId.equals(service.targetDeviceSn)) {
                        MyBleDevice found = new MyBleDevice();
                        found.setMacAddress(device.getAddress());
                        found.setDeviceSn(deviceId);
                        found.setRssi(rssi);
                        found.setDeviceName(device.getName());
                        found.setBluetoothDevice(device);
                        found.setDfuStatus(BleUtils
                                .isFilterDFUUUID(scanRecord));
                        service.onTargetFound(found);
                    }
                }

            }
        }
    }
}
