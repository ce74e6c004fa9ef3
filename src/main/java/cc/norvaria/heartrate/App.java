/*
 * Process-wide setup: initialises the BLE connection manager singleton with the application once,
 * then caches the default display's width and height in pixels in static fields that
 * FreeTrainActivity uses for its slide animations.
 */
package cc.norvaria.heartrate;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import cc.norvaria.sdk.ble.manger.BleConnectionManger;

public class App extends Application {

    /**
     * Written only in onCreate, so any read before it runs sees 0.
     */
    public static int PHONE_WIDTH;                     //屏幕宽度
    public static int PHONE_HEIGHT;                    //屏幕长度

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化AIR620连接管理器
        BleConnectionManger.getInstance().init(this);
        WindowManager wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        PHONE_WIDTH = wm.getDefaultDisplay().getWidth();
        PHONE_HEIGHT = wm.getDefaultDisplay().getHeight();
    }

}
