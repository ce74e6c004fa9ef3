package cc.norvaria.stubs;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import cc.norvaria.heartrate.App;
import cc.norvaria.sdk.ble.manger.BleService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's part at start-up: Robolectric's bindService creates no service, so
 * this creates BleService as the system would and hands its binder to the bind that App makes.
 * Everything else is App's own onCreate.
 */
public class PhoneApp extends App {
    public static BleService service;

    @Override
    public void onCreate() {
        Intent intent = new Intent(this, BleService.class);
        service = Robolectric.setupService(BleService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BleService.class), service.onBind(intent));
        super.onCreate();
    }
}
