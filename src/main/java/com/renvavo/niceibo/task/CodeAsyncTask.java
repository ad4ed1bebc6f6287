/*
 * Fetches one URL off the main thread with DaltvHttpSafe.get and passes the response string,
 * unparsed, to the caller's callback once the background call returns.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import com.milerix.ultra.utils.DaltvHttpSafe;

public class CodeAsyncTask extends AsyncTask<Void, Void, String> {

    private OnTaskCompleted listener;
    private String url;

    public CodeAsyncTask(String url, OnTaskCompleted listener) {
        this.url = url;
        this.listener = listener;

    }
    @Override
    protected String doInBackground(Void... params) {
        return DaltvHttpSafe.get(url);
    }

    /**
     * Runs on the UI thread after doInBackground; listener is used without a null check, so the
     * constructor needs a non-null one.
     */
    protected void onPostExecute(String result) {
        listener.onTaskCompleted(result);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }
}
