/*
 * Drives the app through its screens as a user would, using Phone to tap views by id name, pick
 * search rows and let time pass in 100 ms steps while each added StandInCore advertises. Each test
 * then checks what the top activity shows and what the core saw. Each test gets its own Phone, and
 * close tears it down afterwards. The static bind is also used by the SDK tests, which need a core
 * that is already bound and through its handshake.
 */
package cc.norvaria.heartrate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.norvaria.sdk.ble.utils.MyBleDevice;
import cc.norvaria.stubs.Phone;
import cc.norvaria.stubs.StandInCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's flows through its screens (search, bind, disconnect, train, reconnect), end to end
 * against the stand-in core.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowsTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        // Finishes the screens above MainActivity, stops BleService and switches the cores off, so
        // no listener or link from this test is left for the next.
        phone.close();
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    private String row(int position) {
        ListView list = (ListView) phone.view("search_result_list");
        // Each adapter item is a MyBleDevice, so a row is identified by its serial rather than its
        // shown text.
        return ((MyBleDevice) list.getAdapter().getItem(position)).getDeviceSn();
    }

    private StandInCore bind() {
        return bind(phone);
    }

    /**
     * Starts the app with one core (heart 128, breath 16) and binds it as the user does.
     */
    public static StandInCore bind(Phone phone) {
        // The serial starts with 2 and has ten characters, the form the search keeps (see
        // RoutingTest); the last two numbers are the heart and breath rates the core reports.
        StandInCore core = phone.addCore("2000000001", "CoreA", -48, 128, 16);
        phone.start();
        phone.tap("bt_connect");
        phone.waitSeconds(2.5);
        phone.pick(0);
        phone.tap("tv_bond");
        // The 1.5 s covers connecting and the handshake, after which the bind screen has closed
        // and MainActivity is on top again.
        phone.waitSeconds(1.5);
        return core;
    }

    @Test
    public void searchListsCoresBySignalAndMergesRescans() {
        // Only serials starting with 2 are listed, so Other is left out, and rows go strongest
        // signal first: CoreB at -40 above CoreA at -70.
        phone.addCore("2000000001", "CoreA", -70, 0, 0);
        phone.addCore("2000000002", "CoreB", -40, 0, 0);
        phone.addCore("3000000003", "Other", -30, 0, 0);
        phone.start();
        phone.tap("bt_connect");
        phone.waitSeconds(2.5);
        ListView list = (ListView) phone.view("search_result_list");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2000000002", row(0));
        assertEquals("2000000001", row(1));
        phone.pick(1);
        // CoreD at -50 shows up on a later scan and sorts between -40 and -70, so the count
        // becomes 3 rather than the earlier cores being added twice, and CoreA moves from row 1 to
        // row 2.
        phone.addCore("2000000004", "CoreD", -50, 0, 0);
        phone.waitSeconds(7.5);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("2000000004", row(1));
        // the highlight stays on the picked core, now one row down
        assertFalse(list.getAdapter().getView(1, null, list).isActivated());
        assertTrue(list.getAdapter().getView(2, null, list).isActivated());
    }

    @Test
    public void noneFoundShowsFailViewWhoseButtonSearchesAgainAndSkipLeaves() {
        phone.start();
        phone.tap("bt_connect");
        phone.waitSeconds(2.5);
        assertEquals(View.VISIBLE, phone.view("pl_search_fail").getVisibility());
        phone.addCore("2000000001", "CoreA", -48, 0, 0);
        phone.tap("search_re");
        phone.waitSeconds(2.5);
        assertEquals(View.VISIBLE, phone.view("pl_search_result").getVisibility());
        assertEquals("2000000001", row(0));
        // Back leaves the bind screen; the next connect tap opens it again, and bond_ignore
        // returns to MainActivity still tagged "0".
        phone.back();
        phone.tap("bt_connect");
        assertEquals(View.VISIBLE, phone.view("bond_ignore").getVisibility());
        phone.tap("bond_ignore");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("0", phone.view("bt_connect").getTag());
    }

    @Test
    public void bindShowsCoreOnMainAndDisconnectResets() {
        StandInCore core = bind();
        assertTrue(phone.top() instanceof MainActivity);
        // Must match exactly, including the two spaces and the full-width colon before the serial.
        assertEquals("core : CoreA  sn：2000000001", text("tv_core"));
        assertEquals(View.VISIBLE, phone.view("bt_train").getVisibility());
        phone.tap("bt_connect");
        phone.waitSeconds(0.3);
        assertEquals("0", phone.view("bt_connect").getTag());
        assertEquals(View.GONE, phone.view("bt_train").getVisibility());
        assertFalse(core.isConnected());
    }

    @Test
    public void bindWithoutAnswerGivesUpAfterTenSeconds() {
        StandInCore core = phone.addCore("2000000001", "CoreA", -48, 0, 0);
        // With a core that never answers, the bind waits; the main looper's clock is then moved on
        // ten seconds so the give-up fires, and settle follows the bind screen finishing back to
        // MainActivity.
        core.answering = false;
        phone.start();
        phone.tap("bt_connect");
        phone.waitSeconds(2.5);
        phone.pick(0);
        assertTrue(((ListView) phone.view("search_result_list")).getChildAt(0).isActivated());
        phone.tap("tv_bond");
        phone.waitSeconds(0.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        phone.settle();
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("0", phone.view("bt_connect").getTag());
        assertFalse(core.isConnected());
    }

    @Test
    public void trainShowsDataSlidesTabsAndCloseClosesChannel() {
        // a chart drawn before its zones are set draws nothing
        new HeartWaveView(phone.app).onDraw(new Canvas());
        new cc.wearable.heartrate.HeartWaveView(phone.app).onDraw(new Canvas());
        StandInCore core = bind();
        phone.tap("bt_train");
        phone.waitSeconds(2.5);
        // The core reports heart 128 and breath 16; the data page shows 128 with its level text
        // and colour, and after the 2.5 s wait the clock reads 00:02.
        assertEquals("128", text("tv_heart_value"));
        assertEquals("軽い", text("tv_heart_level"));
        assertEquals(Color.parseColor("#4DC8EC"), ((TextView) phone.view("tv_heart_value")).getCurrentTextColor());
        assertEquals("16", text("text_breath"));
        assertEquals("00:02", text("text_date"));
        phone.tap("rb_heart_wave");
        phone.waitSeconds(0.5);
        // The wave tab slides the base-data panel one phone width to the left and the wave panel
        // to zero; 0.1 allows for float translation.
        assertEquals(-App.PHONE_WIDTH, phone.view("ll_base_data").getTranslationX(), 0.1);
        assertEquals(0, phone.view("ll_heart_wave").getTranslationX(), 0.1);
        assertEquals("心拍数：128", text("tv_heart_wave_value"));
        phone.tap("image_sub");
        phone.waitSeconds(0.3);
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(core.isStreaming());
    }

    @Test
    public void droppedLinkAndBluetoothOffReconnectAndReopenEcg() {
        StandInCore core = bind();
        phone.tap("bt_train");
        phone.waitSeconds(0.5);
        assertTrue(core.isStreaming());
        // dropLink cuts the link from the core's side; the app sees it within 0.3 s and, within a
        // further 2.5 s, has reconnected and reopened the stream on its own.
        core.dropLink();
        phone.waitSeconds(0.3);
        assertFalse(core.isConnected());
        phone.waitSeconds(2.5);
        assertTrue(core.isStreaming());
        // Switching off drops each core's link and broadcasts the adapter state, so the app must
        // notice the loss and reconnect after the on broadcast.
        phone.bluetooth(false);
        phone.waitSeconds(1.5);
        assertFalse(core.isConnected());
        phone.bluetooth(true);
        phone.waitSeconds(1.5);
        assertTrue(core.isStreaming());
    }
}
