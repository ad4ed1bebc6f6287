/*
 * Checks the accessibility zoom. Choosing a level in the login screen's zoom dialog stores it in
 * PREF and scales text on that screen and on screens opened later, including views added after a
 * screen opens and WebView text zoom. A screen opened without the login also follows a level that
 * was already saved. Before each test, the installed flag is cleared and the application's
 * onCreate is rerun.
 */
package com.milerix.ultra.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.milerix.ultra.R;
import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DaltvAccessibilityZoomTest {

    @Before
    public void startProcess() {
        // install() registers once per process, but each test has a new application: start as
        // the process does.
        ReflectionHelpers.setStaticField(DaltvAccessibilityZoom.class, "installed", false);
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void chosenLevelIsStoredAndEveryScreenFollowsIt() {
        aaaaaaaaaaLogin login = Robolectric.buildActivity(aaaaaaaaaaLogin.class).setup().get();
        float base = login.editUsername.getTextSize();

        login.findViewById(R.id.btn_zoom).performClick();
        // Dialog item 2 is stored as level 2 and scales the login's text by 1.25, within 0.5 px.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, login.getSharedPreferences("PREF", 0).getInt("daltv_accessibility_zoom_level_v6", -1));
        assertEquals(base * 1.25f, login.editUsername.getTextSize(), 0.5f);

        ChangePlaylistActivity screen = Robolectric.buildActivity(ChangePlaylistActivity.class).setup().get();
        TextView text = new TextView(screen);
        // A 20 px text view added after the screen started; with level 2 it must become 20 × 1.25
        // = 25 px.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f);
        WebView web = new WebView(screen);
        ViewGroup content = screen.findViewById(android.R.id.content);
        content.addView(text);
        content.addView(web);
        // Advances the looper by 400 ms before checking the views added above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(25f, text.getTextSize(), 0.01f);
        // WebView text zoom follows the same factor as a percentage: 1.25 gives 125.
        assertEquals(125, web.getSettings().getTextZoom());
    }

    @Test
    public void screenOpenedWithoutLoginFollowsSavedLevel() {
        // Saves app info with one playlist, so ChangePlaylistActivity has a row to show without
        // going through the login.
        AppInfoModel.UrlModel playlist = new AppInfoModel.UrlModel();
        playlist.setName("Lista");
        playlist.setUrl("http://127.0.0.1/get.php");
        AppInfoModel appInfo = new AppInfoModel();
        appInfo.setResult(Collections.singletonList(playlist));
        new PreferenceHelper(RuntimeEnvironment.getApplication()).setSharedPreferenceAppInfo(appInfo);
        // Level 5 is written straight to PREF, as if it had been chosen earlier.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF", 0).edit()
                .putInt("daltv_accessibility_zoom_level_v6", 5).commit();

        ChangePlaylistActivity screen = Robolectric.buildActivity(ChangePlaylistActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Level 5 gives a factor of 1.55, so the first row's 16 px text becomes 24.8 px.
        assertEquals(16f * 1.55f, ((TextView) list.getChildAt(0)).getTextSize(), 0.01f);
    }
}
