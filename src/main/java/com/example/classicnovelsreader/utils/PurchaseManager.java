/*
 * Keeps each book's unlock as an expiry time in milliseconds in private SharedPreferences, under
 * the manifest's unlock key or a key built from the book id. Reads go through getExpiresAt, which
 * also converts an old boolean flag into a one-year expiry. unlock, extend and unlockUntil never
 * move an expiry back and report the result through ApiClient.syncPurchase. applyFromServer, clear
 * and clearAll change only local data. remainingDays and formatExpiresAt turn an expiry into
 * display values, and isChapterFree decides free chapters from the manifest's free count.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookSku;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 书籍购买的本地解锁状态。
 *
 * <p>每本书一个到期时刻，存在 SharedPreferences「reader_purchase」，按
 * {@code BookManifest.getUnlockKey()} 分键（为空时退化到 bookId）。
 *
 * <p><b>有效期</b>：{@link #unlock} 存「到期时刻」= 当前 + 1 年；{@link #isUnlocked}
 * 比对到期时刻，过期即返回 false。{@link #extend} 在「当前到期时刻」（未过期）或「现在」
 * （已过期）基础上再加天数。
 */
public final class PurchaseManager {

    private static final String TAG = "PurchaseManager";

    /** 微信支付渠道标识。 */
    public static final String CHANNEL_WECHAT = "wechat";
    /** 支付宝渠道标识。 */
    public static final String CHANNEL_ALIPAY = "alipay";

    /**
     * 把调用方传入的支付渠道映射成已支持的标准值：alipay 原样返回，其余一律按 wechat；
     * 非 wechat 的值（含 null）打 WARN 提醒核对调用方。
     */
    static String normalizeChannel(String channel) {
        // The match is case-sensitive: "Alipay" is logged and mapped to wechat.
        if (CHANNEL_ALIPAY.equals(channel)) return CHANNEL_ALIPAY;
        if (!CHANNEL_WECHAT.equals(channel)) {
            Log.w(TAG, "未知支付渠道 [" + channel + "]，上报按 wechat 处理 —— 应在调用方修正"
                    + "（渠道来自 BasePayDetailActivity#getChannel）");
        }
        return CHANNEL_WECHAT;
    }

    private static final String PREF_NAME = "reader_purchase";
    /**
     * The expiry is stored under key + "_expires_at"; the bare key only ever held the old boolean
     * flag.
     */
    private static final String SUFFIX_EXPIRES_AT = "_expires_at";

    public static final int VALID_DAYS = 365; // 解锁有效期：1 年
    /**
     * A long constant, so VALID_DAYS * DAY_MS is computed in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000L;

    private PurchaseManager() {}

    private static SharedPreferences prefs(Context ctx) {
        // Always uses the application context, so any passed context reaches the same preference
        // file.
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** 标记键：优先用 unlockKey，退化到 "unlocked_" + bookId。 */
    private static String keyOf(BookManifest m) {
        String unlockKey = m.getUnlockKey();
        // A null or empty unlock key falls back, for example book id abc with no unlock key uses
        // unlocked_abc.
        return (unlockKey != null && !unlockKey.isEmpty()) ? unlockKey : ("unlocked_" + m.getBookId());
    }

    /**
     * 该书凭证的到期时刻（毫秒）；0 表示没有解锁记录。
     * 只有旧的布尔 {@code key=true} 而无到期时刻时，补一个「现在+1年」的到期时刻落盘并删除布尔键。
     */
    public static long getExpiresAt(Context ctx, BookManifest m) {
        if (m == null) return 0L;
        String key = keyOf(m);
        SharedPreferences sp = prefs(ctx);
        long expiresAt = sp.getLong(key + SUFFIX_EXPIRES_AT, 0L);
        if (expiresAt > 0L) return expiresAt;
        // 旧数据迁移：布尔键为 true 但没有到期时刻 → 视作「现在解锁，起 1 年有效」补写
        if (sp.getBoolean(key, false)) {
            // The migrated expiry and the removal of the boolean key go in one edit, so migration
            // happens only once; apply updates memory at once and writes to disk later.
            long migrated = System.currentTimeMillis() + VALID_DAYS * DAY_MS;
            sp.edit().putLong(key + SUFFIX_EXPIRES_AT, migrated).remove(key).apply();
            return migrated;
        }
        return 0L;
    }

    /** 该书是否已解锁且未过期。 */
    public static boolean isUnlocked(Context ctx, BookManifest m) {
        // Strictly greater: an expiry equal to now counts as expired, and 0 for no record is never
        // unlocked.
        return getExpiresAt(ctx, m) > System.currentTimeMillis();
    }

    /** 标记该书已解锁 1 年，返回到期时刻（毫秒）。 */
    public static long unlock(Context ctx, BookManifest m, String channel) {
        return extend(ctx, m, VALID_DAYS, channel);
    }

