/*
 * Initializes the BLE connection manager singleton at application start and stores the default
 * display's width and height in static fields, which FreeTrainActivity reads as its panel slide
 * distance.
 */
package cc.wearable.heartrate;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import cc.norvaria.sdk.ble.manger.BleConnectionManger;

public class App extends Application {
    public static int PHONE_WIDTH;
    public static int PHONE_HEIGHT;

    @Override
    public void onCreate() {
        super.onCreate();
        BleConnectionManger.getInstance().init(this);

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        PHONE_WIDTH = wm.getDefaultDisplay().getWidth();
        PHONE_HEIGHT = wm.getDefaultDisplay().getHeight();
    }
}
