/*
 * Downloads a page in the background, then scans the reply for FLAG='...' or NAME='...' pairs and
 * reports the raw text plus two extracted values to the callback. The fourth callback argument is
 * always null here.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import com.milerix.ultra.utils.DaltvHttpSafe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyAsyncTask extends AsyncTask<Void, Void, String> {

    private OnTaskCompleted listener;
    private String url;

    public MyAsyncTask(String url, OnTaskCompleted listener) {
        this.url = url;
        this.listener = listener;

    }
    @Override
    protected String doInBackground(Void... params) {
        return DaltvHttpSafe.get(url);
    }

    protected void onPostExecute(String result) {
        String url_android = "";
        String url_iphone = "";
        // Group 2 is the shortest text between the quotes, so FLAG='a' NAME='b' yields a then b.
        // Each later match overwrites url_iphone, so the last one wins. With no match, both values
        // stay empty strings.
        Matcher matcher = Pattern.compile("(FLAG|NAME)='(.*?)'").matcher(result);
        int count = 0;
        // The first match is the Android value, any later one the iPhone value
        while (matcher.find()) {
            if (count==0) {
                url_android = matcher.group(2);}
            else {url_iphone = matcher.group(2);}
            count++;
        }
        listener.onTaskCompleted(result,url_android,url_iphone,null);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(String result,String url_android,String url_iphone,String u);
    }
}
