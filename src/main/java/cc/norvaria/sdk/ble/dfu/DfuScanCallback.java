/*
 * Handles each BLE scan result and, when the advertiser is the update target, marks DFU as started
 * on the helper, stops the LE scan and hands the device to helper.startDfu. A device matches
 * either by the name "BodyDfu2" while DFU is not yet started, or by its 0xffff advertising entry
 * read as text equalling helper.deviceId together with a DFU service UUID in the record.
 */
package cc.norvaria.sdk.ble.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cc.norvaria.sdk.ble.utils.BleUtils;

final class DfuScanCallback implements BluetoothAdapter.LeScanCallback {
    private DfuHelperS02 helper;

    DfuScanCallback(DfuHelperS02 helper) {
        this.helper = helper;
    }

    /**
     * 扫描设备
     * 扫描到匹配的设备，则停止搜索并启动DFU
     */
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A missing name becomes "" so the equals check cannot throw.
        String name = device.getName() == null ? "" : device.getName().trim();
        if (name.equals("BodyDfu2") && !helper.dfuStarted) {
            helper.setDfuStarted(true);
            // stopLeScan must get the same callback instance the scan was started with.
            helper.bluetoothAdapter.stopLeScan(helper.scanCallback);
            helper.startDfu(device);
        }

        // 厂商自定义数据(0xffff)与目标设备匹配且广播中含DFU服务
        byte[] deviceSn = BleUtils.parseFromBytes(scanRecord).get(0xffff);

        // A missing or empty entry skips the ID check.
        if (deviceSn != null && deviceSn.length > 0) {
            if (BleUtils.byteToChar(deviceSn).equals(helper.deviceId) && BleUtils.isFilterDFUUUID(scanRecord)) {
                helper.setDfuStarted(true);
                helper.bluetoothAdapter.stopLeScan(helper.scanCallback);
                helper.startDfu(device);
            }
        }

    }
}
