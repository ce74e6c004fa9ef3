/*
 * Restarts the scan for the stored target serial only while the service reports no connection;
 * otherwise it does nothing.
 */
package cc.norvaria.sdk.ble.manger;

final class ReconnectRunnable implements Runnable {
    private BleService service;

    ReconnectRunnable(BleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (!service.isConnected) {
            service.startTargetScan(service.targetDeviceSn);
        }
    }
}
