/*
 * Process-wide static state for which books are hidden from the shelf. init must run first to
 * capture the application context and load the saved set; until then, persist and loadCache do
 * nothing. setUnlisted replaces the set, writes it to SharedPreferences and notifies listeners on
 * the main thread. isListed reads the same concurrent set from any thread.
 */
package com.example.classicnovelsreader.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书架可见性的本地缓存，统一管理下架书目过滤。
 *
 * <p>本类维护"下架书目"集合，经 {@link #setUnlisted} 写入并持久化到 SharedPreferences，
 * 供 {@link #isListed} 查询；变化时通知 {@link ShelfChangeListener}。
 */
public final class BookShelf {

    private static final String TAG = "BookShelf";
    private static final String PREF = "reader_shelf_cache";
    private static final String KEY_UNLISTED = "unlisted";
    private static final String KEY_HAS_DATA = "has_data";

    /** 下架书目（bookId）。线程安全集合：可能在后台线程写入。 */
    private static final Set<String> UNLISTED = ConcurrentHashMap.newKeySet();

    /**
     * False until setUnlisted runs or a saved true value is restored. While it is false,
     * setUnlisted never takes its no-change shortcut.
     */
    private static volatile boolean hasData;

    /** 书架可见性变更监听。回调统一派到主线程。 */
    public interface ShelfChangeListener {

        void onShelfChanged();
    }

    /** CopyOnWriteArrayList：通知时迭代安全。 */
    private static final List<ShelfChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile Context appContext;

    /**
     * Created lazily under the class lock the first time a notification comes from a background
     * thread.
     */
    private static Handler mainHandler;

    private BookShelf() {
    }

    /** 初始化并从持久化缓存恢复状态。 */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        // Only the first context is kept, as its application context. Later init calls just reload
        // the cache into memory.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // Reloading overwrites whatever the in-memory set holds with the saved set.
        loadCache();
    }

    /** 注册书架可见性变更监听。重复注册会被忽略。 */
    public static void addShelfChangeListener(ShelfChangeListener listener) {
        // Equality decides duplicates, so the same listener object is added once.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeShelfChangeListener(ShelfChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /** 是否已有过一次可见性数据（含从缓存恢复）。 */
    public static boolean hasData() {
        return hasData;
    }

    /**
     * 指定书是否应在书架展示。仅当该书被标记为下架时返回 false；
     * 空 id 与未知书目默认展示。
     */
    public static boolean isListed(String bookId) {
        if (bookId == null || bookId.isEmpty()) {
            return true;
        }
        return !UNLISTED.contains(bookId);
    }

    /**
     * 用下架书目 id 集合整体替换当前集合；有变化才持久化并通知监听者。
     * 传入 null/空集合表示全部展示。
     */
    public static void setUnlisted(Collection<String> bookIds) {
        // Null and empty ids are dropped first, so [hlm, "", null] becomes {hlm}.
        Set<String> incoming = new HashSet<>();
        if (bookIds != null) {
            for (String id : bookIds) {
                if (id != null && !id.isEmpty()) {
                    incoming.add(id);
                }
            }
        }
        // If data exists and the sets match element for element, nothing is written or notified.
        // The first call after install always writes, even with an empty set, which sets hasData.
        if (hasData && incoming.size() == UNLISTED.size() && UNLISTED.containsAll(incoming)) {
            return;
        }
        UNLISTED.clear();
        UNLISTED.addAll(incoming);
        hasData = true;
        Log.i(TAG, "书架状态已同步：下架 " + incoming.size() + " 本 " + incoming);
        persist();
        notifyShelfChanged();
    }

    private static void loadCache() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // hasData and the set are restored together, so an empty saved set still counts as data if
        // it was once written.
        hasData = sp.getBoolean(KEY_HAS_DATA, false);
        Set<String> saved = sp.getStringSet(KEY_UNLISTED, null);
        UNLISTED.clear();
        if (saved != null) {
            UNLISTED.addAll(saved);
        }
        Log.d(TAG, "书架缓存: hasData=" + hasData + " 下架=" + UNLISTED);
    }

    private static void persist() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_DATA, hasData);
        // A new HashSet is written, not the live concurrent set.
        editor.putStringSet(KEY_UNLISTED, new HashSet<>(UNLISTED));
        // apply writes asynchronously; the in-memory set is already updated.
        editor.apply();
    }

    private static void notifyShelfChanged() {
        if (LISTENERS.isEmpty()) {
            return;
        }
        Runnable task = () -> {
            for (ShelfChangeListener listener : LISTENERS) {
                listener.onShelfChanged();
            }
        };
        // On the main thread, listeners run synchronously inside setUnlisted; elsewhere they are
        // posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            synchronized (BookShelf.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(task);
        }
    }
}
