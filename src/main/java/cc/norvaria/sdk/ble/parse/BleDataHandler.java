package cc.norvaria.sdk.ble.parse;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the data callbacks of BleDataAvailable on the main thread, where the screens read them.
 */
final class BleDataHandler extends Handler {

    BleDataHandler(BleDataAvailable host) {
        super(Looper.getMainLooper());
    }
}
