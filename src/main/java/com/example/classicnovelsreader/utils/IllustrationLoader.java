/*
 * Loads book illustrations into ImageViews off the main thread, keyed by book id, file name and an
 * optional variant. loadInternal first checks an LruCache sized in bitmap bytes. On a miss it
 * queues loadSync on a shared pool of six threads, which tries a versioned disk cache under
 * cacheDir/illustrations/{bookId}, then a bundled asset, then a download tried host by host.
 * Per-book version tables are read lazily into VERSIONS under VERSION_LOCK, and new entries are
 * added only after a successful download. A tag set on the view is checked again on the worker and
 * on the main thread, so a view that has been rebound never shows a result meant for its previous
 * key.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.classicnovelsreader.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插图异步加载器。
 *
 * <p>插图放在远端图床；为了不拖慢阅读，所有图片：
 *
 * <ul>
 *   <li>在后台线程加载，绝不阻塞主线程</li>
 *   <li>写入<b>文件缓存</b>（{@code cacheDir/illustrations/{bookId}/{file}}），断网仍可看</li>
 *   <li>先进 {@link LruCache} 内存缓存，已加载的插图秒出</li>
 *   <li>无可用缓存时先用内置 assets 里的同名插图（若有），没有再下载</li>
 *   <li>解码按目标显示尺寸采样一次，避免大图占满内存</li>
 * </ul>
 *
 * <p>这是一个静态工具类（单例资源池 + 线程池），下载主机由 {@link RemoteConfig} 提供，
 * 签名图址由 {@link ApiClient} 提供。
 */
public final class IllustrationLoader {

    private static final String TAG = "IllustrationLoader";

    /** 并发下载/解码线程数。 */
    private static final int THREAD_COUNT = 6;

    /**
     * Applied to each connection attempt in downloadFrom, so a stalled host can cost up to 10 s to
     * connect plus 15 s per blocked read before the next host is tried.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /** 内存缓存上限：32MB（按 Bitmap 的字节数计）。 */
    private static final int MAX_MEMORY_BYTES = 32 * 1024 * 1024;

    /**
     * Shared by every load call for the life of the process. Because each task does disk and
     * network I/O synchronously, loads beyond six wait in the queue behind slow hosts.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT);
    /**
     * Results are posted here so that setImageBitmap and onReady run on the main thread, as
     * ImageView requires.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Capacity is counted in bytes because sizeOf returns getByteCount. A 1000×1500 RGB_565 bitmap
     * takes 3,000,000 bytes, so about eleven images of that size fit in 32 MB.
     */
    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
                @Override
                protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * 每个作品的插图版本记录（{@code 图片文件名 -> 清单版本号}），按作品序列化存放在本地。
     * 远端重新生成/覆盖某张图时其 version 会变化，据此把本地缓存判定为过期。
     */
    private static final Map<String, Map<String, String>> VERSIONS = new ConcurrentHashMap<>();
    /**
     * Guards the per-book maps inside VERSIONS, which are plain HashMaps; every read, write and
     * serialization of them in this class happens while holding this lock.
     */
    private static final Object VERSION_LOCK = new Object();

    /**
     * Private, so the class is used only through its static methods.
     */
    private IllustrationLoader() {
    }

    /**
     * 把指定插图异步加载进 ImageView。无需传入主机——下载时才向清单要签名地址。
     *
     * @param imageView 目标视图
     * @param bookId 作品 id
     * @param imageFile 插图文件名（位于该作品的 images 目录下）
     * @param targetWidthPx 目标显示宽度（像素），用于采样解码；{@code <=0} 表示不采样
     * @param onReady 加载结束（成功或失败）且视图未被复用时在主线程回调，{@code null} 则不回调
     */
    public static void load(@NonNull ImageView imageView,
                            @NonNull String bookId,
                            @NonNull String imageFile,
                            int targetWidthPx,
                            @Nullable Runnable onReady) {
        // Passes no variant, so the memory key is just bookId/imageFile.
        loadInternal(imageView, bookId, imageFile, targetWidthPx, null, onReady);
    }

