/*
 * Stores the reader's text size level, Chinese typeface, Latin typeface and chapter hint seconds
 * in the "reader_settings" SharedPreferences, and turns the two typeface choices into real
 * Typeface objects. The typeface and size preferences are kept as string ids and the hint as an
 * int. Each getter maps a missing or unknown id back to its default, so callers always get a
 * non-null enum. Resolved Typefaces are cached in two static arrays indexed by enum ordinal.
 * resolveTypeface and preloadAllAsync fill the Chinese cache and resolveLatinTypeface fills the
 * Latin one; once a slot is set, later calls return it without touching assets. The language-based
 * entry points send "en" to the Latin preference and every other value, including null, to the
 * Chinese one.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 阅读器偏好：正文字号 + 字体（中文与拉丁文分别设置）+ 章回提示秒数，持久化到 SharedPreferences。
 * <p>
 * 解析出的 {@link Typeface} 按枚举 ordinal 缓存在 {@link #TYPEFACE_CACHE} /
 * {@link #LATIN_TYPEFACE_CACHE} 中，首次解析后复用。
 */
public final class ReaderSettingsManager {

    /**
     * Used when no hint value has been stored; both the getter and the setter clamp values into 0
     * to CHAPTER_HINT_MAX_SECONDS.
     */
    public static final int CHAPTER_HINT_DEFAULT_SECONDS = 3;
    public static final int CHAPTER_HINT_MAX_SECONDS = 10;

    /** 字号档位：{@link #sp} 为该档字号（sp）。 */
    public enum TextSizeLevel {
        SMALL("small", 16f),
        MEDIUM("medium", 18f),
        LARGE("large", 21f),
        XLARGE("xlarge", 24f);

        final String id;
        final float sp;

        TextSizeLevel(String id, float sp) {
            this.id = id;
            this.sp = sp;
        }

        /** 档位字号（sp）。 */
        public float getSp() {
            return sp;
        }

        public String getId() {
            return id;
        }

        /**
         * Linear lookup by stored id; null or an id matching no level gives null, and getTextSize
         * replaces that null with the default.
         */
        public static TextSizeLevel fromId(String id) {
            if (id == null) {
                return null;
            }
            for (TextSizeLevel level : values()) {
                if (level.id.equals(id)) {
                    return level;
                }
            }
            return null;
        }
    }

    /**
     * 中文字体偏好枚举；{@code assetName} 为 null 时使用系统字体 {@code fallbackFamily}。
     */
    public enum ReaderTypeface {
        /**
         * KAITI is the only entry with both a primary and a fallback asset, so it is the only one
         * that reaches the merged fallback-chain branch of loadTypeface.
         */
        KAITI("kaiti", "楷体", "MaShanZheng-Regular.ttf", "LXGWWenKai-Regular.ttf", "serif"),
        /**
         * Primary asset only, so loadTypeface takes the single-file branch and drops to system
         * serif if the file cannot be loaded.
         */
        XINGKAI("xingkai", "行楷", "ZhiMangXing-Regular.ttf", null, "serif"),
        /**
         * No asset, so this resolves straight to the system "serif" family and hasFontFile reports
         * true.
         */
        LISHU("lishu", "隶书", null, null, "serif"),
        SONGTI("songti", "宋体", null, null, "serif");

        final String id;
        /** 用户可见名称。 */
        final String label;
        /** assets/fonts/ 下主字体文件名；null 时使用系统字体。 */
        final String assetName;
        /** 与主字体合成回退链的备用字体文件名；null 表示无。 */
        final String fallbackAssetName;
        /** 系统字体族名（无可用字体文件时使用）。 */
        final String fallbackFamily;

