/*
 * Remembers, per account scope and book id, the last chapter number, in-chapter position and
 * offset as three int entries in the "reader_progress" SharedPreferences. Every read and write
 * builds its keys as scope + '#' + bookId + suffix, with the scope taken from
 * ApiClient.signedInPhone. After switching accounts, the earlier scope's progress is therefore no
 * longer read, but it is not deleted. The first prefs() call in a process also deletes every key
 * that lacks '#'. save writes asynchronously, saveNow blocks until the write is done, and load
 * returns null unless a positive chapter number is stored.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 阅读进度本地记忆：按账号 scope + bookId 记住该书「上次读到的章号 + 章内位置 + 偏移」，
 * 存于 SharedPreferences。
 * <p>
 * 按账号隔离：已登录用 {@code u:<phone>} 作 scope，未登录/游客落匿名 scope {@link #SCOPE_ANON}。
 * 登录 phone 取自 {@link ApiClient#signedInPhone}。
 */
public final class ReadingProgressManager {

    private static final String PREF = "reader_progress";
    /** 游客/未登录 scope。 */
    private static final String SCOPE_ANON = "anon";
    /** 已登录 scope 前缀：{@code u:<phone>}。 */
    private static final String SCOPE_USER_PREFIX = "u:";
    private static final String SUFFIX_CHAPTER = "_chapter";
    private static final String SUFFIX_POSITION = "_position";
    private static final String SUFFIX_OFFSET = "_offset";

    /**
     * key 格式为 {@code scope + '#' + bookId + suffix}；不含此字符的 key 视为旧格式，
     * 见 {@link #dropLegacyKeys}。
     */
    private static final char SCOPE_SEP = '#';

    /**
     * Static, so the cleanup runs once per process rather than on every call; volatile makes the
     * set flag visible across threads.
     */
    private static volatile boolean legacyCleaned;

    private ReadingProgressManager() {
    }

    /** 已记录的进度（load 返回 null = 该书无记录）。 */
    public static class Progress {
        public final int chapterNo;
        /** 章内位置（不小于 0）。 */
        public final int position;
        /**
         * Stored exactly as given: unlike position, it is not clamped and may be negative.
         */
        public final int offset;

        public Progress(int chapterNo, int position, int offset) {
            this.chapterNo = chapterNo;
            this.position = position;
            this.offset = offset;
        }
    }

    /** 记下当前位置（apply() 异步落盘；同 key 被新值覆盖）。 */
    public static void save(Context context, String bookId, int chapterNo, int position,
                            int offset) {
        write(context, bookId, chapterNo, position, offset, false);
    }

    /**
     * 记下当前位置<b>并同步落盘</b>（{@code commit()}，阻塞至写出完成）。
     */
    public static void saveNow(Context context, String bookId, int chapterNo, int position,
                               int offset) {
        write(context, bookId, chapterNo, position, offset, true);
    }

    private static void write(Context context, String bookId, int chapterNo, int position,
                              int offset, boolean sync) {
        // Chapter numbers start at 1. A value of 0 or less is not written, since load treats a
        // stored chapter ≤ 0 as no record.
        if (context == null || bookId == null || bookId.isEmpty() || chapterNo <= 0) {
            return;
        }
        String scope = scopeOf(context);
        // All three fields go into one editor so they are applied together; a negative position is
        // stored as 0, e.g. -5 → 0.
        SharedPreferences.Editor e = prefs(context).edit()
                .putInt(keyOf(scope, bookId, SUFFIX_CHAPTER), chapterNo)
                .putInt(keyOf(scope, bookId, SUFFIX_POSITION), Math.max(position, 0))
                .putInt(keyOf(scope, bookId, SUFFIX_OFFSET), offset);
        if (sync) {
            // commit() blocks the calling thread until the write finishes; its boolean result is
            // ignored here.
            e.commit();
        } else {
            e.apply();
        }
    }

    /** 读该书的本地进度；无记录（未读过 / 已清）返回 null。 */
    public static Progress load(Context context, String bookId) {
        if (context == null || bookId == null || bookId.isEmpty()) {
            return null;
        }
        String scope = scopeOf(context);
        SharedPreferences p = prefs(context);
        int chapterNo = p.getInt(keyOf(scope, bookId, SUFFIX_CHAPTER), 0);
        // A missing chapter key reads as 0 and gives null; a missing position or offset reads as 0
        // instead.
        if (chapterNo <= 0) {
            return null; // 从没记过（或章号非法视作无记录）
        }
        return new Progress(chapterNo,
                p.getInt(keyOf(scope, bookId, SUFFIX_POSITION), 0),
                p.getInt(keyOf(scope, bookId, SUFFIX_OFFSET), 0));
    }

    /** 清掉该书当前账号的一条进度。 */
    public static void clear(Context context, String bookId) {
        if (context == null || bookId == null || bookId.isEmpty()) {
            return;
        }
        String scope = scopeOf(context);
        prefs(context).edit()
                .remove(keyOf(scope, bookId, SUFFIX_CHAPTER))
                .remove(keyOf(scope, bookId, SUFFIX_POSITION))
                .remove(keyOf(scope, bookId, SUFFIX_OFFSET))
                .apply();
    }

    /** 当前写/读的账号 scope：已登录 {@code u:<phone>}，未登录/游客 {@link #SCOPE_ANON}。 */
    private static String scopeOf(Context context) {
        String phone = ApiClient.signedInPhone(context);
        // An empty phone counts as signed out. A phone "x" gives scope "u:x", so the chapter key
        // for book "b1" is "u:x#b1_chapter".
        return (phone == null || phone.isEmpty()) ? SCOPE_ANON : SCOPE_USER_PREFIX + phone;
    }

    /** key = scope + {@link #SCOPE_SEP} + bookId + 字段后缀。 */
    private static String keyOf(String scope, String bookId, String suffix) {
        // Example: scope "anon", bookId "b42", suffix "_offset" → "anon#b42_offset". Every key
        // built here contains '#', so dropLegacyKeys never removes it.
        return scope + SCOPE_SEP + bookId + suffix;
    }

    private static SharedPreferences prefs(Context context) {
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (!legacyCleaned) {
            // 每个进程首次取用时清理一次旧格式 key
            dropLegacyKeys(p);
        }
        return p;
    }

    /**
     * 删除不含 {@link #SCOPE_SEP} 的旧格式 key，新格式记录不受影响。
     */
    private static void dropLegacyKeys(SharedPreferences p) {
        // Set before reading, so the flag is already true on the early return for an empty file.
        legacyCleaned = true;
        Map<String, ?> all = p.getAll();
        if (all.isEmpty()) {
            return;
        }
        List<String> stale = null;
        for (String k : all.keySet()) {
            // The list is created only when the first key without '#' is found; all such keys are
            // then removed in a single apply().
            if (k.indexOf(SCOPE_SEP) < 0) {
                (stale == null ? (stale = new ArrayList<>(4)) : stale).add(k);
            }
        }
        if (stale != null) {
            SharedPreferences.Editor e = p.edit();
            for (String k : stale) {
                e.remove(k);
            }
            e.apply();
        }
    }
}