    /** 清晰度变体（如 hi/mid/lo）：变体只参与内存缓存键，各变体分别缓存在内存里。 */
    public static void loadVariant(@NonNull ImageView imageView,
                                   @NonNull String bookId,
                                   @NonNull String imageFile,
                                   int targetWidthPx,
                                   @Nullable String variantPrefix,
                                   @Nullable Runnable onReady) {
        // The variant changes only the memory key. The disk file, version check and decode are the
        // same for every variant, so variants differ only when their targetWidthPx differs.
        loadInternal(imageView, bookId, imageFile, targetWidthPx, variantPrefix, onReady);
    }

    /**
     * Same as the overload above, without a completion callback.
     */
    public static void loadVariant(@NonNull ImageView imageView,
                                   @NonNull String bookId,
                                   @NonNull String imageFile,
                                   int targetWidthPx,
                                   @Nullable String variantPrefix) {
        loadInternal(imageView, bookId, imageFile, targetWidthPx, variantPrefix, null);
    }

    /**
     * Same as the overload above, without a completion callback.
     */
    public static void load(@NonNull ImageView imageView,
                            @NonNull String bookId,
                            @NonNull String imageFile,
                            int targetWidthPx) {
        loadInternal(imageView, bookId, imageFile, targetWidthPx, null, null);
    }

    /** 实际的加载入口；{@code variantPrefix} 非空时拼进内存缓存键（{@code @变体}）。 */
    private static void loadInternal(@NonNull ImageView imageView,
                                     @NonNull String bookId,
                                     @NonNull String imageFile,
                                     int targetWidthPx,
                                     @Nullable String variantPrefix,
                                     @Nullable Runnable onReady) {
        // Despite the annotations, a null argument from unchecked callers makes the call do
        // nothing, and onReady is not run.
        if (imageView == null || bookId == null || imageFile == null) {
            return;
        }
        // 视图复用防错位：用「作品/文件[@变体]」做唯一键，异步回来时比对。
        String key = bookId + "/" + imageFile
                + ((variantPrefix == null || variantPrefix.isEmpty()) ? "" : "@" + variantPrefix);
        // The tag is set before the cache lookup, so a later load or cancel on the same view
        // overwrites it, and both checks in the task see the change. For example, book 7, file
        // a.png and variant hi give "7/a.png@hi", while an empty variant gives "7/a.png".
        imageView.setTag(R.id.tag_illustration_key, key);

        Bitmap cached = MEMORY_CACHE.get(key);
        // A recycled bitmap cannot be drawn, so it is treated as a miss and reloaded.
        if (cached != null && !cached.isRecycled()) {
            imageView.setImageBitmap(cached);
            // On a hit the callback runs synchronously on the caller's thread, before this method
            // returns.
            if (onReady != null) onReady.run();
            return;
        }

        // Clears the image a recycled view still holds, so the previous cell's picture is not
        // shown while loading.
        imageView.setImageDrawable(null);
        Context appContext = imageView.getContext().getApplicationContext();

        // The tag is checked twice: once before any I/O, to skip work for a view that has already
        // been rebound, and again on the main thread, because the view may be rebound while the
        // load runs.
        EXECUTOR.execute(() -> {
            // 已被复用到别的单元格就别再加载。
            if (!key.equals(imageView.getTag(R.id.tag_illustration_key))) {
                return;
            }
            Bitmap bitmap = null;
            // Any exception from the load chain, including runtime ones from the helpers, is
            // logged and treated as a failed load, so onReady still runs.
            try {
                bitmap = loadSync(appContext, bookId, imageFile, targetWidthPx);
            } catch (Exception e) {
                Log.w(TAG, "加载插图失败: " + key, e);
            }
            if (bitmap != null) {
                // The bitmap is cached even if the view was rebound meanwhile, so the next bind of
                // this key is served from memory.
                MEMORY_CACHE.put(key, bitmap);
            }
            final Bitmap result = bitmap;
            MAIN.post(() -> {
                // When the tag no longer matches, neither the image nor onReady is applied. A
                // failed load leaves the view empty but still calls onReady.
                if (key.equals(imageView.getTag(R.id.tag_illustration_key))) {
                    if (result != null) {
                        imageView.setImageBitmap(result);
                    }
                    if (onReady != null) onReady.run();
                }
            });
        });
    }

