package com.milerix.ultra;

import android.app.Application;

import com.milerix.ultra.utils.DaltvAccessibilityZoom;

/** The app's process start: the accessibility zoom follows every screen from here on. */
public class DaltvApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DaltvAccessibilityZoom.install(this);
    }
}
