/*
 * Loads a per-book catalog of maps off the main thread and parses it into a list of regional maps
 * plus an optional overview map. loadAsync runs its work on one shared background thread. It uses
 * the cache file if it is younger than six hours. Otherwise it tries each candidate host from
 * RemoteConfig in order, retrying a host once only after a timeout, and saves a downloaded body
 * through a temp file and a rename. After that it falls back to the stale cache and then to the
 * bundled asset. The same text is parsed twice, once for regions and once for the overview, and
 * both results are posted to the main thread.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.classicnovelsreader.model.MapOverview;
import com.example.classicnovelsreader.model.RegionMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提供一本书的“地图清单”（maps.json）：
 * <ul>
 *   <li>这本书的【全图】（{@code overview}，无则 null）；</li>
 *   <li>这本书的【州/郡/国详图】（{@code atlases}，无则空列表）。</li>
 * </ul>
 *
 * <h3>来源与缓存</h3>
 * 清单从 {@link RemoteConfig} 列出的候选源下载，并缓存在本机
 * {@code cacheDir/maps/<bookKey>.json}，6 小时内复用。服务器不可达时，
 * 先用过期缓存兜底，再读 assets 里的内置副本；解析结果的详图列表
 * <strong>绝不为 null</strong>，最多是空列表。
 *
 * <h3>清单格式</h3>
 * <pre>
 * {
 *   "overview": {                      // 可选：全图项，可省略或写 null
 *     "file": "00-aldoria.jpg",        // 必填：图片文件名
 *     "id": "aldoria", "title": "全图", // 可选
 *     "legend": "...",                 // 可选：图例说明
 *     "credit": "...",                 // 可选：来源说明
 *     "creditShort": "..."             // 可选：精简版来源说明
 *   },
 *   "atlases": [
 *     {
 *       "id": "zol",                          // 可选
 *       "file": "04-rokazz-nation.jpg",       // 必填：图片文件名
 *       "title": "...",                       // 可选：地图标题
 *       "legend": "...",                      // 可选：图例说明
 *       "chapterFrom": 58, "chapterTo": 75,   // 可选：覆盖的章节范围（缺省为 0）
 *       "credit": "...",                      // 可选：来源说明
 *       "keywords": ["...", "..."],           // 可选：地名关键词
 *       "points": {                           // 可选：地名 → [x,y] 归一化坐标（0..1）
 *         "...": [0.78, 0.55]
 *       }
 *     }
 *   ]
 * }
 * </pre>
 */
public final class MapCatalog {

    private static final String TAG = "MapCatalog";

    /** 清单文件名（每本书一份）。 */
    private static final String MAPS_JSON = "maps.json";

    // ---- 网络参数 --------------------------------
    /** 缓存有效期：6 小时。 */
    private static final long CACHE_TTL_MS = 6L * 60 * 60 * 1000L;
    /**
     * Timeouts apply to each attempt, so with two attempts one host can take up to about 24
     * seconds before the next host is tried.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 8000;
    /**
     * Counts all attempts, including the first, so a value of 2 means at most one retry, and only
     * after a timeout.
     */
    private static final int MAX_ATTEMPTS = 2;

    /**
     * A single thread runs every load one after another, so two loads never read or write the same
     * cache file at once; a slow download also delays every later load.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posting through this handler makes the async results arrive on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 加载回调：给出这本书的地图清单（详图列表不为 null）。 */
    public interface Callback {
        /**
         * Called on the main thread after a real load, but synchronously on the caller's thread
         * when loadAsync rejects its arguments.
         */
        void onCatalog(@NonNull List<RegionMap> regions, @Nullable MapOverview overview);
    }

    private MapCatalog() {}

