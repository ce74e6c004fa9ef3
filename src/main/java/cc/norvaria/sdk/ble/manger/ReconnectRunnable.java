package cc.norvaria.sdk.ble.manger;

final class ReconnectRunnable implements Runnable {
    private BleService service;

    ReconnectRunnable(BleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Does nothing if a connection succeeded before this ran.
        if (!service.isConnected) {
            BleService.access$1500(service, service.targetDeviceSn);
        }
    }
}
