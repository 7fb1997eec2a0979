/*
 * Static price store for books, with per-book prices, built-in prices parsed once at class load,
 * and Chinese and English fallback prices. init stores the application context and restores every
 * value from SharedPreferences; before that, persist writes nothing. Each setter filters its
 * input, returns early when nothing changed, otherwise rewrites the whole store and notifies
 * listeners on the main thread. unitPriceCents(BookManifest) picks the cached price, then the
 * built-in one, then the language fallback. pendingPriceNotice and the format helpers build on it.
 */
package com.example.classicnovelsreader.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书籍售价的本地缓存 + 单一收口。
 *
 * <p>按书售价经 {@link #setProductPrices} 写入；{@link #unitPriceCents(BookManifest)}
 * 依次取缓存价、内置价，都取不到时按语言回落到全局兜底价。
 *
 * <p>持久化：价格与涨价预告持久化到 SharedPreferences，{@link #init} 时从缓存恢复。
 *
 * <p>价格变更通知：已显示价格的页面靠 {@link PriceChangeListener} 收到通知后重新取价；
 * 回调统一派到主线程。
 *
 * <p>涨价预告：经 {@link #setPriceNotices} 写入，由 {@link #pendingPriceNotice} 查询。
 */
public final class BookSku {

    private static final String TAG = "BookSku";

    /**
     * Prices, notices and both fallback prices share this one preferences file.
     */
    private static final String PREF = "reader_sku_cache";
    /** SharedPreferences 键前缀：{@code book.}{bookId} -> 售价（分，int）。 */
    private static final String KEY_BOOK_PREFIX = "book.";
    /** SharedPreferences 键前缀：{@code notice.}{bookId} -> 涨价预告（"cents:effectiveAtMillis"）。 */
    private static final String KEY_NOTICE_PREFIX = "notice.";
    /** 全局中文兜底价的缓存键（分）。 */
    private static final String KEY_UNIT_ZH = "unit_zh";
    /** 全局英文兜底价的缓存键（分）。 */
    private static final String KEY_UNIT_EN = "unit_en";

    /** 中文书兜底价（分）。 */
    public static final int DEFAULT_UNIT_PRICE_CENTS = 1990;

    /** 英文书兜底价（分），与中文同价。 */
    public static final int ENGLISH_UNIT_PRICE_CENTS = 1990;

    /** 当前生效的中文兜底价（分）。 */
    private static volatile int unitPriceCents = DEFAULT_UNIT_PRICE_CENTS;
    /** 当前生效的英文兜底价（分）。 */
    private static volatile int englishUnitPriceCents = ENGLISH_UNIT_PRICE_CENTS;

    /** 按书售价缓存；可能在非主线程写入，故用线程安全结构。 */
    private static final Map<String, Integer> PRICE_BY_BOOK = new ConcurrentHashMap<>();

    /**
     * 内置价目表：bookId -> 售价（分），由内置的 JSON 串解析得到，启动后只读。
     * 为 {@link #unitPriceCents(BookManifest)} 中缓存价之后的第二档。
     */
    private static final Map<String, Integer> BUILTIN_PRICE_BY_BOOK = parseBuiltinPrices();

    /**
     * 把形如 {@code {"bookId":cents,...}} 的内置串逐条拆分解析；
     * 键为空或金额非正整数的条目跳过。
     */
    private static Map<String, Integer> parseBuiltinPrices() {
        // Returned as-is on empty input, so the built-in table may be empty.
        Map<String, Integer> out = new HashMap<>();
        String json = null;
        try {
            json = "{\"sg\":1990}";
        } catch (Throwable ignored) {
        }
        // Blank input yields an empty table, and lookups then go straight from cache to the
        // fallback price.
        if (json == null || json.trim().isEmpty()) {
            return out;
        }
        String body = json.trim();
        // Outer braces are stripped one at a time, so a string missing either brace still parses.
        if (body.startsWith("{")) {
            body = body.substring(1);
        }
        if (body.endsWith("}")) {
            body = body.substring(0, body.length() - 1);
        }
        // For {"a":100,"b":-5,"":3}, only a maps to 100; b is dropped for a non-positive amount
        // and the third pair for an empty key.
        for (String pair : body.split(",")) {
            int colon = pair.indexOf(':');
            // A pair with no colon (-1) or a leading colon (0) is skipped.
            if (colon <= 0) {
                continue;
            }
            // Quotes are removed anywhere in the key, after trimming.
            String bookId = pair.substring(0, colon).trim().replace("\"", "");
            String value = pair.substring(colon + 1).trim();
            if (bookId.isEmpty()) {
                continue;
            }
            try {
                // Non-numeric values throw here and the pair is skipped.
                int cents = Integer.parseInt(value);
                if (cents > 0) {
                    out.put(bookId, cents);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /** 按 bookId 缓存当前的涨价预告。 */
    private static final Map<String, PriceNotice> NOTICE_BY_BOOK = new ConcurrentHashMap<>();

    /** 价格变更监听。回调统一派到主线程。 */
    public interface PriceChangeListener {

        void onPricesChanged();
    }

    /** CopyOnWriteArrayList：通知时迭代安全。 */
    private static final List<PriceChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile Context appContext;

    private static Handler mainHandler;

    private BookSku() {
    }

    /** 初始化：从本地缓存恢复单价，并记录内置价目表状态。 */
    public static void init(Context context) {
        // A null context leaves everything in its class-load defaults.
        if (context == null) {
            return;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // Loading runs before the log lines, so the logged fallback prices are the restored ones.
        loadCache();
        // 启动自检：内置价目表为空时打一行警告，便于在 logcat 中发现。
        if (BUILTIN_PRICE_BY_BOOK.isEmpty()) {
            // Logs the fallback prices that lookups will fall back to.
            Log.w(TAG, "内置价目表为空（打包时未读到数据库 / 无上架商品），按书目取价"
                    + "将回落到语言常量：中文 " + unitPriceCents + " 分 / 英文 " + englishUnitPriceCents + " 分");
        } else {
            Log.i(TAG, "内置价目表已载入（" + BUILTIN_PRICE_BY_BOOK.size() + " 本）：" + BUILTIN_PRICE_BY_BOOK);
        }
    }

    /** 注册价格变更监听。重复注册会被忽略。 */
    public static void addPriceChangeListener(PriceChangeListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removePriceChangeListener(PriceChangeListener listener) {
        LISTENERS.remove(listener);
    }

    private static void loadCache() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Missing keys read as the built-in constants.
        int savedZh = sp.getInt(KEY_UNIT_ZH, DEFAULT_UNIT_PRICE_CENTS);
        int savedEn = sp.getInt(KEY_UNIT_EN, ENGLISH_UNIT_PRICE_CENTS);
        // Saved values of zero or less are ignored, so the current in-memory price stays.
        if (savedZh > 0) {
            unitPriceCents = savedZh;
        }
        if (savedEn > 0) {
            englishUnitPriceCents = savedEn;
        }
        // Both maps are cleared before the scan, so entries absent from the file do not linger.
        PRICE_BY_BOOK.clear();
        NOTICE_BY_BOOK.clear();
        // The type checks skip entries whose stored type does not match. Keys such as unit_zh
        // match neither prefix. A key "book.hlm" holding 2990 becomes hlm -> 2990.
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            String key = entry.getKey();
            Object raw = entry.getValue();
            if (key == null || raw == null) {
                continue;
            }
            if (key.startsWith(KEY_BOOK_PREFIX) && raw instanceof Integer) {
                Integer cents = (Integer) raw;
                if (cents > 0) {
                    PRICE_BY_BOOK.put(key.substring(KEY_BOOK_PREFIX.length()), cents);
                }
            } else if (key.startsWith(KEY_NOTICE_PREFIX) && raw instanceof String) {
                PriceNotice notice = PriceNotice.decode((String) raw);
                if (notice != null) {
                    NOTICE_BY_BOOK.put(key.substring(KEY_NOTICE_PREFIX.length()), notice);
                }
            }
        }
        Log.i(TAG, "价格缓存已载入: " + PRICE_BY_BOOK + " / 预告: " + NOTICE_BY_BOOK.size());
    }

    private static void persist() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Both fallback prices are written on every save, whichever setter called.
        editor.putInt(KEY_UNIT_ZH, unitPriceCents);
        editor.putInt(KEY_UNIT_EN, englishUnitPriceCents);
        // 清掉旧的单书价与预告条目（按前缀），再把当前内存全量写回。
        for (String key : new ArrayList<>(sp.getAll().keySet())) {
            if (key.startsWith(KEY_BOOK_PREFIX) || key.startsWith(KEY_NOTICE_PREFIX)) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, Integer> entry : PRICE_BY_BOOK.entrySet()) {
            editor.putInt(KEY_BOOK_PREFIX + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, PriceNotice> entry : NOTICE_BY_BOOK.entrySet()) {
            editor.putString(KEY_NOTICE_PREFIX + entry.getKey(), entry.getValue().encode());
        }
        editor.apply();
    }

    private static void notifyPricesChanged() {
        if (LISTENERS.isEmpty()) {
            return;
        }
        // Same dispatch as the shelf cache: synchronous on the main thread, otherwise posted to a
        // lazily created main-thread Handler.
        Runnable task = () -> {
            for (PriceChangeListener listener : LISTENERS) {
                listener.onPricesChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            synchronized (BookSku.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(task);
        }
    }

    /** 全局中文兜底单价（分）。 */
    public static int unitPriceCents() {
        return unitPriceCents;
    }

    /** 返回该书的单价（分）。取数优先级：
     *  A. 缓存：{@link #PRICE_BY_BOOK}（经 {@link #setProductPrices} 写入）；
     *  B. 内置：{@link #BUILTIN_PRICE_BY_BOOK}；
     *  C. 兜底：按语言回退，英文书走英文兜底价，其余走 {@link #unitPriceCents()}。 */
    public static int unitPriceCents(BookManifest manifest) {
        // A cached price of 2990 wins over any built-in price. If the cache lacks the book or
        // holds zero or less, the built-in table is tried.
        if (manifest != null) {
            String bookId = manifest.getBookId();
            Integer cents = PRICE_BY_BOOK.get(bookId);
            if (cents == null || cents <= 0) {
                cents = BUILTIN_PRICE_BY_BOOK.get(bookId);
            }
            if (cents != null && cents > 0) {
                return cents;
            }
        }
        // An English book found in neither map gets the English fallback. A null manifest counts
        // as non-English and gets the Chinese fallback.
        return isEnglish(manifest) ? englishUnitPriceCents : unitPriceCents;
    }

    /**
     * 设置当前生效的中文兜底价（分）。负数忽略；有变化才持久化并通知监听者。
     */
    public static void setUnitPriceCents(int cents) {
        // Zero is accepted here and persisted.
        if (cents < 0 || cents == unitPriceCents) {
            return;
        }
        unitPriceCents = cents;
        persist();
        notifyPricesChanged();
    }

    /**
     * 设置当前生效的英文兜底价（分）。负数忽略；有变化才持久化并通知监听者。
     */
    public static void setEnglishUnitPriceCents(int cents) {
        if (cents < 0 || cents == englishUnitPriceCents) {
            return;
        }
        englishUnitPriceCents = cents;
        persist();
        notifyPricesChanged();
    }

    /**
     * 整体替换各书单价（分）：bookId -> cents，空 id 与非正金额被丢弃。
     * 有变化才持久化并通知监听者。
     */
    public static void setProductPrices(Map<String, Integer> prices) {
        // Only entries with a non-empty id and a positive amount survive, so {hlm: 0} becomes an
        // empty map.
        Map<String, Integer> valid = new HashMap<>();
        if (prices != null) {
            for (Map.Entry<String, Integer> entry : prices.entrySet()) {
                String bookId = entry.getKey();
                Integer cents = entry.getValue();
                if (bookId == null || bookId.isEmpty() || cents == null || cents <= 0) {
                    continue;
                }
                valid.put(bookId, cents);
            }
        }
        // Map.equals compares entries, so the HashMap and the concurrent map compare equal when
        // they hold the same pairs.
        if (valid.equals(PRICE_BY_BOOK)) {
            return;
        }
        PRICE_BY_BOOK.clear();
        PRICE_BY_BOOK.putAll(valid);
        persist();
        notifyPricesChanged();
    }

    /** 当前缓存的各书单价快照（分），只读。 */
    public static Map<String, Integer> productPrices() {
        // A read-only view of the live map, so later setProductPrices calls show through it.
        return Collections.unmodifiableMap(PRICE_BY_BOOK);
    }

    /**
     * 整体替换各书的涨价预告（bookId -> notice），空 id 与 null 预告被丢弃。
     * 有变化才持久化并通知监听者。
     */
    public static void setPriceNotices(Map<String, PriceNotice> notices) {
        Map<String, PriceNotice> valid = new HashMap<>();
        if (notices != null) {
            for (Map.Entry<String, PriceNotice> entry : notices.entrySet()) {
                // Notices are not checked for positive values here, unlike decode.
                if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null) {
                    continue;
                }
                valid.put(entry.getKey(), entry.getValue());
            }
        }
        // PriceNotice.equals compares cents and time, so equal notices built as new objects still
        // hit this shortcut.
        if (valid.equals(NOTICE_BY_BOOK)) {
            return;
        }
        NOTICE_BY_BOOK.clear();
        NOTICE_BY_BOOK.putAll(valid);
        persist();
        notifyPricesChanged();
    }

    /**
     * 该书当前是否有待生效的涨价预告：存在预告、尚未到生效时间、且预告价与现价不同。
     * 返回 null 表示无需提示。
     */
    public static PriceNotice pendingPriceNotice(BookManifest manifest) {
        if (manifest == null) {
            return null;
        }
        PriceNotice notice = NOTICE_BY_BOOK.get(manifest.getBookId());
        if (notice == null) {
            return null;
        }
        // A notice whose time is now or past is treated as already in effect and not shown.
        if (notice.effectiveAtMillis <= System.currentTimeMillis()) {
            return null;
        }
        // With a future notice at 2990 and a current price of 1990, the notice is returned; once
        // the current price is 2990, the result is null.
        if (notice.cents == unitPriceCents(manifest)) {
            return null;
        }
        return notice;
    }

    /** 把毫秒时间戳格式化成「yyyy年M月d日」样式。 */
    public static String formatNoticeDate(long millis) {
        // A new formatter is built per call, using the device's default time zone.
        return new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(millis));
    }

    /** 总价（分）= 当前单价 × 书数。书数 <1 按 1 处理。 */
    public static int totalCents(int titleCount) {
        // Uses the global Chinese fallback, not per-book prices. With a price of 1990, 0 books
        // gives 1990 and 3 books give 5970.
        return unitPriceCents() * Math.max(1, titleCount);
    }

    /** 批量版本：各书按各自价格取价再求和；列表为空时返回全局单价。 */
    public static int totalCents(List<BookManifest> manifests) {
        if (manifests == null || manifests.isEmpty()) {
            // An empty or null list charges one unit, not zero.
            return unitPriceCents();
        }
        int total = 0;
        for (BookManifest manifest : manifests) {
            // Each book is priced through the cache, then built-in, then fallback chain.
            total += unitPriceCents(manifest);
        }
        return total;
    }

    /** 把"分"格式化成金额字符串，如 1990 -> "¥ 19.90"。 */
    public static String formatPrice(int cents) {
        // 1990 becomes "¥ 19.90" and 5 becomes "¥ 0.05".
        return String.format(Locale.CHINA, "¥ %d.%02d", cents / 100, cents % 100);
    }

    public static String formatUnitPrice() {
        return formatPrice(unitPriceCents());
    }

    /** 该书的单本单价字符串（如 ¥ 19.90）。 */
    public static String formatUnitPrice(BookManifest manifest) {
        return formatPrice(unitPriceCents(manifest));
    }

    /** 该书单本单价加年费单位的样式（如 "¥ 19.90 / 年"）。 */
    public static String formatUnitPricePerYear(BookManifest manifest) {
        // Gives "¥ 19.90 / 年" for a book priced 1990.
        return formatUnitPrice(manifest) + " / 年";
    }

    private static boolean isEnglish(BookManifest manifest) {
        // Null-safe, so unitPriceCents(null) takes the Chinese fallback.
        return manifest != null && manifest.isEnglish();
    }

    /**
     * 涨价预告：某本书在 {@link #effectiveAtMillis} 之后生效的新价。
     * {@link #encode}/{@link #decode} 持久化用，格式 {@code "cents:effectiveAtMillis"}。
     */
    public static final class PriceNotice {

        /** 生效后价（分）。 */
        public final int cents;
        /** 生效时间点（毫秒戳）；<= 当前即已生效。 */
        public final long effectiveAtMillis;

        public PriceNotice(int cents, long effectiveAtMillis) {
            this.cents = cents;
            this.effectiveAtMillis = effectiveAtMillis;
        }

        String encode() {
            // 2990 at 123 ms encodes as "2990:123", which decode reads back.
            return cents + ":" + effectiveAtMillis;
        }

        static PriceNotice decode(String raw) {
            if (raw == null) {
                return null;
            }
            int sep = raw.indexOf(':');
            // "2990:" and ":5" are rejected before parsing; "abc:5" fails in parseInt and also
            // gives null.
            if (sep <= 0 || sep == raw.length() - 1) {
                return null;
            }
            try {
                int cents = Integer.parseInt(raw.substring(0, sep));
                long at = Long.parseLong(raw.substring(sep + 1));
                // Zero or negative values in either part make the stored entry invalid, and
                // loadCache drops it.
                return (cents > 0 && at > 0) ? new PriceNotice(cents, at) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PriceNotice)) return false;
            PriceNotice that = (PriceNotice) o;
            return cents == that.cents && effectiveAtMillis == that.effectiveAtMillis;
        }

        @Override
        public int hashCode() {
            // Folds the long's high and low halves, so equal notices get equal hashes as equals
            // requires.
            return 31 * cents + (int) (effectiveAtMillis ^ (effectiveAtMillis >>> 32));
        }
    }
}
