/*
 * Keeps a saved playlist from being lost when the app info model is rewritten.
 * markManualPlaylistEdit sets a one-shot flag in PREF, and toPersistentAppInfoJson consumes it.
 * When the flag is set, the caller's list is serialized as given and the flag is removed.
 * Otherwise, once the first-reset flag is true, a stored list with a usable URL under
 * APP_INFO_MODEL replaces the incoming one. preserveSavedResult does the same restore in place,
 * but only for a model with no usable URL, and filterToCurrent copies the list from
 * PreferenceHelper or the Base64 file and resets an out-of-range playlist position.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DaltvPlaylistGuard {

    public static void markManualPlaylistEdit(Context context) {
        try {
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            // commit() writes synchronously, so a later read of this flag in
            // toPersistentAppInfoJson sees it even if that read comes right after this call.
            prefs.edit().putBoolean("daltv_manual_playlist_edit", true).commit();
        } catch (Throwable ignored) {
        }
    }

    public static AppInfoModel readSavedAppInfoFromFile() {
        try {
            // The file content is expected to be Base64 of UTF-8 JSON; a blank file yields null
            // instead of an empty model.
            String encoded = Utils.ReadFile();
            if (!hasText(encoded)) return null;

            // Malformed Base64 makes decode throw, which the catch below turns into a null result.
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            String json = new String(data, StandardCharsets.UTF_8).trim();
            if (!hasText(json)) return null;

            return new Gson().fromJson(json, AppInfoModel.class);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void preserveSavedResult(SharedPreferences prefs, AppInfoModel appInfoModel) {
        try {
            if (prefs == null || appInfoModel == null) return;
            // Until the first-reset flag is true nothing is restored, and the incoming model wins.
            if (!prefs.getBoolean("daltv_first_reset_done_v6", false)) return;
            // A model that already has at least one non-blank URL is left untouched; only an empty
            // or URL-less list gets replaced.
            if (hasSavedPlaylist(appInfoModel.getResult())) return;

            String oldJson = prefs.getString("APP_INFO_MODEL", "");
            if (!hasText(oldJson)) return;

            AppInfoModel oldModel = new Gson().fromJson(oldJson, AppInfoModel.class);
            if (oldModel == null) return;

            List<AppInfoModel.UrlModel> oldList = oldModel.getResult();
            if (hasSavedPlaylist(oldList)) {
                // A new list holds the old entries, so the model does not share a list object with
                // oldModel, though the entries themselves are shared.
                appInfoModel.setResult(new ArrayList<>(oldList));
            }
        } catch (Throwable ignored) {
        }
    }

    public static String toPersistentAppInfoJson(SharedPreferences prefs, Gson gson, AppInfoModel appInfoModel) {
        try {
            if (prefs != null) {
                // The flag is read and cleared for exactly one save: after a login writes its new
                // list, the next save without the flag restores whatever list is stored by then.
                boolean manualEdit = prefs.getBoolean("daltv_manual_playlist_edit", false);
                if (manualEdit) {
                    prefs.edit().remove("daltv_manual_playlist_edit").commit();
                } else if (prefs.getBoolean("daltv_first_reset_done_v6", false)) {
                    String oldJson = prefs.getString("APP_INFO_MODEL", "");
                    if (hasText(oldJson)) {
                        AppInfoModel oldModel = gson.fromJson(oldJson, AppInfoModel.class);
                        if (oldModel != null) {
                            List<AppInfoModel.UrlModel> oldList = oldModel.getResult();
                            if (hasSavedPlaylist(oldList)) {
                                appInfoModel.setResult(new ArrayList<>(oldList));
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Serialization runs even when the restore step threw, so the caller still gets JSON for
        // the model as it stands.
        return gson.toJson(appInfoModel);
    }

    public static void filterToCurrent(Context context, AppInfoModel appInfoModel, boolean force) {
        try {
            // Each failure path returns with the model unchanged.
            if (context == null || appInfoModel == null) return;

            PreferenceHelper helper = new PreferenceHelper(context);
            AppInfoModel saved = helper.getSharedPreferenceAppInfo();

            List<AppInfoModel.UrlModel> savedList = null;
            // The preferences copy is tried first and the file copy only as a fallback; if neither
            // has a non-blank URL, nothing changes, even with force.
            if (saved != null && hasSavedPlaylist(saved.getResult())) {
                savedList = saved.getResult();
            } else {
                AppInfoModel file = readSavedAppInfoFromFile();
                if (file == null || !hasSavedPlaylist(file.getResult())) return;
                savedList = file.getResult();
            }

            // Without force, a model that already has a usable URL keeps its own list.
            if (!force && hasSavedPlaylist(appInfoModel.getResult())) return;

            List<AppInfoModel.UrlModel> copy = new ArrayList<>(savedList);
            appInfoModel.setResult(copy);

            // Example: three copied entries with stored position 5 resets to 0; position 2 stays
            // as it is.
            int position = helper.getSharedPreferencePlaylistPosition();
            if (position < 0 || position >= copy.size()) {
                helper.setSharedPreferencePlaylistPosition(0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when at least one entry has a non-blank URL. Null entries are skipped.
     */
    private static boolean hasSavedPlaylist(List<AppInfoModel.UrlModel> list) {
        // A null list counts as having no playlist.
        if (list == null) return false;
        for (AppInfoModel.UrlModel urlModel : list) {
            if (urlModel != null) {
                String url = urlModel.getUrl();
                if (hasText(url)) return true;
            }
        }
        return false;
    }

    private static boolean hasText(String value) {
        // Whitespace-only counts as empty, so "  " gives false.
        return value != null && value.trim().length() > 0;
    }
}
