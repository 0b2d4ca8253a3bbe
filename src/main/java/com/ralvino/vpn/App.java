package com.ralvino.vpn;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The Application. It keeps its context for the helpers that read App.mAppContext, and gives
 * WorkManager its configuration when MainActivity first asks for it.
 */
public class App extends Application implements Configuration.Provider {

    public static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = this;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
