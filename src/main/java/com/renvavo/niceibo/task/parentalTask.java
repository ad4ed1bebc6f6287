/*
 * Downloads the URL given as the first execute argument and parses the body as a JSON object in
 * the background. It then hands the object to an OnFinishListener on the UI thread.
 */
package com.renvavo.niceibo.task;

import android.content.Context;
import android.os.AsyncTask;

import com.milerix.ultra.utils.DaltvHttpSafe;

import org.json.JSONException;
import org.json.JSONObject;

public class parentalTask extends AsyncTask<String, Void, JSONObject> {

    private OnFinishListener listener;
    private Context context;

    public parentalTask(Context context, OnFinishListener listener) {
        this.context = context;
        this.listener = listener;
    }
    /** GETs strings[0] as a JSONObject; null when that fails. */
    @Override
    protected JSONObject doInBackground(String... strings) {
        try {
            return new JSONObject(DaltvHttpSafe.get(strings[0]));
        } catch (JSONException e) {
            return null;
        }
    }

    protected void onPostExecute(JSONObject result) {
        // A failed parse and a missing listener both end the task quietly, with no callback.
        if(result == null) { return; }
        if(listener == null) { return; }
        // Runtime exceptions thrown inside the listener are swallowed here and never reach the UI
        // thread.
        try {
            listener.onFinish(result);
        } catch (RuntimeException ignored) {

        }
    }
    public interface OnFinishListener {
        void onFinish(JSONObject result);
    }
}
