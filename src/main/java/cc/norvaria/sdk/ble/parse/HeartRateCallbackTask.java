/*
 * Runnable posted by BleDataAvailable that reads the first byte of a heart-rate entry as unsigned
 * 0 to 255 and passes it to BleConnectionManger.execCallBack with key 3.
 */
package cc.norvaria.sdk.ble.parse;

import cc.norvaria.sdk.ble.manger.BleConnectionManger;

/**
 * Hands a heart-rate entry to the data listeners.
 */
final class HeartRateCallbackTask implements Runnable {
    private BodyDataMeta meta;

    HeartRateCallbackTask(BodyDataMeta meta) {
        this.meta = meta;
    }

    @Override
    public final void run() {
        BleConnectionManger.getInstance().execCallBack(3, this.meta.data[0] & 255);
    }
}
