/*
 * Boots the app under Robolectric with a PanelServer listening on the port named by the app's
 * panel_url string resource. It then starts whichever activity the package manager reports as the
 * launcher, waits for its notice title to fill, and dumps the visible part of its view tree to
 * standard output. The server is stopped in a finally block, so it also stops when the launch
 * throws.
 */
package com.renvavo.niceibo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.ultra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.panel.PanelServer;

/**
 * The README's start command: hosts the app as a device would, with the panel stand-in on
 * 127.0.0.1. Launches the manifest's launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the app's own panel_url resource, so the screen's requests reach
        // this server. Uri.getPort gives -1 when that URL names no port.
        PanelServer panel = PanelServer.start(Uri.parse(app.getString(R.string.panel_url)).getPort(), PanelServer.DATA);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // The screen's start-up requests answer on worker threads; their results post here.
            for (int i = 0; i < 100 && ((TextView) activity.findViewById(R.id.tv_notice_title)).length() == 0; i++) {
                // Up to 100 rounds of 50 ms each, about 5 seconds. The sleep lets a worker finish,
                // and idle then runs what it posted. If the title is still empty after that, the
                // tree is printed anyway.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + launcher.getName() + " ==");
            print(activity.getWindow().getDecorView(), activity);
        } finally {
            panel.stop();
        }
    }

    private static void print(View view, Activity activity) {
        // The return comes before the children are visited, so a hidden or gone view drops its
        // whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids above 0x7f000000 are printed, the range Android assigns to an app's own
        // resources. This skips NO_ID views and framework containers such as the decor view's
        // frames.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint=\"" + ((TextView) view).getHint() + "\"" : "";
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + "): \"" + text + "\"" + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
