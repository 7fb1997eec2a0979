package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用说明 + 版权声明内容中心。
 *
 *   1. 先用本地缓存或 assets/manual/manual.json 兜底渲染（离线也能看到）。
 *   2. 同时异步拉取云端 manual/index.json，成功即刷新界面 + 写本地缓存。
 *   3. 云端图片懒加载：第一次访问时下载到 filesDir/manual/images/，下次直接读。
 *
 * 内容文档 JSON 结构：
 *   {
 *     "version":"...",
 *     "updatedAt":"...",
 *     "sections":[                                 // 顺序即展示顺序
 *       {
 *         "title":"使用说明",
 *         "group":"guide",                         // guide=使用说明, copyright=版权声明
 *         "blocks":[
 *           {"type":"heading","text":"..."},
 *           {"type":"text","text":"..."},
 *           {"type":"image","src":"...","caption":"..."},   // 也接受 "image" 字段
 *           ...
 *         ]
 *       }
 *     ]
 *   }
 */
public final class ManualRepository {

    private static final String TAG = "ManualRepository";

    /**
     * The bundled copy is read from assets. The cache lives at filesDir/manual/index.json with
     * images in filesDir/manual/images/, and the remote path is appended to each host's base URL.
     */
    private static final String ASSET_JSON = "manual/manual.json";
    private static final String CACHE_DIR = "manual";
    private static final String CACHE_JSON = "index.json";
    private static final String CACHE_IMAGE_DIR = "images";
    private static final String REMOTE_JSON = "manual/index.json";

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;

    /**
     * With a single thread, the document fetch and every image download queue behind one another,
     * so a slow or unreachable host delays all later work.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Every callback from background work and every ImageView update is posted through this
     * main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 文档里一个章节的一个“内容块”。block = 文本块、标题块或图片块。 */
    public static final class Block {
        public final String type;   // "text" | "image" | "heading"
        public final String text;   // type=text/heading 时填
        public final String image;  // type=image 时填，相对路径
        public final String caption;// type=image 时：图下面的小字说明，可空

        Block(String type, String text, String image, String caption) {
            this.type = type;
            this.text = text;
            this.image = image;
            this.caption = caption;
        }

        public static final String TYPE_TEXT = "text";
        public static final String TYPE_IMAGE = "image";
        public static final String TYPE_HEADING = "heading";
    }

    /** 一个章节（展示时是一张卡片）。group=guide/copyright。 */
    public static final class Section {
        public final String group;
        public final String title;
        public final List<Block> blocks;

        Section(String group, String title, List<Block> blocks) {
            this.group = group;
            this.title = title;
            this.blocks = blocks;
        }
    }

    /** 一份完整的说明文档。 */
    public static final class Doc {
        public final String version;
        public final String updatedAt;
        public final List<Section> sections;

        Doc(String version, String updatedAt, List<Section> sections) {
            this.version = version;
            this.updatedAt = updatedAt;
            this.sections = sections;
        }
    }

    /**
     * Called on the caller's thread for the locally loaded document and later on the main thread
     * for the remote one, so one loadAsync can trigger it twice.
     */
    public interface Callback {
        /**
         * @param doc 若为 null，说明缓存/资产/云端三层都没拿到可用内容。
         * @param fromRemote 只有当返回的是刚从云端刷新下来的文档时才会是 true。
         * @param errorMsg 仅在 doc 为 null 时非空，描述失败原因。
         */
        void onLoaded(Doc doc, boolean fromRemote, String errorMsg);
    }

    private ManualRepository() {
    }

