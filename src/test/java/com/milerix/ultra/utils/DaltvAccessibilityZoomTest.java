package com.milerix.ultra.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.milerix.ultra.R;
import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DaltvAccessibilityZoomTest {

    @Test
    public void chosenLevelIsStoredAndEveryScreenFollowsIt() {
        // install() registers once per process; each test has a new application.
        ReflectionHelpers.setStaticField(DaltvAccessibilityZoom.class, "installed", false);
        aaaaaaaaaaLogin login = Robolectric.buildActivity(aaaaaaaaaaLogin.class).setup().get();
        float base = login.editText1.getTextSize();

        login.findViewById(R.id.btn_zoom).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, login.getSharedPreferences("PREF", 0).getInt("daltv_accessibility_zoom_level_v6", -1));
        assertEquals(base * 1.25f, login.editText1.getTextSize(), 0.5f);

        ChangePlaylistActivity screen = Robolectric.buildActivity(ChangePlaylistActivity.class).setup().get();
        TextView text = new TextView(screen);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f);
        WebView web = new WebView(screen);
        ViewGroup content = screen.findViewById(android.R.id.content);
        content.addView(text);
        content.addView(web);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(25f, text.getTextSize(), 0.01f);
        assertEquals(125, web.getSettings().getTextZoom());
    }
}