    /**
     * 取消尚未完成的加载任务的展示（视图被复用时调用），避免错位覆盖。
     * 已在线程池里跑的任务不会真正停止，但完成后不会上屏。
     */
    public static void cancel(@Nullable ImageView imageView) {
        if (imageView == null) return;
        // Clearing the tag makes both tag checks in loadInternal fail for any pending task. Its
        // bitmap is still cached, but it is never shown and onReady is skipped.
        imageView.setTag(R.id.tag_illustration_key, null);
        imageView.setImageDrawable(null);
    }

    // ---------------------------------------------------------------------
    // 实际的下载 + 解码（在线程池线程执行）
    // ---------------------------------------------------------------------

    /**
     * 同步加载（在线程池线程调用）：
     * <ol>
     *   <li>有磁盘缓存且版本未过期 → 直接解码缓存文件</li>
     *   <li>缓存过期、损坏或不存在 → 删掉缓存，先查内置 assets，有就直接采用、不下载</li>
     *   <li>assets 没有 → 下载，成功后记录版本并解码</li>
     * </ol>
     * 都不行返回 null。
     */
    @Nullable
    private static Bitmap loadSync(Context context, String bookId, String imageFile, int targetWidthPx) {
        // 过期判定永远按 bookId/imageFile 比版本，与清晰度无关。
        String serverVersion = ApiClient.imageVersionFor(context, bookId, imageFile);
        // The manifest file name may contain path segments, so the canonical-path check below
        // rejects names such as ../x that resolve outside the book's directory.
        File target = localFile(context, bookId, imageFile);
        if (!isInsideBookDir(context, bookId, target)) {
            Log.w(TAG, "插图路径超出缓存目录: " + bookId + "/" + imageFile);
            return null;
        }
        // A cached file is used when its recorded version matches, or when no server version is
        // known.
        if (target.exists()) {
            // Staleness is tested before decoding, so a stale file is never decoded. A decode that
            // returns null, because the file is corrupt or unreadable, is handled like staleness.
            Bitmap fromCache = isCacheStale(context, bookId, imageFile, serverVersion)
                    ? null : decodeFile(target, targetWidthPx);
            if (fromCache != null) {
                return fromCache;
            }
            // 过期或损坏 → 删掉重新走内置/下载。
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }

        // 先尝试内置 assets，省一次下载。
        Bitmap fromAssets = AssetImageLoader.decode(context, "data/" + bookId + "/images/" + imageFile, targetWidthPx);
        // An asset hit is returned without writing a disk copy or a version record, so the same
        // asset lookup repeats on the next memory miss for this image.
        if (fromAssets != null) {
            return fromAssets;
        }

        // 下载：逐个 host 尝试；内存缓存由调用方维护。
        if (download(context, bookId, imageFile, target)) {
            // The version is recorded only after the file is in place, so a failed download never
            // marks an old file as current. A null serverVersion records nothing.
            rememberVersion(context, bookId, imageFile, serverVersion);
            // If the downloaded bytes do not decode, null is returned but the file stays. The next
            // load then finds it undecodable, deletes it and fetches again.
            return decodeFile(target, targetWidthPx);
        }

        // Reached when neither an asset nor any host produced the image; the caller shows nothing
        // and still runs onReady.
        return null;
    }

    /**
     * 缓存换版判定（版本不一致即视为过期）：
     * <ul>
     *   <li>服务器版本与本地记录一致 → <b>不过期</b>，继续用磁盘缓存。</li>
     *   <li>服务器版本变了 → <b>过期</b>，同时清掉该作品的内存缓存条目。</li>
     *   <li>服务器对这张图的版本拿不到 → <b>不过期</b>，继续用磁盘缓存。</li>
     * </ul>
     * 注意这里<b>只是比对</b>：本地版本记录由成功下载后的 {@link #rememberVersion} 写入。
     */
    private static boolean isCacheStale(Context context, String bookId, String imageFile, String serverVersion) {
        // Reading through storedVersions loads the book's version file on first use.
        String local;
        synchronized (VERSION_LOCK) {
            local = storedVersions(context, bookId).get(imageFile);
        }
        // For example, server "3" with local "2" is stale, server "3" with no local record is also
        // stale, and a null server version is never stale.
        if (!isVersionStale(serverVersion, local)) {
            return false;
        }
        Log.i(TAG, "缓存版本过期，准备重下: " + bookId + "/" + imageFile
                + "（本地 " + local + " / 服务器 " + serverVersion + "）");
        // Drops the memory entries of every image of the book, including other variants, not only
        // this image.
        invalidateMemoryCache(bookId);
        return true;
    }

