/*
 * Checks MainActivity as the app first opens: one service binding, the not-connected labels with
 * the train button hidden, and the connect button first switching Bluetooth on and only on a
 * second tap opening the bind screen. It also checks the toast shown when a permission request
 * comes back with no results.
 */
package cc.norvaria.heartrate;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cc.norvaria.stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void appBindsServiceAndMainOpensNotConnected() {
        MainActivity main = phone.start();
        assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
        Button connect = main.findViewById(R.id.bt_connect);
        assertEquals("0", connect.getTag());
        assertEquals("デバイスを検索", connect.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.bt_train).getVisibility());
        assertEquals("デバイスに接続してトレーニングを開始しよう", ((TextView) main.findViewById(R.id.textTop)).getText().toString());
    }

    @Test
    public void connectTapTurnsBluetoothOnThenOpensBindScreen() {
        phone.start();
        // Bluetooth goes off after start, so the first tap has to turn it on and stays on
        // MainActivity.
        shadowOf(phone.adapter).setEnabled(false);
        phone.tap("bt_connect");
        assertTrue(phone.adapter.isEnabled());
        assertTrue(phone.top() instanceof MainActivity);
        phone.tap("bt_connect");
        // With Bluetooth on, settle has pushed the bind screen onto the stack, and it is not
        // finishing.
        assertTrue(phone.top() instanceof BindDeviceActivity);
        assertFalse(phone.top().isFinishing());
        // an interrupted permission request answers with no results: refused
        Robolectric.buildActivity(cc.wearable.heartrate.MainActivity.class).setup().get()
                .onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertEquals("パーミッション追加できませんでした", ShadowToast.getTextOfLatestToast());
    }
}
