package cc.norvaria.sdk.ble.ota;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU service that sends the firmware to a core in DFU mode; the transfer is the Nordic
 * library's.
 */
public class OTAService extends DfuBaseService {

    /**
     * The app's launcher screen, which the update notification opens.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            return null;
        }
    }
}
