package com.milerix.ultra.helper;

import android.net.Uri;

public final class GetSharedInfo {

    private GetSharedInfo() {
    }

    /** The account's M3U playlist on an Xtream-style server at dns. */
    public static String getPlaylistUrl(String dns, String username, String password) {
        return dns + "/get.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&type=m3u_plus&output=ts";
    }
}
