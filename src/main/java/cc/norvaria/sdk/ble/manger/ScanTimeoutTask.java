/*
 * Timer task that hands a scan timeout to BleService.onScanTimeout on the Timer's own thread.
 */
package cc.norvaria.sdk.ble.manger;

import java.util.TimerTask;

final class ScanTimeoutTask extends TimerTask {
    private BleService service;

    ScanTimeoutTask(BleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.onScanTimeout();
    }
}
