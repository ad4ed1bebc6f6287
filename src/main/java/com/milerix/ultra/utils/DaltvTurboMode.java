package com.milerix.ultra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

/**
 * DNS Turbo: the chosen mode (1 or 2; 0 is off) is kept in PREF, and its tunnel runs while the
 * app's screens are started.
 */
public final class DaltvTurboMode {

    private static final String KEY_MODE = "daltv_turbo_mode";
    private static final int REQUEST_VPN = 0x7B0;
    private static int startedScreens;

    private DaltvTurboMode() {
    }

    public static void select(Activity activity, int mode) {
        activity.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putInt(KEY_MODE, mode).commit();
        Toast.makeText(activity, "DNS Turbo V" + mode + " ativado.", Toast.LENGTH_SHORT).show();
        Intent permission = VpnService.prepare(activity);
        if (permission != null) {
            activity.startActivityForResult(permission, REQUEST_VPN);
        } else {
            DaltvDnsVpnService.start(activity, mode);
        }
    }

    public static int getMode(Context context) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getInt(KEY_MODE, 0);
    }

    /**
     * The system property daltv.turbo.dns.MODE replaces the mode's public DNS server.
     */
    public static String dnsAddressForMode(int mode) {
        return System.getProperty("daltv.turbo.dns." + mode, mode == 2 ? "8.8.8.8" : "1.1.1.1");
    }

    public static void handleVpnResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode == REQUEST_VPN && resultCode == Activity.RESULT_OK) {
            DaltvDnsVpnService.start(activity, getMode(activity));
        }
    }

    /** The first started screen brings the tunnel up when permission is already granted. */
    public static void appStarted(Activity activity) {
        startedScreens++;
        if (startedScreens == 1 && getMode(activity) > 0 && VpnService.prepare(activity) == null) {
            DaltvDnsVpnService.start(activity, getMode(activity));
        }
    }

    /** With no started screen left, the tunnel stops. */
    public static void appStopped(Activity activity) {
        if (startedScreens > 0) startedScreens--;
        if (startedScreens == 0) DaltvDnsVpnService.stop(activity);
    }
}
