/*
 * Starts a general LE scan on the service's shared adapter, with results delivered to
 * scanCallback.
 */
package cc.norvaria.sdk.ble.manger;

final class StartScanRunnable implements Runnable {
    private BleService service;

    StartScanRunnable(BleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.bluetoothAdapter.startLeScan(service.scanCallback);
    }
}
