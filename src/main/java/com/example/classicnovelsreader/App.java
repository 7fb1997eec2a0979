/*
 * Runs once per process start. It first clears stored preference groups as the build flags direct,
 * then sets up product prices and the bookshelf. Unless the build is the offline edition, it syncs
 * each of those with the server right after its own init. Purchase data is cleared under
 * CLEAN_STATE_ON_LAUNCH, settings only when CLEAN_STATE_INCLUDE_SETTINGS is also set, and reading
 * progress under its own flag.
 */
package com.example.classicnovelsreader;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.utils.ApiClient;

/**
 * 进程级初始化：安装产品价格与书架数据，联网版再向服务端同步。
 */
public class App extends Application {

    private static final String TAG = "App";

    private static final String PREF_SETTINGS = "reader_settings";
    private static final String PREF_PROGRESS = "reader_progress";
    private static final String PREF_PURCHASE = "reader_purchase";

    @Override
    public void onCreate() {
        super.onCreate();
        if (BuildConfig.CLEAN_STATE_ON_LAUNCH) {
            wipe(PREF_PURCHASE);
            if (BuildConfig.CLEAN_STATE_INCLUDE_SETTINGS) {
                wipe(PREF_SETTINGS);
            }
        }
        if (BuildConfig.CLEAN_PROGRESS_ON_LAUNCH) {
            wipe(PREF_PROGRESS);
        }
        BookSku.init(this);
        if (!BuildConfig.OFFLINE_EDITION) {
            ApiClient.syncProductPrices(this);
        }
        BookShelf.init(this);
        if (!BuildConfig.OFFLINE_EDITION) {
            ApiClient.syncBookshelf(this);
        }
    }

    private void wipe(String prefName) {
        SharedPreferences sp = getSharedPreferences(prefName, MODE_PRIVATE);
        boolean hadData = !sp.getAll().isEmpty();
        // commit() writes synchronously, so each store is already empty on disk before the init
        // calls below run.
        sp.edit().clear().commit();
        if (hadData) {
            Log.d(TAG, "调试清理: " + prefName + " 已清空");
        }
    }
}
