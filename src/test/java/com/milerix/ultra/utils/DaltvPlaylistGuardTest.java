/*
 * Checks the DaltvPlaylistGuard rules as seen through PreferenceHelper and the app's PREF file.
 * Once the first-reset flag is set, a save keeps the stored list unless markManualPlaylistEdit
 * came first, and that mark is used up by one save. preserveSavedResult fills in a list without
 * URLs only after the reset. filterToCurrent falls back to the stored list or to the backup file,
 * and resets the playlist position when it takes the list from the backup file.
 */
package com.milerix.ultra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaltvPlaylistGuardTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    private final PreferenceHelper helper = new PreferenceHelper(context);

    /**
     * One UrlModel per URL, named "Lista 0", "Lista 1" and so on; with no arguments the result
     * list is empty.
     */
    private static AppInfoModel model(String... urls) {
        List<AppInfoModel.UrlModel> result = new ArrayList<>();
        for (String url : urls) {
            AppInfoModel.UrlModel urlModel = new AppInfoModel.UrlModel();
            urlModel.setName("Lista " + result.size());
            urlModel.setUrl(url);
            result.add(urlModel);
        }
        AppInfoModel model = new AppInfoModel();
        model.setResult(result);
        return model;
    }

    private String storedUrl() {
        // URL of the first stored playlist, used to see which save won.
        return helper.getSharedPreferenceAppInfo().getResult().get(0).getUrl();
    }

    @Test
    public void savesAfterFirstResetKeepTheStoredListUnlessMarkedManual() {
        helper.setSharedPreferenceAppInfo(model("http://a"));
        helper.setSharedPreferenceAppInfo(model("http://b"));
        // Before the first-reset flag is set, every save replaces the stored list.
        assertEquals("http://b", storedUrl());

        prefs.edit().putBoolean("daltv_first_reset_done_v6", true).commit();
        helper.setSharedPreferenceAppInfo(model("http://c"));
        assertEquals("http://b", storedUrl());

        DaltvPlaylistGuard.markManualPlaylistEdit(context);
        helper.setSharedPreferenceAppInfo(model("http://d"));
        assertEquals("http://d", storedUrl());
        assertFalse(prefs.contains("daltv_manual_playlist_edit"));
    }

    @Test
    public void preserveSavedResultFillsOnlyAListWithoutUrls() {
        helper.setSharedPreferenceAppInfo(model("http://a"));
        // A list whose only URL is a space counts as having no URL.
        AppInfoModel empty = model(" ");
        DaltvPlaylistGuard.preserveSavedResult(prefs, empty);
        // Before the first-reset flag, the empty list is left as it is.
        assertEquals(" ", empty.getResult().get(0).getUrl());

        prefs.edit().putBoolean("daltv_first_reset_done_v6", true).commit();
        DaltvPlaylistGuard.preserveSavedResult(prefs, empty);
        assertEquals("http://a", empty.getResult().get(0).getUrl());
        AppInfoModel usable = model("http://z");
        DaltvPlaylistGuard.preserveSavedResult(prefs, usable);
        assertEquals("http://z", usable.getResult().get(0).getUrl());
    }

    @Test
    public void filterToCurrentUsesPrefsThenBackupFileAndResetsPosition() throws Exception {
        // The backup file holds two playlists and the saved position is 3.
        Utils.saveToFile(model("http://file1", "http://file2"));
        helper.setSharedPreferencePlaylistPosition(3);
        AppInfoModel current = model();
        DaltvPlaylistGuard.filterToCurrent(context, current, false);
        assertEquals("http://file2", current.getResult().get(1).getUrl());
        // An empty list filled from the backup file also resets the position to 0.
        assertEquals(0, helper.getSharedPreferencePlaylistPosition());

        helper.setSharedPreferenceAppInfo(model("http://prefs"));
        AppInfoModel usable = model("http://own");
        List<AppInfoModel.UrlModel> own = usable.getResult();
        DaltvPlaylistGuard.filterToCurrent(context, usable, false);
        // assertSame shows that a list with a usable URL is not replaced when the flag is false.
        assertSame(own, usable.getResult());
        DaltvPlaylistGuard.filterToCurrent(context, usable, true);
        // With true, the stored list replaces the current one even though it had a usable URL.
        assertEquals("http://prefs", usable.getResult().get(0).getUrl());

        // Text in the backup file that is not Base64 makes readSavedAppInfoFromFile return null.
        Files.write(new File(Environment.getExternalStorageDirectory(), "DALTV/playlist.txt").toPath(), "não é base64".getBytes("UTF-8"));
        assertNull(DaltvPlaylistGuard.readSavedAppInfoFromFile());
    }
}
