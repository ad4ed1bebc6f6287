/*
 * Fetches a URL in the background and pulls quoted FLAG or NAME values from the reply. It reports
 * a package key and an Android value to the callback, and it does not pass on the raw reply.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import com.milerix.ultra.utils.DaltvHttpSafe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyAsyncTaskAdd extends AsyncTask<Void, Void, String> {

    private OnTaskCompleted listener;
    private String url;

    public MyAsyncTaskAdd(String url, OnTaskCompleted listener) {
        this.url = url;
        this.listener = listener;

    }

    @Override
    protected String doInBackground(Void... params) {
        return DaltvHttpSafe.get(url);
    }

    protected void onPostExecute(String result) {

        String url_android = "";
        String pk = "";
        // For NAME='x' FLAG='y', pk becomes x and url_android becomes y. Further matches keep
        // overwriting url_android. With no match, both values stay empty strings.
        Matcher matcher = Pattern.compile("(FLAG|NAME)='(.*?)'").matcher(result);
        int count = 0;
        // The first match is the package key, any later one the Android value
        while (matcher.find()) {
            if (count==0) {pk=matcher.group(2);}
            else {url_android=matcher.group(2);}
            count++;
        }
        listener.onTaskCompleted(url_android, pk);
    }
    public interface OnTaskCompleted {
        void onTaskCompleted(String url_android, String pk);
    }
}
