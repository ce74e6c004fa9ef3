/*
 * Receives raw BLE packets and parses them with BodyDataParser.parseData1. For heart-rate and
 * breathing-rate entries it posts a callback task to the handler, so listener calls run on the
 * handler's thread rather than the caller's. A single eagerly created instance is shared through
 * getInstance.
 */
package cc.norvaria.sdk.ble.parse;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: BleDataAvailable
 */
public class BleDataAvailable {
    private static BleDataAvailable instance = new BleDataAvailable();

    public final String TAG = "BleDataAvailable";

    public Handler handler = new BleDataHandler(this);


    public BleDataAvailable() {

    }

    public static synchronized BleDataAvailable getInstance() {
        return instance;
    }

    public void onDataAvailable(byte[] bytes) {
        HashMap<Integer, BodyDataMeta> map = BodyDataParser.parseData1(bytes);
        // Null means the packet was a timestamp or state frame, which carries no measurements to
        // dispatch.
        if (map == null) {
            return;
        }
        for (Map.Entry<Integer, BodyDataMeta> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case BodyDataParser.CODE_HEART_RATE: {
                    handler.post(new HeartRateCallbackTask(entry.getValue()));
                    break;
                }
                case BodyDataParser.CODE_BREATHING_RATE: {
                    handler.post(new BreathRateCallbackTask(entry.getValue()));
                    break;
                }
                default:
                    break;
            }
        }

    }

}
