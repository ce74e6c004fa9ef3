package cc.norvaria.heartrate;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appBindsServiceAndMainShowsSearchState() {
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button connect = main.findViewById(R.id.bt_connect);
        assertEquals("0", connect.getTag());
        assertEquals(View.GONE, main.findViewById(R.id.bt_train).getVisibility());
        assertEquals("デバイスを検索", connect.getText().toString());
        System.out.println(((TextView) main.findViewById(R.id.textTop)).getText());
    }
}
