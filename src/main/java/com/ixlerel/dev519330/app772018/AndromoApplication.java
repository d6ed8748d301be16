package com.ixlerel.dev519330.app772018;

import android.app.Application;

/**
 * The application; gives code without a Context (e.g. FileAssetProvider's messages) access to it.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
