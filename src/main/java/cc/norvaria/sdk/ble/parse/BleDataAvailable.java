package cc.norvaria.sdk.ble.parse;

import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;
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

    /**
     * Parses one notification and forwards only heart-rate and breathing-rate entries. Timestamp
     * and state frames give null and stop here, and other codes are ignored.
     */
    public void onDataAvailable(byte[] bytes) {
        HashMap map = BodyDataParser.parseData1(bytes);
        if (map == null) {
            return;
        }
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int key = (int) entry.getKey();
            switch (key) {
                case BodyDataParser.CODE_HEART_RATE: {
                    BodyDataMeta meta = (BodyDataMeta) entry.getValue();
                    // Callbacks are posted, not called directly, so they run later on the
                    // handler's looper thread, after this method returns.
                    handler.post(new ExecCallback3Task(this, meta));
                    break;
                }
                case BodyDataParser.CODE_BREATHING_RATE: {
                    BodyDataMeta meta = (BodyDataMeta) entry.getValue();
                    handler.post(new ExecCallback4Task(this, meta));
                    break;
                }
                default:
                    break;
            }
        }

    }

}
