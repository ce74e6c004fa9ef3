package cc.norvaria.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.norvaria.heartrate.App;
import cc.norvaria.heartrate.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone and its user, over Robolectric: keeps the activity stack (starts what an
 * activity starts, finishes what finishes and hands results back), taps views by id name, picks
 * list rows, lets time pass while the cores advertise, turns Bluetooth off and on, and reads
 * what the top screen shows. MainActivity is never destroyed: its onDestroy ends the process.
 */
public class Phone {
    public final Application app;
    public final BluetoothAdapter adapter;
    public final List<StandInCore> cores = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private CharSequence lastToast;

    public Phone(Application app) {
        this.app = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The user has allowed location, which LE scans need.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public StandInCore addCore(String serial, String name, int rssi, int heartRate, int breathRate) {
        StandInCore core = new StandInCore(adapter, serial, name, rssi, heartRate, breathRate);
        cores.add(core);
        return core;
    }

    public MainActivity start() {
        settle();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        while (shadowOf(app).getNextStartedService() != null) {
            // BleService, which PhoneApp started as the system would
        }
        return (MainActivity) top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Runs what is due on the main thread and follows the activities it starts and finishes.
     */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            if (stack.isEmpty()) {
                return;
            }
            Activity top = top();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                stack.add(launch(next.intent));
                changed = true;
            } else if (top.isFinishing() && stack.size() > 1) {
                ShadowActivity finished = shadowOf(top);
                Intent started = top.getIntent();
                stack.remove(stack.size() - 1).pause().stop().destroy();
                shadowOf(top()).receiveResult(started, finished.getResultCode(), finished.getResultIntent());
                changed = true;
            }
        }
    }

    private ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.get(stack.size() - 1).pause();
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    public void tap(String idName) {
        view(idName).performClick();
        settle();
    }

    public void pick(int row) {
        ListView list = (ListView) view("search_result_list");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /**
     * Lets seconds pass, on the phone's clock and for real, the cores advertising ten times a second.
     */
    public void waitSeconds(double seconds) {
        for (long step = 0; step < Math.round(seconds * 10); step++) {
            for (StandInCore core : cores) {
                core.advertise();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    public void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        if (!on) {
            for (StandInCore core : cores) {
                core.dropLink();
            }
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /**
     * What the top screen shows: its visible texts (id=text for views with an id), the list rows,
     * an open dialog and a new toast.
     */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
        describe(top().getWindow().getDecorView(), 0, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  dialog:");
            describe(dialog.getWindow().getDecorView(), 0, out);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            out.append("\n  toast: ").append(toast);
            lastToast = toast;
        }
        return out.toString();
    }

    private void describe(View view, float shift, StringBuilder out) {
        shift += view.getTranslationX();
        if (view.getVisibility() != View.VISIBLE || Math.abs(shift) >= App.PHONE_WIDTH) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                TextView rowView = (TextView) list.getAdapter().getView(row, null, list);
                out.append("\n  row ").append(row).append(rowView.isActivated() ? " (picked): " : ": ").append(rowView.getText());
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append("\n  ").append(id == null ? "" : id + " = ").append(text.getText());
            if ("tv_heart_value".equals(id)) {
                out.append(String.format("  (colour #%06X)", text.getCurrentTextColor() & 0xFFFFFF));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), shift, out);
            }
        } else if (id != null) {
            out.append("\n  [").append(id).append("]");
        }
    }

    /**
     * Ends the run as the system ends the app: finishes every screen above MainActivity, so that
     * none stays registered with the SDK, stops BleService and switches the cores off.
     */
    public void close() {
        while (stack.size() > 1) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        PhoneApp.service.onDestroy();
        for (StandInCore core : cores) {
            core.switchOff();
        }
        settle();
    }
}