    /**
     * 异步加载一本书的地图清单（overview + atlases），完成后在主线程回调。
     *
     * <p>取来顺序：本机缓存（6 小时内）→ 服务器 → 过期缓存兜底 → assets 内置兜底。
     * 参数无效时立即回调空清单。</p>
     *
     * @param context  Context（内部取 Application Context）
     * @param bookKey  书目录 key（如 "dark-war-saga"）
     */
    public static void loadAsync(@Nullable Context context,
                                 @Nullable String bookKey,
                                 @NonNull Callback callback) {
        // This early exit calls back directly on the calling thread, not through MAIN.
        if (context == null || bookKey == null || bookKey.isEmpty()) {
            callback.onCatalog(Collections.emptyList(), null);
            return;
        }
        // 只持有 Application Context，避免泄漏 Activity。
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File cacheFile = cacheFile(app, bookKey);

            // 1) 本机缓存仍有效则直接用
            String body = isFresh(cacheFile) ? readFile(cacheFile) : null;

            // 2) 缓存缺失/过期 -> 走远端源
            if (body == null) {
                // Only a body freshly fetched from the network is written back, and writing it
                // updates the file time, which restarts the six-hour TTL.
                body = download(app, bookKey);
                if (body != null) writeFile(cacheFile, body);
            }

            // 3) 远端也没拿到 -> 过期缓存兜底
            if (body == null) {
                // readFile ignores age, so a stale file is used here. An empty or blank cache file
                // still yields null and falls through.
                body = readFile(cacheFile);
                if (body != null) {
                    Log.i(TAG, "服务器不可用，使用过期地图清单: " + bookKey);
                }
            }

            // 4) 再不行 -> 读取 APK assets 里的内置兜底
            if (body == null) {
                // May still be null when there is no asset; both parsers then return an empty list
                // and a null overview.
                body = readAsset(app, bookKey);
            }

            // Each parser builds its own JSONObject from the same text, so bad JSON is logged
            // twice but neither result blocks the other.
            final List<RegionMap> regions = parseRegions(body);
            final MapOverview overview = parseOverview(body);
            MAIN.post(() -> callback.onCatalog(regions, overview));
        });
    }

    /**
     * 删除这本书本机已缓存的地图清单（下次 {@link #loadAsync} 会重新向源请求）。
     * context 或 bookKey 为 null 时忽略。
     */
    public static void clearCache(@Nullable Context context, @Nullable String bookKey) {
        if (context == null || bookKey == null) return;
        final Context app = context.getApplicationContext();
        // The boolean result is ignored, so a missing file is not an error. An empty bookKey is
        // not filtered here and maps to "maps/.json".
        cacheFile(app, bookKey).delete();
    }

    /**
     * 解析地图清单的 {@code overview} 项；没有则返回 null。
     *
     * <p>{@code overview} 缺失/null 时静默返回 null；有写但缺 file 时记一条 warn。</p>
     */
    @Nullable
    public static MapOverview parseOverview(@Nullable String json) {
        // Null, empty or whitespace-only text means no overview, without a warning.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            String trimmed = json.trim();
            // 顶层是数组 → 没有 overview 键，静默返回 null
            if (trimmed.startsWith("[")) return null;

            // Malformed JSON throws here and is caught below, which yields null.
            JSONObject root = new JSONObject(trimmed);
            // optJSONObject 既处理“缺失”又处理“显式 null”，都返回 null → 静默跳过。
            JSONObject o = root.optJSONObject("overview");
            if (o == null) return null; // 这本书没有全图，不打 warn

            // A file value made only of spaces trims to empty and is treated as missing.
            String file = o.optString("file", "").trim();
            if (file.isEmpty()) {
                // overview 有写但不完整 → 记一条 warn
                Log.w(TAG, "overview 缺少 file，已忽略");
                return null;
            }
            // Every optional field falls back to an empty string, never null.
            return new MapOverview(
                    o.optString("id", ""),
                    file,
                    o.optString("title", ""),
                    o.optString("legend", ""),
                    o.optString("credit", ""),
                    o.optString("creditShort", ""));
        } catch (Exception e) {
            // JSON 解析失败 → 记一条，返回 null
            Log.w(TAG, "全图项解析失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从地图清单文本解析出州/郡/国详图列表。
     *
     * <p><strong>只返回详图</strong>，不含全图项——全图由 {@link #parseOverview} 单独
     * 解析。详图来自 {@code atlases} 数组，每图一项；顶层是数组时返回空列表。
     * 解析出错时返回已解析到的部分。</p>
     */
    @NonNull
    public static List<RegionMap> parseRegions(@Nullable String json) {
        // Created before the try so that entries added before an exception are still returned.
        List<RegionMap> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;
        try {
            String trimmed = json.trim();
            // A top-level array is accepted by the download check but carries no atlases, so the
            // result stays empty.
            if (!trimmed.startsWith("[")) {
                JSONObject root = new JSONObject(trimmed);
                JSONArray atlases = root.optJSONArray("atlases");
                if (atlases != null) {
                    for (int i = 0; i < atlases.length(); i++) {
                        // Entries that are not objects are skipped without a warning.
                        JSONObject a = atlases.optJSONObject(i);
                        if (a == null) continue;
                        String file = a.optString("file", "").trim();
                        if (file.isEmpty()) continue; // 跳过没有文件名的
                        List<String> keywords = new ArrayList<>();
                        JSONArray kw = a.optJSONArray("keywords");
                        if (kw != null) {
                            for (int k = 0; k < kw.length(); k++) {
                                // Blank or whitespace-only keywords are dropped. Kept keywords are
                                // trimmed.
                                String kwStr = kw.optString(k, "").trim();
                                if (!kwStr.isEmpty()) keywords.add(kwStr);
                            }
                        }
                        // Missing chapterFrom or chapterTo become 0; how covers() treats 0 is
                        // decided in RegionMap.
                        out.add(new RegionMap(
                                a.optString("id", ""),
                                file,
                                a.optString("title", ""),
                                a.optString("legend", ""),
                                a.optInt("chapterFrom", 0),
                                a.optInt("chapterTo", 0),
                                a.optString("credit", ""),
                                keywords,
                                parsePoints(a.optJSONObject("points"))));
                    }
                }
            }
        } catch (Exception e) {
            // 解析出错：保留已解析的部分
            Log.w(TAG, "州郡详图清单解析失败（已解析 " + out.size() + " 条）: " + e.getMessage());
        }
        return out;
    }

    /**
     * 解析一张图的 {@code points}（地名 → [x,y] 归一化坐标）。
     *
     * <p>宽容：缺省 → 空表；坐标越界/格式不对 → 该地名被忽略，其他不受影响。
     * x/y 必须在 [0,1]。</p>
     */
    @NonNull
    private static Map<String, float[]> parsePoints(@Nullable JSONObject pointsObj) {
        // A LinkedHashMap keeps the order in which keys() returns the names.
        Map<String, float[]> out = new LinkedHashMap<>();
        if (pointsObj == null) return out;
        Iterator<String> it = pointsObj.keys();
        while (it.hasNext()) {
            String name = it.next();
            // Blank names are skipped silently, unlike bad coordinates, which are logged.
            if (name == null || name.trim().isEmpty()) continue;
            JSONArray xy = pointsObj.optJSONArray(name);
            // Arrays with more than two elements are accepted; only the first two are read.
            if (xy == null || xy.length() < 2) {
                Log.w(TAG, "地名坐标格式不对，已忽略: " + name);
                continue;
            }
            // NaN stands in for a missing or non-numeric element so that the single check below
            // rejects it.
            double x = xy.optDouble(0, Double.NaN);
            double y = xy.optDouble(1, Double.NaN);
            // Bounds are inclusive: [0, 1] is kept, while [1.2, 0.5] or ["a", 0.5] are dropped
            // with a warning.
            if (Double.isNaN(x) || Double.isNaN(y) || x < 0 || x > 1 || y < 0 || y > 1) {
                Log.w(TAG, "地名坐标越界，已忽略: " + name + " = [" + x + ", " + y + "]");
                continue;
            }
            // Names are trimmed before they are stored, so " Rokazz " and "Rokazz" share one key
            // and the later one wins.
            out.put(name.trim(), new float[] {(float) x, (float) y});
        }
        return out;
    }

    /**
     * 从已解析的清单中，挑出覆盖给定章节的地图（{@code covers(chapter)} 为真），
     * 最多 {@code max} 张。返回列表为空即“该章无详图”。
     *
     * @param regions 已解析的清单（如 {@link #parseRegions} 的结果）
     * @param chapter 当前章节号（1 起）；&lt;=0 返回空
     * @param max     最多张数；&lt;=0 返回空
     */
    @NonNull
    public static List<RegionMap> findRegionsForChapter(@Nullable List<RegionMap> regions,
                                                        int chapter, int max) {
        List<RegionMap> hits = new ArrayList<>();
        // Any of these conditions returns an empty, mutable list.
        if (regions == null || regions.isEmpty() || chapter <= 0 || max <= 0) return hits;
        // Hits keep the catalog's order. For example, if the maps at indexes 0, 2 and 3 cover
        // chapter 60 and max is 2, only indexes 0 and 2 are returned.
        for (RegionMap r : regions) {
            if (r.covers(chapter)) {
                hits.add(r);
                if (hits.size() >= max) break;
            }
        }
        return hits;
    }

    // ---- 远端下载（候选源逐个回落 + 单源超时重试） ----

    /**
     * 按候选源向服务器请求这本书的 maps.json（逐个回落，命中即返回）。
     *
     * @return JSON 文本；所有源都取不到返回 null
     */
    @Nullable
    private static String download(@NonNull Context appContext, @NonNull String bookKey) {
        // With no candidates the method returns null at once, and loadAsync moves on to the stale
        // cache.
        List<String> hosts = RemoteConfig.candidates(appContext);
        if (hosts.isEmpty()) return null;

        for (String host : hosts) {
            // Hosts for which no URL can be built are skipped, not treated as a failure.
            String url = RemoteConfig.urlFor(host, bookKey, MAPS_JSON);
            if (url == null) continue;
            Fetched f = fetch(url);
            if (f.body != null) {
                Log.i(TAG, "地图清单来自服务器: " + url);
                // The host is remembered only after a usable body, so hosts that time out or
                // return non-JSON are never recorded.
                RemoteConfig.rememberHost(appContext, host); // 记住可用的源
                return f.body;
            }
        }
        return null;
    }

    /** 单 URL 取文本：可重试的故障（超时）最多共尝试 MAX_ATTEMPTS 次；其他直接返回。 */
    @NonNull
    private static Fetched fetch(@NonNull String urlString) {
        // The loop ends through one of the three return conditions. A timeout, a retry and a
        // second timeout returns the last retryable failure, and download then moves on to the
        // next host.
        for (int attempt = 1; ; attempt++) {
            Fetched f = fetchOnce(urlString);
            if (f.body != null || !f.retryable || attempt >= MAX_ATTEMPTS) return f;
            Log.d(TAG, "地图清单下载重试第 " + attempt + " 次: " + urlString);
        }
    }

    /** 取一次远端文本；只有超时标记为 retryable，非 200 与非 JSON 正文不重试。 */
    @NonNull
    private static Fetched fetchOnce(@NonNull String urlString) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // 跟随重定向
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "ClassicNovelsReader/1.0");

            // This call sends the request. Connect or read timeouts surface here or while reading
            // as SocketTimeoutException.
            int code = conn.getResponseCode();
            // Any status other than 200 counts as final for this host, with no retry.
            if (code != HttpURLConnection.HTTP_OK) return new Fetched(null, false, false);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                int len;
                while ((len = in.read(chunk)) != -1) buf.write(chunk, 0, len);
            }
            // The body is decoded as UTF-8 whatever charset the server declares, and trimmed so
            // the sniff below ignores leading whitespace.
            String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
            // 嗅探：正文应以 { 或 [ 开头（清单是 JSON 对象/数组）。
            if (body.startsWith("{") || body.startsWith("[")) {
                // Only the first character is checked, so the text is not fully validated until
                // parsing.
                return new Fetched(body, false, false);
            }
            return new Fetched(null, false, false); // 不是 JSON → 不重试
        } catch (SocketTimeoutException e) {
            // This handler must come before the IOException handler because SocketTimeoutException
            // is a subclass of it.
            Log.d(TAG, "地图清单下载超时: " + urlString + " -> " + e.getMessage());
            return new Fetched(null, true, true);
        } catch (IOException e) {
            Log.d(TAG, "地图清单下载失败: " + urlString + " -> " + e.getMessage());
            return new Fetched(null, true, false); // 其他连接异常不重试，切下一个源
        } finally {
            // Runs on every path, including the early returns, so each attempt releases its
            // connection.
            if (conn != null) conn.disconnect();
        }
    }

    /** 一次取文本的结果：body(null=失败), hostUnreachable(连接失败或超时), retryable(值得本源重试)。 */
    private static final class Fetched {
        /**
         * A null body means the fetch failed. The two flags say why.
         */
        final String body;
        final boolean hostUnreachable;
        /**
         * Set only for timeouts. fetch reads it to decide whether to try the same URL again.
         */
        final boolean retryable;

        Fetched(String body, boolean hostUnreachable, boolean retryable) {
            this.body = body;
            this.hostUnreachable = hostUnreachable;
            this.retryable = retryable;
        }
    }

    // ---- assets / 缓存读写 -----

    /** 从 APK assets 读取这本书的 maps.json（兜底）；缺失返回 null。 */
    @Nullable
    private static String readAsset(@NonNull Context appContext, @NonNull String bookKey) {
        // The asset layout is data/<bookKey>/maps.json, which differs from the cache layout below.
        String assetPath = "data/" + bookKey + "/" + MAPS_JSON;
        return AssetReader.exists(appContext, assetPath)
                ? AssetReader.readText(appContext, assetPath)
                : null;
    }

    /** 本机缓存文件：cacheDir/maps/<bookKey>.json */
    @NonNull
    private static File cacheFile(@NonNull Context appContext, @NonNull String bookKey) {
        // Cache files live under the app cache directory, which the system may clear, and the
        // fallbacks in loadAsync cover that case.
        File dir = new File(appContext.getCacheDir(), "maps");
        return new File(dir, bookKey + ".json");
    }

    /**
     * A missing file has lastModified 0, which gives a huge age, and isFile rejects it anyway. A
     * negative age from a future timestamp counts as stale. For example, a file written 7 hours
     * ago has an age of 25,200,000 ms, which is at least 21,600,000, so it is stale.
     */
    private static boolean isFresh(@NonNull File file) {
        long age = System.currentTimeMillis() - file.lastModified();
        return file.isFile() && age >= 0 && age < CACHE_TTL_MS;
    }

    /**
     * Whitespace-only contents return null, so callers treat a blank cache file the same as a
     * missing one.
     */
    @Nullable
    private static String readFile(@NonNull File file) {
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int len;
            while ((len = in.read(chunk)) != -1) buf.write(chunk, 0, len);
            String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
            return body.isEmpty() ? null : body;
        } catch (IOException e) {
            Log.w(TAG, "读取地图清单缓存失败: " + file, e);
            return null;
        }
    }

    /** 先写临时文件再改名，避免留下写了一半的缓存。 */
    private static void writeFile(@NonNull File file, @NonNull String body) {
        // If the directory cannot be created, the body is simply not cached; loadAsync still uses
        // it for this call.
        File parDir = file.getParentFile();
        if (parDir != null && !parDir.exists() && !parDir.mkdirs()) {
            Log.w(TAG, "创建地图清单缓存目录失败: " + parDir);
            return;
        }
        // The temp file sits beside the target, so the rename stays within one directory.
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "写地图清单缓存失败: " + file, e);
            // The partial temp file is removed so the next write starts fresh.
            tmp.delete();
            return;
        }
        // If the rename fails, the temp file is deleted and the cache file is left as the failed
        // rename leaves it.
        if (!tmp.renameTo(file)) {
            Log.w(TAG, "地图清单缓存改名失败: " + file);
            tmp.delete();
        }
    }
}
