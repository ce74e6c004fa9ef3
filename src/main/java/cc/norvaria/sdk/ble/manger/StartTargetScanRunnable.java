/*
 * Starts an LE scan on the service's adapter whose results go to targetScanCallback rather than
 * the general callback.
 */
package cc.norvaria.sdk.ble.manger;

final class StartTargetScanRunnable implements Runnable {
    private BleService service;

    StartTargetScanRunnable(BleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.bluetoothAdapter.startLeScan(service.targetScanCallback);
    }
}