    /**
     * 异步加载说明文档。先吐一次兜底文档（如果有），再拉远端文档刷新界面。
     * 远端回调在主线程。
     */
    public static void loadAsync(Context context, Callback callback) {
        if (context == null || callback == null) {
            return;
        }
        // The background task captures the application context rather than the passed one, so it
        // does not keep an Activity alive.
        Context appCtx = context.getApplicationContext();
        Doc cached = loadCached(appCtx);
        if (cached != null) {
            // This first delivery happens synchronously, before any network work is queued.
            callback.onLoaded(cached, false, null);
        }
        EXECUTOR.execute(() -> {
            String body = downloadText(appCtx, REMOTE_JSON);
            Doc docFromRemote = body == null ? null : parse(body);
            if (docFromRemote != null) {
                // The body is written to the cache only after it parsed successfully, so a broken
                // response never replaces a good cache.
                writeCache(appCtx, body);
            }
            MAIN.post(() -> {
                if (docFromRemote != null) {
                    callback.onLoaded(docFromRemote, true, null);
                } else if (cached == null) {
                    callback.onLoaded(null, false, "无法连接服务器，且本地没有说明内容");
                }
            });
        });
    }

    /** 读本地缓存 → 取不到降级到 APK 内置 asset。可能返回 null（两层都解析失败）。 */
    public static Doc loadCached(Context context) {
        File cacheFile = cacheFile(context);
        String raw = null;
        if (cacheFile.exists()) {
            raw = readFile(cacheFile);
            // parse is used here only to validate; a valid cache is parsed a second time below. A
            // read error leaves raw null and the file in place, so the asset is used for this call
            // only.
            if (raw != null && parse(raw) == null) {
                // 缓存脏了：删掉，让下次刷新能重新落盘
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
                raw = null;
            }
        }
        if (raw == null) {
            // A null result from the asset read makes the whole method return null.
            raw = AssetReader.readText(context, ASSET_JSON);
        }
        if (raw == null) {
            return null;
        }
        return parse(raw);
    }

    /**
     * 异步加载某张说明图。
     * 工作流程：
     *   1. 本地缓存命中 → 同步 setImageBitmap（不走网络）
     *   2. 未命中 → 后台下载到缓存目录再 setImageBitmap
     *   3. 两者都失败 → ImageView 保持原样
     * <p>
     * 本方法会用 ImageView 携带「最后一次请求的图片」作为 tag，
     * 防止快速滚动导致旧图盖新图。
     */
    public static void loadImage(ImageView view, String imageUrlOrRef) {
        if (view == null || imageUrlOrRef == null || imageUrlOrRef.trim().isEmpty()) {
            return;
        }
        Context appCtx = view.getContext().getApplicationContext();

        File cacheFile = imageFile(appCtx, imageUrlOrRef);
        // getWidth is 0 before the view is laid out, so the display width is used as the decode
        // target instead.
        int screenW = view.getWidth();
        if (screenW <= 0) {
            screenW = appCtx.getResources().getDisplayMetrics().widthPixels;
        }
        int finalScreenW = screenW;

        // The tag is set before any early return, so a download still pending for an earlier
        // source on this view sees a mismatch and discards its bitmap.
        view.setTag(imageUrlOrRef);

        // ---- 命中缓存：同步贴图 ----
        Bitmap fromCache = decodeFile(cacheFile, finalScreenW);
        if (fromCache != null) {
            view.setImageBitmap(fromCache);
            return;
        }

        // ---- 未命中：后台下载 ----
        EXECUTOR.execute(() -> {
            // A file that exists but fails to decode is deleted below, so the next request
            // downloads it again.
            if (!cacheFile.exists()) {
                // The download's return value is not needed, because decoding the file below is
                // what decides success.
                downloadToFile(appCtx, imageUrlOrRef, cacheFile);
            }
            Bitmap decoded = decodeFile(cacheFile, finalScreenW);
            if (decoded == null) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
            MAIN.post(() -> {
                // 防旧请求盖新请求：tag 不一致直接丢弃
                if (!imageUrlOrRef.equals(view.getTag())) {
                    return;
                }
                // When nothing could be decoded, the view keeps whatever it showed before.
                if (decoded != null) {
                    view.setImageBitmap(decoded);
                }
            });
        });
    }

