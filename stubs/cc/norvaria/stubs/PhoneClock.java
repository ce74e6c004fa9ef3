package cc.norvaria.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone's clock, part of the phone that Robolectric plays: SystemClock.sleep
 * sleeps the calling thread for real, as on a phone. Robolectric's own clock only moves its
 * time on, which makes the SDK's polling threads (WriteRetryThread, DfuDelayRunnable) race the
 * screens' delayed tasks forward.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