    /**
     * 缓存版本新鲜度（{@link #isCacheStale} 的纯判定核心）：
     * 版本不一致即过期、版本一致不过期、拿不到服务器版本（{@code serverVersion} 为 null）不过期。
     */
    public static boolean isVersionStale(@Nullable String serverVersion, @Nullable String local) {
        // Depends only on its two arguments, with no file or cache access. A null local means no
        // version was ever recorded.
        return serverVersion != null && !serverVersion.equals(local);
    }

    /**
     * 清掉本次进程内该作品的内存缓存条目，免得过期旧图还挂在 LruCache 里被复用。
     */
    private static void invalidateMemoryCache(String bookId) {
        // The trailing slash keeps book "1" from matching keys of book "12".
        String prefix = bookId + "/";
        // Iterating a snapshot copy avoids changing the cache while walking its own key set.
        // Entries added after the snapshot is taken are not removed.
        for (String key : MEMORY_CACHE.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                MEMORY_CACHE.remove(key);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 版本记录（图片 -> 清单版本号），随缓存目录一起存放
    // ---------------------------------------------------------------------

    private static File versionFile(Context context, String bookId) {
        // The version file sits beside the book's image directory, not inside it: for book 7 it is
        // illustrations/7.versions, next to illustrations/7/.
        return new File(new File(context.getCacheDir(), "illustrations"), bookId + ".versions");
    }

    /** 懒加载内存中的版本表；首次读取时从版本文件反序列化，之后只读内存。 */
    private static Map<String, String> storedVersions(Context context, String bookId) {
        synchronized (VERSION_LOCK) {
            // The lock is reentrant, so callers that already hold it, such as isCacheStale and
            // rememberVersion, can call in.
            Map<String, String> map = VERSIONS.get(bookId);
            if (map == null) {
                map = new HashMap<>();
                File vf = versionFile(context, bookId);
                if (vf.exists()) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(vf), StandardCharsets.UTF_8))) {
                        // On a read error the map stays empty and is still cached in VERSIONS.
                        // Every image of the book then looks unrecorded, and stale whenever a
                        // server version exists, until downloads record versions again.
                        map = parseVersionLines(br);
                    } catch (IOException e) {
                        Log.w(TAG, "读版本记录失败: " + vf, e);
                    }
                }
                // 迁移：键里没有 '/' 的是旧的平铺缓存记录——清掉旧平铺图与这些记录，
                // 把剩下的记录写回版本文件。
                if (purgeLegacyFlatCache(context, bookId, map)) {
                    writeVersionFile(context, bookId, map);
                }
                VERSIONS.put(bookId, map);
            }
            return map;
        }
    }

    /**
     * 一次性清掉旧平铺缓存（{@code illustrations/{bookId}/} 顶层的图片）与旧版本记录。
     *
     * @return 是否发生了清理（决定是否把清理后的版本记录写盘）
     */
    private static boolean purgeLegacyFlatCache(Context context, String bookId, Map<String, String> map) {
        // A single key without '/' marks the map as legacy. A map whose keys all contain '/' is
        // left untouched.
        boolean legacy = false;
        for (String k : map.keySet()) {
            if (k.indexOf('/') < 0) {
                legacy = true;
                break;
            }
        }
        if (!legacy) {
            return false;
        }
        int removedFiles = 0;
        // Only top-level image files are deleted; subdirectories are kept because isFile is false
        // for them.
        File[] files = new File(new File(context.getCacheDir(), "illustrations"), bookId).listFiles();
        if (files != null) {
            for (File f : files) {
                // A file that fails to delete is simply not counted, and the purge still reports
                // that it ran.
                if (f.isFile() && isImageName(f.getName()) && f.delete()) {
                    removedFiles++;
                }
            }
        }
        int removedEntries = 0;
        // Removing through the iterator is the way to change the key set while looping over it
        // without a ConcurrentModificationException.
        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
            if (it.next().indexOf('/') < 0) {
                it.remove();
                removedEntries++;
            }
        }
        Log.i(TAG, "清理旧版平铺缓存 " + bookId + "：删除 " + removedFiles
                + " 个文件、" + removedEntries + " 条版本记录");
        return true;
    }

    private static boolean isImageName(String name) {
        if (name == null) {
            return false;
        }
        // Locale.US makes lowercasing independent of the device locale; in Turkish, for example,
        // "I" would lowercase to a dotless i.
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".gif");
    }

    private static void rememberVersion(Context context, String bookId, String imageFile, String version) {
        // A null version, meaning the server gave none, is never stored, so such images keep no
        // record.
        if (version == null) {
            return;
        }
        synchronized (VERSION_LOCK) {
            Map<String, String> map = storedVersions(context, bookId);
            // The whole file is rewritten only when the value changes, so re-downloading an
            // unchanged version causes no disk write.
            if (!version.equals(map.get(imageFile))) {
                map.put(imageFile, version);
                writeVersionFile(context, bookId, map);
            }
        }
    }

    /** 解析 {@code 图片文件名\t版本号} 行格式（跳过空行与非法行）。 */
    public static Map<String, String> parseVersionLines(BufferedReader br) throws IOException {
        Map<String, String> out = new HashMap<>();
        String line;
        while ((line = br.readLine()) != null) {
            int tab = line.indexOf('\t');
            // Keeps only lines with text on both sides of the first tab. For example, "a.png\t3"
            // gives a.png→3, while "\t3" and "a.png\t" are skipped. A later duplicate name
            // overwrites an earlier one.
            if (tab > 0 && tab < line.length() - 1) {
                out.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        return out;
    }

    /** 把版本表按 {@code 图片文件名\t版本号} 行格式序列化；与 {@link #parseVersionLines} 互为逆操作。 */
    public static String formatVersionLines(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Entries are written in HashMap iteration order. The round trip holds only when names
            // contain no tab and neither names nor versions contain a newline.
            sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static void writeVersionFile(Context context, String bookId, Map<String, String> map) {
        File vf = versionFile(context, bookId);
        File parent = vf.getParentFile();
        // Creates illustrations/ when nothing has been cached yet.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "创建版本记录目录失败: " + parent);
            return;
        }
        // 先写同目录 .tmp 再改名覆盖：避免进程在写一半被掐断时把已有的版本
        // 记录截断（截断后比对读不到该文件，整部书插图会被重新下载一遍）。
        File tmp = new File(vf.getAbsolutePath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write(formatVersionLines(map));
        } catch (IOException e) {
            Log.w(TAG, "写版本记录失败: " + vf, e);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(vf)) {
            // 改名失败则丢弃临时文件，保留原有记录。
            Log.w(TAG, "版本记录改名失败: " + vf);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    /**
     * 下载一张插图。按需取签名图址再下载（见 {@link ApiClient#signedPathFor}），
     * 逐个 host 解析→下载，成功即记住该 host；失败/拿不到签名的 host 切下一个。
     */
    private static boolean download(Context context, String bookId, String imageFile, File target) {
        // 没有候选主机就无从下载。
        List<String> hosts = RemoteConfig.candidates(context);
        // An empty host list fails at once, and loadSync then returns null.
        if (hosts.isEmpty()) {
            return false;
        }
        for (String host : hosts) {
            // A signature is requested per host, so one host without a signature does not stop the
            // others.
            String signed = ApiClient.signedPathFor(context, host, bookId, imageFile);
            if (signed == null) {
                Log.d(TAG, "拿不到签名，跳过主机: " + host + " (" + bookId + "/" + imageFile + ")");
                continue;
            }
            String imageUrl = RemoteConfig.resolveImage(host, signed);
            // Hosts are tried in list order, and the first success ends the loop. A failed attempt
            // leaves the target untouched because downloadFrom writes through a temp file.
            if (downloadFrom(imageUrl, target)) {
                // 只记住成功的 host。
                if (!host.equals(RemoteConfig.rememberedHost(context))) {
                    RemoteConfig.rememberHost(context, host);
                }
                return true;
            }
            Log.d(TAG, "主机不可用或下载失败，尝试下一个: " + host);
        }
        return false;
    }

    private static boolean downloadFrom(String urlStr, File target) {
        HttpURLConnection conn = null;
        File tmp = null;
        try {
            // Any IOException, including a MalformedURLException from a bad URL, is caught below
            // and counted as a failed attempt.
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection follows redirects only within the same protocol, not between http
            // and https.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "ClassicNovelsReader/1.0");
            int code = conn.getResponseCode();
            // Only 200 counts. Any other code, such as 206 or 304, fails this attempt and moves on
            // to the next host.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "下载失败 HTTP " + code + ": " + urlStr);
                return false;
            }
            File parent = target.getParentFile();
            // Creates illustrations/{bookId}/ on the book's first download.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.w(TAG, "创建缓存目录失败: " + parent);
                return false;
            }
            // The body goes to a .tmp file of its own first, so a half-written download never sits
            // at the target path, where exists() would take it for a cache hit, and two downloads
            // of one image never write the same file.
            tmp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
            // The 8 KB buffer streams the body straight to disk, so memory use does not grow with
            // the image size.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            }
            if (!tmp.renameTo(target)) {
                // 有些文件系统 renameTo 不会覆盖已存在目标，先删旧的再重试一次。
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                if (!tmp.renameTo(target)) {
                    Log.w(TAG, "缓存文件改名失败: " + target);
                    return false;
                }
            }
            // After a successful rename tmp no longer exists, so the finally block does not touch
            // the target.
            return true;
        } catch (IOException e) {
            Log.w(TAG, "下载异常: " + urlStr + " -> " + e.getMessage());
            return false;
        } finally {
            // Disconnects whether the attempt succeeded, returned early on a bad status or threw.
            if (conn != null) {
                conn.disconnect();
            }
            // A .tmp file left by a failed download or rename is removed.
            if (tmp != null && tmp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
    }

    /** 本地缓存文件路径：{@code cacheDir/illustrations/{bookId}/{imageFile}}。 */
    public static File localFile(Context context, String bookId, String imageFile) {
        // Joins the paths without checking them; loadSync confirms the result with isInsideBookDir
        // before using it.
        File bookDir = new File(new File(context.getCacheDir(), "illustrations"), bookId);
        return new File(bookDir, imageFile);
    }

    /** 判断文件是否位于该作品的缓存目录之内（按规范路径比较）。 */
    private static boolean isInsideBookDir(Context context, String bookId, File file) {
        File bookDir = new File(new File(context.getCacheDir(), "illustrations"), bookId);
        try {
            // Appending the separator stops a sibling such as illustrations/12 from passing for
            // book 1, and canonical paths fold in .. segments and symbolic links. A path that
            // cannot be resolved counts as outside.
            String base = bookDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /** 按目标宽度采样解码文件。 */
    private static Bitmap decodeFile(File file, int targetWidthPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, without allocating pixels. A file that cannot
        // be decoded leaves them non-positive, so null is returned.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 has no alpha channel, so transparent areas of a PNG or WebP are not kept
        // transparent.
        opts.inSampleSize = calculateInSampleSize(bounds, targetWidthPx);
        // RGB_565 比 ARGB_8888 省一半内存。
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // Can still return null if the full decode fails.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Picks the largest power of two that keeps the decoded width at or above the target; height
     * is not considered. For example, with width 3000 and target 700, 3000/2=1500 and 3000/4=750
     * pass but 3000/8=375 fails, so the sample is 4 and the bitmap is 750 wide.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int targetWidthPx) {
        if (targetWidthPx <= 0) {
            return 1;
        }
        int sample = 1;
        int width = options.outWidth;
        while (width / (sample * 2) >= targetWidthPx) {
            sample *= 2;
        }
        return sample;
    }

    /** 当前内存缓存条目数（调试用）。 */
    public static int cachedMemoryCount() {
        // LruCache.size() sums the values returned by sizeOf, so this reports the cached bitmaps'
        // total byte count.
        return MEMORY_CACHE.size();
    }
}
