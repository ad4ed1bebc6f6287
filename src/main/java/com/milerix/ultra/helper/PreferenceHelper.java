/*
 * Wraps the private "PREF" SharedPreferences with typed setters and getters for the account, the
 * playlist position, the playlist-changed flag and the saved playlists. Each setter uses commit,
 * which blocks the caller until the value is written. The playlists are kept as one JSON string
 * produced through DaltvPlaylistGuard and read back with Gson.
 */
package com.milerix.ultra.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.utils.DaltvPlaylistGuard;

/**
 * The account and the saved playlists, kept in the "PREF" preferences.
 */
public class PreferenceHelper {

    /**
     * The key of the JSON string that holds the whole playlist model.
     */
    private static final String APP_INFO_MODEL = "APP_INFO_MODEL";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public PreferenceHelper(Context context) {
        // Every instance opens the same file, so helpers created on different screens see each
        // other's writes.
        prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    public void setSharedPreferenceUsername(String username) {
        prefs.edit().putString("USERNAME", username).commit();
    }

    public void setSharedPreferencePassword(String password) {
        prefs.edit().putString("PASSWORD", password).commit();
    }

    public void setSharedPreferenceServerUrl(String serverUrl) {
        prefs.edit().putString("SERVER_URL", serverUrl).commit();
    }

    public void setSharedPreferenceIsPlaylistChanged(boolean changed) {
        prefs.edit().putBoolean("IS_PLAYLIST_CHANGED", changed).commit();
    }

    public int getSharedPreferencePlaylistPosition() {
        // Returns 0, the first playlist, when no position has been saved.
        return prefs.getInt("PLAYLIST_POSITION", 0);
    }

    public void setSharedPreferencePlaylistPosition(int position) {
        prefs.edit().putInt("PLAYLIST_POSITION", position).commit();
    }

    /** Null when nothing is stored. */
    public AppInfoModel getSharedPreferenceAppInfo() {
        String json = prefs.getString(APP_INFO_MODEL, "");
        // A missing or blank value counts as nothing stored, so callers must handle null.
        if (json.trim().length() == 0) return null;
        return gson.fromJson(json, AppInfoModel.class);
    }

    /** The guard's manual-edit flag and first-reset rule apply to every save. */
    public void setSharedPreferenceAppInfo(AppInfoModel appInfoModel) {
        // The stored string is whatever the guard returns for these preferences and this Gson,
        // which is not necessarily a direct serialisation of the argument.
        String json = DaltvPlaylistGuard.toPersistentAppInfoJson(prefs, gson, appInfoModel);
        prefs.edit().putString(APP_INFO_MODEL, json).commit();
    }
}
