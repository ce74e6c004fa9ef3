package cc.norvaria.sdk.ble.parse;

import cc.norvaria.sdk.ble.manger.BleConnectionManger;

/**
 * @ClassName: ExecCallback4Task
 */
final class ExecCallback4Task implements Runnable {
    private BodyDataMeta meta;

    ExecCallback4Task(BleDataAvailable host, BodyDataMeta meta) {
        this.meta = meta;
    }

    @Override
    public final void run() {
  // Like callback 3, but id 4 for the breathing-rate entry.
  BleConnectionManger.getInstance().execCallBack(4, this.meta.data[0] & 255);
    }
}
