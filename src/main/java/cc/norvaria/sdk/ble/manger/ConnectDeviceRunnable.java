/*
 * Creates a fresh CoreConnectManger for the chosen MyBleDevice and DeviceInfo, wired to the
 * service's coreConnectListener. It publishes the manager in service.coreConnectManger and then
 * starts its connect.
 */
package cc.norvaria.sdk.ble.manger;

import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

final class ConnectDeviceRunnable implements Runnable {
    private MyBleDevice device;
    private DeviceInfo info;
    private BleService service;

    ConnectDeviceRunnable(BleService service, MyBleDevice device,
                          DeviceInfo info) {
        this.service = service;
        this.device = device;
        this.info = info;
    }

    @Override
    public final void run() {
        // The field is replaced before connect runs, and any previous manager reference is simply
        // dropped.
        service.coreConnectManger = new CoreConnectManger(service,
                device.getBluetoothDevice(), info, service.coreConnectListener);
        service.coreConnectManger.connect();
    }
}
