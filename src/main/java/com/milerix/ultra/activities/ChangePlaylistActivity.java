/*
 * Shows the names from a playlist model filled through DaltvPlaylistGuard.filterToCurrent as a
 * plain list, and stores the tapped row's index as the playlist position in the preferences. Row i
 * is entry i of the model's result list, because names are added in that order. A tap only saves
 * the position; the screen stays open.
 */
package com.milerix.ultra.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.utils.DaltvPlaylistGuard;
import com.milerix.ultra.utils.DaltvTurboMode;

import java.util.ArrayList;

/**
 * Lists the saved playlists; the preferences come first, then the backup file. A tap stores the
 * chosen position.
 */
public class ChangePlaylistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Listas");
        AppInfoModel appInfoModel = new AppInfoModel();
        // The model's result list is read only after this call; if it is still null, the list has
        // no rows.
        DaltvPlaylistGuard.filterToCurrent(this, appInfoModel, false);
        ArrayList<String> names = new ArrayList<String>();
        if (appInfoModel.getResult() != null) {
            for (AppInfoModel.UrlModel urlModel : appInfoModel.getResult()) {
                names.add(urlModel.getName());
            }
        }
        final PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        ListView list = new ListView(this);
        // Rows follow the order of the result list, so the tapped position is also that entry's
        // index in the model.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The write is a synchronous commit on the UI thread.
                preferenceHelper.setSharedPreferencePlaylistPosition(position);
            }
        });
        setContentView(list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop come in pairs, so DaltvTurboMode hears both the start and the end of
        // each span in which the screen is visible.
        DaltvTurboMode.appStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DaltvTurboMode.appStopped(this);
    }
}