    /**
     * 解析 JSON 字符串为 Doc。失败（格式错、sections 缺失、语法坏）返回 null。
     */
    public static Doc parse(String manualJson) {
        if (manualJson == null || manualJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(manualJson);
            String version = root.optString("version", "");
            String updatedAt = root.optString("updatedAt", "");
            JSONArray sectionsArr = root.optJSONArray("sections");
            if (sectionsArr == null) {
                return null;
            }
            List<Section> sections = new ArrayList<>();
            for (int i = 0; i < sectionsArr.length(); i++) {
                JSONObject s = sectionsArr.optJSONObject(i);
                if (s == null) {
                    continue;
                }
                String title = s.optString("title", "").trim();
                JSONArray arr = s.optJSONArray("blocks");
                if (arr == null) {
                    continue;
                }
                List<Block> blocks = new ArrayList<>();
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject b = arr.optJSONObject(j);
                    if (b == null) {
                        continue;
                    }
                    // A block without "type" counts as text.
                    String type = b.optString("type", Block.TYPE_TEXT);
                    String text = b.optString("text", "");
                    // "src" wins over "image"; the latter is read only when "src" is absent.
                    String image = b.optString("src", b.optString("image", ""));
                    String caption = b.optString("caption", "");
                    // Image blocks need a non-empty source and all other types need non-blank
                    // text. This check runs before type coercion, so an unknown type with blank
                    // text is dropped.
                    if (Block.TYPE_IMAGE.equals(type) ? image.isEmpty() : text.trim().isEmpty()) {
                        continue;
                    }
                    if (!Block.TYPE_IMAGE.equals(type) && !Block.TYPE_HEADING.equals(type)) {
                        // Any other type, for example "quote", is rendered as plain text.
                        type = Block.TYPE_TEXT;
                    }
                    blocks.add(new Block(type, text, image, caption));
                }
                // A section whose blocks were all dropped is skipped; if every section is skipped,
                // parse returns null.
                if (blocks.isEmpty()) {
                    continue;
                }
                sections.add(new Section(normalizeGroup(s.optString("group", ""), title), title, blocks));
            }
            if (sections.isEmpty()) {
                return null;
            }
            return new Doc(version, updatedAt, sections);
        } catch (JSONException e) {
            Log.w(TAG, "说明文档解析失败: " + e.getMessage());
            return null;
        }
    }

    private static String normalizeGroup(String group, String title) {
        String value = group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
        if (GROUP_COPYRIGHT.equals(value)) {
            return GROUP_COPYRIGHT;
        }
        if (GROUP_GUIDE.equals(value)) {
            return GROUP_GUIDE;
        }
        // 未声明分组时，按分组值与标题中的关键词推断
        String safeTitle = title == null ? "" : title;
        String text = value + "|" + safeTitle;
        if (text.contains("copyright") || text.contains("版权") || text.contains("授权")
                || text.contains("开发团队") || text.contains("公司") || text.contains("联系")) {
            return GROUP_COPYRIGHT;
        }
        return GROUP_GUIDE;
    }

    /**
     * Every section produced by parse carries exactly one of these two values.
     */
    public static final String GROUP_GUIDE = "guide";
    public static final String GROUP_COPYRIGHT = "copyright";

    /* ----- 内部工具 ----- */

    private static File cacheDir(Context context) {
        return new File(context.getFilesDir(), CACHE_DIR);
    }

    private static File cacheFile(Context context) {
        return new File(cacheDir(context), CACHE_JSON);
    }

    private static File imageDir(Context context) {
        return new File(cacheDir(context), CACHE_IMAGE_DIR);
    }

    /**
     * 图片缓存文件名：把 src 里非字母数字或 .-_ 转换为 _，避免路径穿越/特殊字符。
     * 相同 src 永远映射到同一文件。
     */
    static File imageFile(Context context, String src) {
        // Each disallowed character becomes "_", so "img/a b.png" is stored as "img_a_b.png".
        String name = src.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(imageDir(context), name);
    }

    private static void writeCache(Context context, String json) {
        File dir = cacheDir(context);
        // If the directory cannot be created, the cache is left untouched and the remote document
        // is shown without being saved.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "创建说明页缓存目录失败: " + dir);
            return;
        }
        File target = cacheFile(context);
        // Writing to a temp file first means a half-written file never sits at the cache path that
        // loadCached reads.
        File tmp = new File(dir, CACHE_JSON + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "写说明页缓存失败", e);
            return;
        }
        // If the rename fails, the old cache is deleted and the rename tried once more. If that
        // also fails, no cache remains until the next successful fetch.
        if (!tmp.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(target);
        }
    }

    private static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Bytes are buffered in full and decoded as UTF-8 only at the end, so multi-byte
            // characters split across reads stay intact.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.w(TAG, "读说明页缓存失败", e);
            return null;
        }
    }

    private static String downloadText(Context context, String relativePath) {
        // The first host returning a body wins. The remembered host is updated only when it
        // differs from the one that just worked.
        for (String host : RemoteConfig.candidates(context)) {
            String url = RemoteConfig.baseUrl(host) + relativePath;
            String body = httpGet(url);
            if (body != null) {
                if (!host.equals(RemoteConfig.rememberedHost(context))) {
                    RemoteConfig.rememberHost(context, host);
                }
                return body;
            }
            Log.d(TAG, "主机不可用，尝试下一个: " + host);
        }
        return null;
    }

    /**
     * loadImage ignores this result and checks success by decoding the file.
     */
    private static boolean downloadToFile(Context context, String relativePath, File target) {
        for (String host : RemoteConfig.candidates(context)) {
            String url = RemoteConfig.baseUrl(host) + relativePath;
            if (httpGetTo(url, target)) {
                if (!host.equals(RemoteConfig.rememberedHost(context))) {
                    RemoteConfig.rememberHost(context, host);
                }
                return true;
            }
        }
        return false;
    }

    private static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // Any status other than 200 counts as failure for this host, so the caller moves on to
            // the next candidate.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            Log.w(TAG, "下载失败 " + url + " -> " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean httpGetTo(String url, File target) {
        HttpURLConnection conn = null;
        File tmp = null;
        try {
            conn = open(url);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }
            // The temp file sits beside the target, for example "a.png.tmp", so the final rename
            // stays within one directory.
            tmp = new File(target.getAbsolutePath() + ".tmp");
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            }
            // The target exists only after a complete download, so decodeFile never sees a partial
            // image at that path.
            return tmp.renameTo(target);
        } catch (Exception e) {
            Log.w(TAG, "下载失败 " + url + " -> " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // A leftover temp file is removed only when the target was not produced. After a
            // successful rename the temp path no longer exists.
            if (tmp != null && tmp.exists() && !target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // HttpURLConnection follows redirects only within the same protocol. An http-to-https
        // redirect comes back as a non-200 status and fails this host.
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "ClassicNovelsReader/1.0");
        return conn;
    }

    /**
     * 解码本地文件为 Bitmap，并按目标宽度做 inSampleSize 降采样，
     * 避免直接加载大尺寸原图导致 OOM。返回 null 表示解码失败。
     */
    private static Bitmap decodeFile(File file, int screenWidthPx) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions. A non-positive width or height means the file
        // is not a decodable image.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = calculateInSampleSize(opts.outWidth, screenWidthPx);
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving memory for each
        // decoded image.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /** 解码后宽度保持在 screenWidthPx 以上、screenWidthPx × 2 以下 */
    private static int calculateInSampleSize(int srcWidth, int screenWidthPx) {
        if (screenWidthPx <= 0) {
            return 1;
        }
        int inSampleSize = 1;
        // The sample size doubles while the halved width still reaches the target. For source 4000
        // and screen 1080: 4000/2=2000 passes, 4000/4=1000 fails, so the result is 2 and the width
        // 2000. A source narrower than the screen, such as 500, keeps sample size 1.
        while (srcWidth / (inSampleSize * 2) >= screenWidthPx) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** 给 UI 做版本徽标展示用。格式：`v版本 · 更新日期`，缺项用 `-`；doc 为 null 时返回空串。 */
    public static String versionLabel(Doc doc) {
        if (doc == null) {
            return "";
        }
        String v = (doc.version == null || doc.version.isEmpty()) ? "-" : doc.version;
        String t = (doc.updatedAt == null || doc.updatedAt.isEmpty()) ? "-" : doc.updatedAt;
        // Version "2.1" with an empty updatedAt yields "v2.1 · -".
        return String.format(Locale.CHINA, "v%s · %s", v, t);
    }
}
