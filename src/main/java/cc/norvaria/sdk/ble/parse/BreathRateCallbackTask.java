/*
 * Runnable posted by BleDataAvailable that reads the first byte of a breathing-rate entry as
 * unsigned 0 to 255 and passes it to BleConnectionManger.execCallBack with key 4.
 */
package cc.norvaria.sdk.ble.parse;

import cc.norvaria.sdk.ble.manger.BleConnectionManger;

/**
 * Hands a breathing-rate entry to the data listeners.
 */
final class BreathRateCallbackTask implements Runnable {
    private BodyDataMeta meta;

    BreathRateCallbackTask(BodyDataMeta meta) {
        this.meta = meta;
    }

    @Override
    public final void run() {
        BleConnectionManger.getInstance().execCallBack(4, this.meta.data[0] & 255);
    }
}
