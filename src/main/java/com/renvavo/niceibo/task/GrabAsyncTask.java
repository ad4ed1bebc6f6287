/*
 * Runs DaltvHttpSafe.get for a single URL in the background and forwards the returned text as-is
 * to the OnTaskCompleted callback on the UI thread.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import com.milerix.ultra.utils.DaltvHttpSafe;

public class GrabAsyncTask extends AsyncTask<Void, Void, String> {

    private OnTaskCompleted listener;
    private String url;

    public GrabAsyncTask(String url, OnTaskCompleted listener) {
        this.url = url;
        this.listener = listener;

    }
    @Override
    protected String doInBackground(Void... params) {
        return DaltvHttpSafe.get(url);
    }

    /**
     * The listener is called directly with no null check, so the caller must supply one before
     * execute.
     */
    protected void onPostExecute(String result) {
        listener.onTaskCompleted(result);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }
}