    /**
     * 延长该书的解锁期：把 {@code validDays} 天叠加到「当前到期时刻」（未过期）或「现在」
     * （已过期）之上，并上报购买记录。
     *
     * @return 续期后的到期时刻（毫秒）；{@code validDays} 非正按 1 年兜底。
     */
    public static long extend(Context ctx, BookManifest m, int validDays, String channel) {
        if (m == null) return 0L;
        int days = validDays > 0 ? validDays : VALID_DAYS;
        long now = System.currentTimeMillis();
        // Unexpired time is kept: with 10 days left, extending by 30 gives now + 40 days, while an
        // expired or missing record starts from now.
        long base = Math.max(now, getExpiresAt(ctx, m));
        long expiresAt = base + days * DAY_MS;
        return writeExpiresAt(ctx, m, expiresAt, channel);
    }

    /**
     * 把该书凭证的到期时刻设为 {@code max(本地, newExpiresAt)}（毫秒），并上报购买记录；
     * {@code newExpiresAt} 非正时按「现在+1年」。
     *
     * @return 写入后的到期时刻（毫秒）。
     */
    public static long unlockUntil(Context ctx, BookManifest m, long newExpiresAt, String channel) {
        if (m == null) return 0L;
        long target = newExpiresAt > 0 ? newExpiresAt : System.currentTimeMillis() + VALID_DAYS * DAY_MS;
        // A target earlier than the local expiry does not shorten it; the larger value is still
        // written and reported.
        long expiresAt = Math.max(getExpiresAt(ctx, m), target);
        return writeExpiresAt(ctx, m, expiresAt, channel);
    }

    /**
     * 按服务端到期时刻校正：写入 {@code max(本地, 服务端)}，只会前移。{@code serverExpiresAt}
     * 非正时不写并返回 0。纯本地写入，不上报。
     */
    public static long applyFromServer(Context ctx, BookManifest m, long serverExpiresAt) {
        if (m == null || serverExpiresAt <= 0) return 0L;
        return writeExpiresAtOnly(ctx, m, Math.max(getExpiresAt(ctx, m), serverExpiresAt));
    }

    /** 把到期时刻写为 {@code newExpiresAt} 并删除旧布尔键，不上报。 */
    private static long writeExpiresAtOnly(Context ctx, BookManifest m, long newExpiresAt) {
        String key = keyOf(m);
        // Dropping the bare key in the same edit stops getExpiresAt from migrating an old flag
        // later.
        prefs(ctx).edit()
                .putLong(key + SUFFIX_EXPIRES_AT, newExpiresAt)
                .remove(key)
                .apply();
        return newExpiresAt;
    }

    /** 写入到期时刻并上报购买记录（书 ID、到期时刻、单价、渠道）。 */
    private static long writeExpiresAt(Context ctx, BookManifest m, long expiresAt, String channel) {
        // The unlock is already stored locally before the purchase is reported.
        writeExpiresAtOnly(ctx, m, expiresAt);
        ApiClient.syncPurchase(ctx, m.getBookId(), expiresAt,
                BookSku.unitPriceCents(m), channel);
        return expiresAt;
    }

    /** 清掉全部解锁记录。纯本地、不上报。 */
    public static void clearAll(Context ctx) {
        // Wipes the whole reader_purchase file, old boolean flags included.
        prefs(ctx).edit().clear().apply();
    }

    /** 清掉单本的解锁凭证（到期时刻 + 旧布尔键）。纯本地、不上报。 */
    public static void clear(Context ctx, BookManifest m) {
        if (m == null) return;
        String key = keyOf(m);
        prefs(ctx).edit().remove(key + SUFFIX_EXPIRES_AT).remove(key).apply();
    }

    /** 该书解锁凭证剩余天数（向上取整）；未解锁 / 已过期返回 0。 */
    public static int remainingDays(Context ctx, BookManifest m) {
        return remainingDays(getExpiresAt(ctx, m));
    }

    /**
     * 由到期时刻算剩余天数（向上取整）；已过期返回 0。
     */
    public static int remainingDays(long expiresAt) {
        return remainingDaysAt(expiresAt, System.currentTimeMillis());
    }

    /** {@link #remainingDays(long)} 的注入 now 版。 */
    static int remainingDaysAt(long expiresAt, long now) {
        long diff = expiresAt - now;
        if (diff <= 0) return 0;
        // Rounds up: 1.5 days left shows 2, and 1 ms left shows 1.
        return (int) Math.ceil(diff / (double) DAY_MS);
    }

    /** 现在 + 365 天的时刻（毫秒）。 */
    public static long oneYearFromNow() {
        return System.currentTimeMillis() + VALID_DAYS * DAY_MS;
    }

    /** 把到期时刻格式化成「yyyy-MM-dd HH:mm」展示串；无有效时刻返回空串。 */
    public static String formatExpiresAt(long expiresAt) {
        if (expiresAt <= 0) return "";
        // A new formatter is made on each call; it uses the device time zone with Locale.CHINA.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(expiresAt));
    }

    /** 该章是否免费可看：序号不超过 freeCount 的章免费。 */
    public static boolean isChapterFree(BookManifest m, int chapterIdx) {
        // The index is compared directly with the free count: with a free count of 3, chapters up
        // to and including 3 are free.
        return m != null && chapterIdx <= m.getFreeCount();
    }
}
