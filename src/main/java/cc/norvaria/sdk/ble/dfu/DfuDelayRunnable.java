package cc.norvaria.sdk.ble.dfu;

import android.os.SystemClock;

final class DfuDelayRunnable implements Runnable {
    private DfuHelperS02 helper;

    DfuDelayRunnable(DfuHelperS02 helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // SystemClock.sleep blocks the running thread for 2000 ms before the scan, so run this off
        // the main thread.
        SystemClock.sleep(2000);
        helper.startDfuScan();
    }
}
