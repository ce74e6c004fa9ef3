/*
 * Feeds messages straight into a BleConnectionHandler over the singleton BleConnectionManger and
 * idles the main looper to run what the handler posts, comparing what two Recorders heard. screen
 * is registered with false and dataScreen with true, and only the latter should get body-data
 * lines. The second test hands DeviceScanCallback built advertisement records and checks which
 * serials the service keeps.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cc.norvaria.stubs.PhoneApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BleConnectionHandler's routing to the listeners, and the search scan's serial filter.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private final BleConnectionManger manager = BleConnectionManger.getInstance();
    private final Recorder screen = new Recorder();
    private final Recorder dataScreen = new Recorder() {
    };

    @After
    public void close() {
        // The manager is a singleton shared across tests, so listeners added here must come off
        // again.
        manager.removeConnectionListener(screen);
        manager.removeConnectionListener(dataScreen);
    }

    private void route(int what, Object obj) {
        new BleConnectionHandler(manager).handleMessage(Message.obtain(null, what, obj));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesGoToTheirCallbacksAndBodyDataToDataListenersOnly() {
        manager.addConnectionListener(screen, false);
        manager.addConnectionListener(dataScreen, true);
        // Both listeners hear the power, disconnect and message 110 routes; the body frame with
        // entries 2 (100) and 5 (14) yields data 3 100 and data 4 14 for dataScreen alone.
        route(117, new byte[]{60});
        route(116, null);
        route(113, null);
        route(110, null);
        route(141, new byte[]{2, 100, 5, 14, 0});
        assertEquals("[power 60, disconnected, message 110]", screen.heard.toString());
        assertEquals("[power 60, disconnected, message 110, data 3 100, data 4 14]", dataScreen.heard.toString());
    }

    @Test
    public void searchKeepsSerialsStartingWithTwoOfTenOrMoreCharactersOncePerAddress() {
        BleService service = PhoneApp.service;
        BluetoothAdapter adapter = service.bluetoothAdapter;
        DeviceScanCallback callback = new DeviceScanCallback(service);
        // The 12-character serial is kept, cut to its first ten; the one starting with 3 and the
        // nine-character one are dropped; each record is scanned twice but kept once.
        String[] serials = {"2123456789AB", "3123456789", "212345678", "2999999999"};
        for (int i = 0; i < serials.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice("C0:00:00:00:00:0" + i);
            shadowOf(device).setName("Core" + i);
            // One manufacturer structure: its length byte counts the type byte, the two 0xFF id
            // bytes and the serial, which follows as ASCII.
            byte[] record = new byte[serials[i].length() + 4];
            record[0] = (byte) (serials[i].length() + 3);
            record[1] = record[2] = record[3] = (byte) 0xFF;
            System.arraycopy(serials[i].getBytes(), 0, record, 4, serials[i].length());
            callback.onLeScan(device, -40, record);
            callback.onLeScan(device, -40, record);
        }
        // A two-character serial is too short to keep.
        callback.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:09"), -40, new byte[]{5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, '2', '2'});
        assertEquals(2, service.scannedDevices.size());
        assertEquals("2123456789", service.scannedDevices.get(0).getDeviceSn());
        assertEquals("2999999999", service.scannedDevices.get(1).getDeviceSn());
        assertTrue(service.scannedAddresses.contains("C0:00:00:00:00:03"));
    }
}