        ReaderTypeface(String id, String label, String assetName, String fallbackAssetName,
                       String fallbackFamily) {
            this.id = id;
            this.label = label;
            this.assetName = assetName;
            this.fallbackAssetName = fallbackAssetName;
            this.fallbackFamily = fallbackFamily;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public static ReaderTypeface fromId(String id) {
            if (id == null) {
                return null;
            }
            for (ReaderTypeface t : values()) {
                if (t.id.equals(id)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * 拉丁文(=英文)字体偏好,与中文 {@link ReaderTypeface} 独立持久化。
     */
    public enum LatinTypeface {
        /**
         * Neither entry has an asset, so resolveLatinTypeface returns systemBase for both and
         * hasFontFile returns true for both.
         */
        SERIF("serif", "衬线", null, Typeface.SERIF),
        SANS("sans", "无衬线", null, Typeface.SANS_SERIF);

        final String id;
        /** 用户可见名称。 */
        final String label;
        /** assets/fonts/ 下的字体文件名;null 时直接使用系统字体。 */
        final String assetName;
        /** 回退到的系统基准字体。 */
        final Typeface systemBase;

        LatinTypeface(String id, String label, String assetName, Typeface systemBase) {
            this.id = id;
            this.label = label;
            this.assetName = assetName;
            this.systemBase = systemBase;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public static LatinTypeface fromId(String id) {
            if (id == null) {
                return null;
            }
            for (LatinTypeface t : values()) {
                if (t.id.equals(id)) {
                    return t;
                }
            }
            return null;
        }
    }

    private static final String TAG = "ReaderSettings";

    /**
     * Also holds the chapter hint int under KEY_CHAPTER_HINT_SECONDS; all other values are enum id
     * strings.
     */
    private static final String PREF = "reader_settings";
    private static final String KEY_TEXT_SIZE = "text_size_level";
    private static final String KEY_TYPEFACE = "typeface_id";
    /** 拉丁(英文)字体偏好键,与中文 {@link #KEY_TYPEFACE} 独立持久化。 */
    private static final String KEY_TYPEFACE_LATIN = "typeface_latin";
    /** 字体文件目录（assets/ 下）。 */
    private static final String FONT_DIR = "fonts/";
    /** 章回提示停留秒数偏好键。 */
    private static final String KEY_CHAPTER_HINT_SECONDS = "chapter_hint_seconds";

    /** 缺省字号档位。 */
    private static final TextSizeLevel DEFAULT_SIZE = TextSizeLevel.MEDIUM;
    /** 缺省字体：楷体。 */
    private static final ReaderTypeface DEFAULT_TYPEFACE = ReaderTypeface.KAITI;
    /** 拉丁缺省字体:衬线。 */
    private static final LatinTypeface DEFAULT_LATIN_TYPEFACE = LatinTypeface.SERIF;

    /** 以 {@link ReaderTypeface#ordinal()} 直索引的字体缓存。 */
    private static final Typeface[] TYPEFACE_CACHE = new Typeface[ReaderTypeface.values().length];

    /** 拉丁字体缓存(以 {@link LatinTypeface#ordinal()} 直索引)。 */
    private static final Typeface[] LATIN_TYPEFACE_CACHE =
            new Typeface[LatinTypeface.values().length];

    private ReaderSettingsManager() {
    }

    public static TextSizeLevel getTextSize(Context context) {
        // A missing key yields the default id; a stored id that matches no level falls back to
        // DEFAULT_SIZE on the next line.
        String id = prefs(context).getString(KEY_TEXT_SIZE, DEFAULT_SIZE.id);
        TextSizeLevel level = TextSizeLevel.fromId(id);
        return level != null ? level : DEFAULT_SIZE;
    }

    public static void setTextSize(Context context, TextSizeLevel level) {
        // Null arguments are ignored silently; apply() updates the in-memory prefs at once, so a
        // following getTextSize already sees the new level.
        if (context == null || level == null) {
            return;
        }
        prefs(context).edit().putString(KEY_TEXT_SIZE, level.id).apply();
    }

    public static ReaderTypeface getTypeface(Context context) {
        String id = prefs(context).getString(KEY_TYPEFACE, DEFAULT_TYPEFACE.id);
        ReaderTypeface typeface = ReaderTypeface.fromId(id);
        return typeface != null ? typeface : DEFAULT_TYPEFACE;
    }

    public static void setTypeface(Context context, ReaderTypeface typeface) {
        if (context == null || typeface == null) {
            return;
        }
        prefs(context).edit().putString(KEY_TYPEFACE, typeface.id).apply();
    }

    /** 当前拉丁(英文)字体偏好。 */
    public static LatinTypeface getLatinTypeface(Context context) {
        String id = prefs(context).getString(KEY_TYPEFACE_LATIN, DEFAULT_LATIN_TYPEFACE.id);
        LatinTypeface typeface = LatinTypeface.fromId(id);
        return typeface != null ? typeface : DEFAULT_LATIN_TYPEFACE;
    }

    public static void setLatinTypeface(Context context, LatinTypeface typeface) {
        if (context == null || typeface == null) {
            return;
        }
        prefs(context).edit().putString(KEY_TYPEFACE_LATIN, typeface.id).apply();
    }

    /**
     * 按语言分发持久化偏好：英文取拉丁字体、其余（含 null=中文）取中文字体。
     * 返回 {@link ReaderTypeface} 或 {@link LatinTypeface}，调用方用 instanceof 分流。
     */
    public static Object getTypefaceFor(Context context, String language) {
        // Returns Object because the two enums share no common type; " EN " gives a LatinTypeface,
        // while "zh" or null gives a ReaderTypeface.
        return isEnglish(language) ? getLatinTypeface(context) : getTypeface(context);
    }

    /**
     * 按语言分发解析真实 {@link Typeface}：英文 → 拉丁字体，其余 → 中文字体。
     */
    public static Typeface resolveTypeface(Context context, String language) {
        if (isEnglish(language)) {
            return resolveLatinTypeface(context, getLatinTypeface(context));
        }
        return resolveTypeface(context);
    }

    /**
     * 拉丁字体 → {@link Typeface}（asset 缓存 / 无 asset 或加载失败时回退 {@link LatinTypeface#systemBase}）。
     */
    public static Typeface resolveLatinTypeface(Context context, LatinTypeface lt) {
        // The Latin cache is only ever written here, so the first result for an entry stays for
        // the whole process, including a systemBase fallback after a failed asset load.
        int index = lt.ordinal();
        Typeface cached = LATIN_TYPEFACE_CACHE[index];
        if (cached != null) {
            return cached;
        }
        Typeface tf = null;
        if (lt.assetName != null) {
            tf = tryLoadAsset(context.getApplicationContext().getAssets(), lt.assetName);
        }
        if (tf == null) {
            tf = lt.systemBase;
        }
        LATIN_TYPEFACE_CACHE[index] = tf;
        return tf;
    }

    /** 拉丁字体是否有可用字体资源:无 asset(系统字体)恒为 true;有 asset 则校验文件在位。 */
    public static boolean hasFontFile(Context context, LatinTypeface lt) {
        // Opens and at once closes the asset to probe that it exists; any exception, such as for a
        // missing file, yields false. It does not check that the file is a valid font.
        if (lt.assetName == null) {
            return true;
        }
        try {
            context.getApplicationContext().getAssets().open(FONT_DIR + lt.assetName).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 英文判定:语言代码为 "en"(忽略大小写与首尾空白)。 */
    private static boolean isEnglish(String language) {
        // Trims before comparing, so " En " counts as English, while "en-US" does not and is
        // treated as Chinese.
        return language != null && "en".equalsIgnoreCase(language.trim());
    }

    /** 用户设置的章回提示停留秒数,限制在 0 ~ {@link #CHAPTER_HINT_MAX_SECONDS}。 */
    public static int getChapterHintSeconds(Context context) {
        // A missing value reads as 3; a stored out-of-range value such as 15 reads back as 10.
        return clampChapterHintSeconds(prefs(context)
                .getInt(KEY_CHAPTER_HINT_SECONDS, CHAPTER_HINT_DEFAULT_SECONDS));
    }

    /** 设置章回提示停留秒数。 */
    public static void setChapterHintSeconds(Context context, int seconds) {
        if (context == null) {
            return;
        }
        prefs(context).edit()
                .putInt(KEY_CHAPTER_HINT_SECONDS, clampChapterHintSeconds(seconds))
                .apply();
    }

    /**
     * Examples: -2 → 0, 7 → 7, 25 → 10.
     */
    private static int clampChapterHintSeconds(int seconds) {
        if (seconds < 0) {
            return 0;
        }
        return Math.min(seconds, CHAPTER_HINT_MAX_SECONDS);
    }

    /** 按当前偏好解析真实 {@link Typeface}。 */
    public static Typeface resolveTypeface(Context context) {
        return resolveTypeface(context, getTypeface(context));
    }

    /** 解析指定中文字体，优先取缓存，未缓存则加载并写入缓存。 */
    public static Typeface resolveTypeface(Context context, ReaderTypeface type) {
        // The assignment both stores and returns the loaded value, so the next call for the same
        // type returns from the cache without reading assets.
        int index = type.ordinal();
        Typeface cached = TYPEFACE_CACHE[index];
        if (cached != null) {
            return cached;
        }
        return TYPEFACE_CACHE[index] = loadTypeface(context, type);
    }

    /**
     * 预加载所有中文字体到内存缓存（后台线程异步加载，不阻塞 UI）。
     * 加载结束后回调在主线程执行。
     */
    public static void preloadAllAsync(Context context, Runnable onLoaded) {
        // With no context nothing is loaded, but the callback still runs, synchronously on the
        // caller's thread.
        if (context == null) {
            if (onLoaded != null) onLoaded.run();
            return;
        }
        // Only the application context is captured, so the background thread does not keep the
        // passed Context (for example an Activity) alive.
        Context appCtx = context.getApplicationContext();
        // Each call starts a new thread. Already-cached types are skipped, and a type whose load
        // throws is logged and left null, so a later resolveTypeface retries it.
        new Thread(() -> {
            for (ReaderTypeface type : ReaderTypeface.values()) {
                if (TYPEFACE_CACHE[type.ordinal()] != null) {
                    continue; // 已缓存
                }
                try {
                    TYPEFACE_CACHE[type.ordinal()] = loadTypeface(appCtx, type);
                } catch (Exception e) {
                    Log.w(TAG, "预加载失败: " + type.id, e);
                }
            }
            if (onLoaded != null) {
                // Posted to the main looper after every type has been attempted, even if some
                // failed; isLoaded tells which slots were actually filled.
                new Handler(Looper.getMainLooper()).post(onLoaded);
            }
        }, "typeface-preload").start();
    }

    /** 字体是否已在内存缓存中（判断预加载是否完成）。 */
    public static boolean isLoaded(ReaderTypeface type) {
        // Also true when the cached value is a system-font fallback rather than the asset font.
        return TYPEFACE_CACHE[type.ordinal()] != null;
    }

    /** 构建 {@link Typeface}：无 asset → 系统字体；无备用字体 → 直接加载主字体；
     *  有备用字体且 API&ge;29 → 合成回退链；API&lt;29 → 改用备用字体。
     *  任一步失败都降级返回已拿到的最好结果，不抛异常。 */
    private static Typeface loadTypeface(Context context, ReaderTypeface type) {
        // 无 asset（隶书/宋体）→ 直接构 Typeface，不需 AssetManager
        if (type.assetName == null) {
            // LISHU and SONGTI end here with system "serif"; no AssetManager is needed.
            return Typeface.create(type.fallbackFamily, Typeface.NORMAL);
        }

        AssetManager assets = context.getApplicationContext().getAssets();

        // 无备用字体（行楷）：直接加载主字体
        if (type.fallbackAssetName == null) {
            try {
                // An exception from createFromAsset, such as for a missing file, is caught below
                // and leads to the system family.
                Typeface primary = Typeface.createFromAsset(assets, FONT_DIR + type.assetName);
                if (primary != null) {
                    Log.i(TAG, "已加载字体: " + FONT_DIR + type.assetName);
                    return primary;
                }
            } catch (Exception e) {
                Log.i(TAG, "字体文件缺失，降级系统字体: " + type.assetName);
            }
            return Typeface.create(type.fallbackFamily, Typeface.NORMAL);
        }

        // 有备用字体（楷体）：合成回退链
        Typeface primary = tryLoadAsset(assets, type.assetName);
        // Both files are first loaded as standalone Typefaces, which serve as the results whenever
        // the merged chain is not built. For KAITI: primary missing with fallback present →
        // fallback; both missing → system serif.
        Typeface fallback = tryLoadAsset(assets, type.fallbackAssetName);

        // 主字体缺失：用备用字体或系统字体
        if (primary == null) {
            if (fallback != null) {
                Log.i(TAG, "主字体缺失，改用回退字体: " + type.fallbackAssetName);
                return fallback;
            }
            return Typeface.create(type.fallbackFamily, Typeface.NORMAL);
        }

        // Typeface.CustomFallbackBuilder 需 API 29；更低版本无法合并，改用覆盖完整的备用字体
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 the fallback alone is returned when it loaded, otherwise the primary.
            if (fallback != null) {
                Log.i(TAG, "API<29，改用完整覆盖的回退字体: " + type.fallbackAssetName);
                return fallback;
            }
            return primary;
        }

        // API 29 or higher but the fallback failed to load: the primary alone is returned.
        if (fallback == null) {
            return primary;
        }

        try {
            // Font.Builder opens both assets again instead of reusing the Typefaces loaded above.
            // Any exception here, such as an IOException from build(), returns the primary
            // Typeface.
            FontFamily fontPrimary = new FontFamily.Builder(
                    new Font.Builder(assets, FONT_DIR + type.assetName).build())
                    .build();
            FontFamily fontFallback = new FontFamily.Builder(
                    new Font.Builder(assets, FONT_DIR + type.fallbackAssetName).build())
                    .build();
            // The merged Typeface draws glyphs from the primary family and turns to the fallback
            // family for characters the primary lacks.
            Typeface merged = new Typeface.CustomFallbackBuilder(fontPrimary)
                    .addCustomFallback(fontFallback)
                    .build();
            Log.i(TAG, "已加载字体（含回退链）: " + type.assetName + " → " + type.fallbackAssetName);
            return merged;
        } catch (Exception e) {
            Log.w(TAG, "构建回退链失败，改用回退字体: " + e.getMessage());
            return primary;
        }
    }

    /** 尝试加载单个字体文件；失败返回 null（不抛异常）。assetName 为 null 时返回 null。 */
    private static Typeface tryLoadAsset(AssetManager assets, String assetName) {
        if (assetName == null) return null;
        try {
            // The name is resolved under assets/fonts/; an exception from createFromAsset, such as
            // for a missing file, is turned into null by the catch.
            Typeface tf = Typeface.createFromAsset(assets, FONT_DIR + assetName);
            if (tf != null) {
                Log.i(TAG, "已加载字体: " + FONT_DIR + assetName);
            }
            return tf;
        } catch (Exception e) {
            Log.i(TAG, "字体加载失败: " + assetName + " → " + e.getMessage());
            return null;
        }
    }

    /** 探测 {@link ReaderTypeface} 的主字体文件是否存在。无 asset（隶书/宋体）→ true（系统字体天然可用）。 */
    public static boolean hasFontFile(Context context, ReaderTypeface type) {
        if (type.assetName == null) return true; // 无 asset → 系统字体天然可用
        try {
            AssetManager assets = context.getApplicationContext().getAssets();
            // Only the primary file is probed. For KAITI this reports false when the primary is
            // absent, even though loadTypeface could still use the fallback, and true when only
            // the fallback is absent.
            assets.open(FONT_DIR + type.assetName).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same private prefs file is reached from any Context
        // passed in.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

}
