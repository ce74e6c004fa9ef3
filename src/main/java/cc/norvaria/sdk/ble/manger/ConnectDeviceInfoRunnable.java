/*
 * Opens a connection on a worker thread. It builds a CoreConnectManger from the device's
 * BluetoothDevice, the given info and the service's coreConnectListener, stores it on the service
 * and calls connect.
 */
package cc.norvaria.sdk.ble.manger;

import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

final class ConnectDeviceInfoRunnable implements Runnable {
    private MyBleDevice device;
    private DeviceInfo info;
    private BleService service;

    ConnectDeviceInfoRunnable(BleService service, MyBleDevice device,
                              DeviceInfo info) {
        this.service = service;
        this.device = device;
        this.info = info;
    }

    @Override
    public final void run() {
        // Assignment overwrites any manager already held in this field; the earlier one is not
        // closed here.
        service.coreConnectManger = new CoreConnectManger(service,
                device.getBluetoothDevice(), info, service.coreConnectListener);
        service.coreConnectManger.connect();
    }

}
