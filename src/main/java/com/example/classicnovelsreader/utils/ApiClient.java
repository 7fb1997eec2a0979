/*
 * Handles every call the reader makes to its backend nodes: device and account sign-in, image
 * signature lookup with caching, purchase and entitlement sync, product prices, bookshelf status,
 * announcements, and feedback with image attachments. Most public operations walk
 * RemoteConfig.candidates in order and stop at the first node that gives an answer. Authenticated
 * calls go through execAuthorized, execAuthorizedBytes or execAuthorizedRaw. Each of these takes a
 * token from token(), and on a 401 drops the token and logs in again once. Tokens and account
 * fields live in one SharedPreferences file with keys per host, and signature caches sit in static
 * concurrent maps. Background work queues on one single-thread executor, and results are posted to
 * the main looper.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.classicnovelsreader.model.Announcement;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.model.Entitlement;
import com.example.classicnovelsreader.model.FeedbackMessage;
import com.example.classicnovelsreader.model.FeedbackThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A static-only helper with no instance state. Everything shared lives in the static maps, the
 * single executor and the preferences file named by PREF.
 */
public final class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * The one preferences file that holds tokens, account fields and the device key.
     * clearAccountIdentity and clearDeviceTokens scan all of its keys by prefix, so any new key
     * must not start with one of those prefixes unless it should be wiped with them.
     */
    private static final String PREF = "reader_api";
    /** SharedPreferences key 前缀：token@{host} = 设备登录凭证, token_ts@{host} = 拿到它的时间。按节点分别存。 */
    private static final String KEY_TOKEN_PREFIX = "token@";
    /**
     * Holds System.currentTimeMillis() from the moment login() stored the token. token() subtracts
     * it from the current time and compares the result with TOKEN_TTL_MS.
     */
    private static final String KEY_TOKEN_TS_PREFIX = "token_ts@";
    /** 账号登录态（按 host 存）：账号 JWT、手机号、是否设过密码。账号 token 比设备 token 优先。 */
    private static final String KEY_ACCOUNT_TOKEN_PREFIX = "account_token@";
    /**
     * The phone and has-password flags are stored per host. signedInPhone and hasPassword read
     * them across all candidates, so a value on any one host counts.
     */
    private static final String KEY_ACCOUNT_PHONE_PREFIX = "account_phone@";
    /**
     * This is set by finishSignIn from the server's hasPassword field, and by setPassword after a
     * save. Only setPassword's result and hasPassword depend on it.
     */
    private static final String KEY_ACCOUNT_HAS_PW_PREFIX = "account_has_pw@";
    /** 设备标识，首次调用 {@link #deviceKey(Context)} 生成并持久化。 */
    private static final String KEY_DEVICE_KEY = "device_key";

    /** 设备 token 本地缓存 6 天，超过就重登。 */
    private static final long TOKEN_TTL_MS = 6L * 24 * 60 * 60 * 1000;

    /**
     * These apply to every request except the read timeout of execAuthorizedRaw, which uses
     * UPLOAD_TIMEOUT_MS so larger uploads have more time.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;

    /**
     * Sent as User-Agent on the login, postJson and all three authorized request paths.
     */
    private static final String USER_AGENT = "ClassicNovelsReader/1.0";

    /** 服务端业务状态：价格变了（409）/ 匿名设备不能建单（403）。 */
    private static final int HTTP_CONFLICT = 409;
    /**
     * syncOnHost treats a 403 specially only when the body code is NEED_PHONE. Any other 403 falls
     * through to data(), which returns null, so the host counts as failed.
     */
    private static final int HTTP_FORBIDDEN = 403;
    /**
     * These business codes are compared against HttpResult.bizCode(), which is the "code" field of
     * the parsed response body, not the HTTP status.
     */
    private static final String PRICE_CHANGED = "PRICE_CHANGED";
    private static final String NEED_PHONE = "NEED_PHONE";

    /** 签名在过期前留一点余量就重取，免得请求打到站上时 URL 已经过期。 */
    private static final long SIGNATURE_SAFETY_MS = 60_000L;
    /** 签名拉取失败后的冷却，冷却期内不再打这个节点。 */
    private static final long SIGNATURE_MISS_TTL_MS = 30_000L;

    /** 签名缓存：节点 | 书 id → 这本书的签名。按节点隔开。 */
    private static final Map<String, BookSignatures> SIGNATURES = new ConcurrentHashMap<>();
    /** 签名拉取失败标记：带过期时间，失败后这个节点在冷却期内不再打（见 {@link #SIGNATURE_MISS_TTL_MS}）。 */
    private static final Map<String, Long> SIGNATURE_MISS = new ConcurrentHashMap<>();
    /** 按 key 上锁：同一本书只允许一个线程去拉签名，后面的人等它拉回来再读缓存。 */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    /** 所有网络活都在这个单线程池上排队。 */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The private constructor stops callers from creating instances, so every member is reached
     * statically.
     */
    private ApiClient() {
    }

    // ---------- 签名：服务端发令、客户端执行 ----------

    /**
     * 换取图片的签名地址。
     *
     * <p>{@code file} 是相对路径；{@code host} 是节点基址（{@link RemoteConfig#candidates} 给出的）。
     * 签名由服务端算，客户端只拿结果。
     */
    public static String signedPathFor(final Context context, final String host,
                                       final String bookId, final String file) {
        // A null file is rejected, but an empty file name passes and is looked up like any other
        // key. A null or empty host or bookId returns null before any network work.
        if (context == null || host == null || host.isEmpty()
                || bookId == null || bookId.isEmpty() || file == null) {
            return null;
        }
        // All later calls receive the application context, which is the same one prefs() resolves
        // to, so nothing below holds on to the caller's context.
        final Context app = context.getApplicationContext();
        // This returns null while the host|book key is cooling down after a failed fetch, or when
        // the fetch fails now. In both cases no single-file request is tried either.
        final BookSignatures sigs = signaturesFor(app, host, bookId);
        if (sigs == null) {
            return null;
        }
        // Keys are the relative file names exactly as the server listed them under "signed", so
        // the caller must pass the same spelling.
        String path = sigs.paths.get(file);
        if (path != null) {
            return path;
        }
        // 整本签名里没有这张图 → 单独问一次
        return fetchSingleSignature(app, host, bookId, file);
    }

    /** 某张图的资源版本号：取第一个拿到签名的节点给出的版本。 */
    public static String imageVersionFor(final Context context, final String bookId,
                                         final String file) {
        // Unlike signedPathFor, this takes no host and searches the candidate nodes itself.
        if (context == null || bookId == null || bookId.isEmpty() || file == null) {
            return null;
        }
        final Context app = context.getApplicationContext();
        // The first host that yields a signature set decides the answer. If its versions map lacks
        // the file, the result is null and later hosts are not asked.
        for (String host : RemoteConfig.candidates(app)) {
            final BookSignatures sigs = signaturesFor(app, host, bookId);
            if (sigs == null) {
                continue;
            }
            // This returns a value only from the version map. It never falls back to a per-file
            // request the way signedPathFor does.
            return sigs.versions.get(file);
        }
        return null;
    }

    /** 丢掉这本书在所有节点上的签名缓存与失败标记（权益变了，要重取）。 */
    public static void invalidateSignatures(final String bookId) {
        // A null bookId would create the tail "|null" and could remove entries of a book literally
        // named that, so it is skipped.
        if (bookId == null) {
            return;
        }
        // Cache keys are "host|bookId", so a suffix match hits that book on every host and nothing
        // else. For example, "h1|b7" ends with "|b7", while "h1|ab7" does not.
        final String tail = "|" + bookId;
        // Clearing both maps matters. If only SIGNATURES were cleared, a recent failure marker
        // would still make signaturesFor return null for up to SIGNATURE_MISS_TTL_MS after
        // entitlements change.
        SIGNATURES.keySet().removeIf(key -> key.endsWith(tail));
        SIGNATURE_MISS.keySet().removeIf(key -> key.endsWith(tail));
    }

    private static BookSignatures signaturesFor(final Context context, final String host,
                                                final String bookId) {
        // The same format is assumed by invalidateSignatures, which matches keys by their
        // "|bookId" tail.
        final String key = host + "|" + bookId;

        // 1. 冷却期内直接放弃；命中缓存（且没过刷新时刻）直接用
        final Long blockedUntil = SIGNATURE_MISS.get(key);
        // This lock-free fast path means a cooling-down key never waits on the lock. For example,
        // a failure at time 100,000 ms blocks the key until 130,000 ms.
        if (blockedUntil != null && System.currentTimeMillis() < blockedUntil) {
            return null;
        }
        BookSignatures cached = SIGNATURES.get(key);
        // refreshAtMs is an absolute epoch time set by fetchBookSignatures. A cached entry past
        // that time is refetched, not served.
        if (cached != null && System.currentTimeMillis() < cached.refreshAtMs) {
            return cached;
        }

        // 2. 按 key 上锁拉取，多张图同时要时不会重复打同一本书的 images 接口
        synchronized (lockFor(key)) {
            // The check runs again inside the lock because another thread may have filled the
            // cache or recorded a failure while this one waited. Without it, every waiting thread
            // would repeat the request.
            cached = SIGNATURES.get(key);
            if (cached != null && System.currentTimeMillis() < cached.refreshAtMs) {
                return cached;
            }
            final Long retryAt = SIGNATURE_MISS.get(key);
            if (retryAt != null && System.currentTimeMillis() < retryAt) {
                return null;
            }

            // The network call runs while holding the key's lock. Other threads that want the same
            // book on the same host wait up to the connect and read timeouts.
            final BookSignatures fetched = fetchBookSignatures(context, host, bookId);
            if (fetched == null) {
                // 拉取失败：冷却期内不再打这个节点
                SIGNATURE_MISS.put(key, System.currentTimeMillis() + SIGNATURE_MISS_TTL_MS);
                return null;
            }
            // On success the failure marker is dropped and the cache entry is replaced as a whole,
            // so readers never see a half-filled signature set.
            SIGNATURE_MISS.remove(key);
            SIGNATURES.put(key, fetched);
            return fetched;
        }
    }

    private static Object lockFor(final String key) {
        // computeIfAbsent gives every thread the same monitor object for a key. Entries are only
        // ever added, so the map grows by one object per host|book pair requested.
        return LOCKS.computeIfAbsent(key, k -> new Object());
    }

    /** GET /api/v1/images?book=：拿整本书的图片签名与版本。 */
    private static BookSignatures fetchBookSignatures(final Context context, final String host,
                                                      final String bookId) {
        // authorized returns the "data" object only for a 200 response. Any other status, a
        // network error, or a second 401 makes this return null, which signaturesFor records as a
        // failure.
        final JSONObject resp = authorized(context, host, "GET",
                "api/v1/images?book=" + bookId, null);
        if (resp == null) {
            return null;
        }
        // "signed" maps file name to signed path. Entries with an empty path are dropped, so
        // signedPathFor treats those files as missing and asks for them one at a time.
        final JSONObject signedJson = resp.optJSONObject("signed");
        final Map<String, String> paths = new HashMap<>();
        if (signedJson != null) {
            final Iterator<String> files = signedJson.keys();
            while (files.hasNext()) {
                final String file = files.next();
                final String path = signedJson.optString(file, "");
                if (!path.isEmpty()) {
                    paths.put(file, path);
                }
            }
        }
        // Versions are parsed the same way, with empty strings dropped. A file can have a path and
        // no version, or the reverse.
        final JSONObject versionsJson = resp.optJSONObject("versions");
        final Map<String, String> versions = new HashMap<>();
        if (versionsJson != null) {
            final Iterator<String> files = versionsJson.keys();
            while (files.hasNext()) {
                final String file = files.next();
                final String v = versionsJson.optString(file, "");
                if (!v.isEmpty()) {
                    versions.put(file, v);
                }
            }
        }
        // exp is read as seconds and converted to milliseconds. For example, exp 5,000 gives
        // 5,000,000 − 60,000 = 4,940,000 ms. If exp is missing or 0, the set is refreshed
        // 1,800,000 ms (30 minutes) from now.
        final long exp = resp.optLong("exp", 0L);
        final long refreshAt = exp > 0
                ? exp * 1000 - SIGNATURE_SAFETY_MS
                : System.currentTimeMillis() + 30 * 60 * 1000L;
        Log.i(TAG, "签名到手: " + bookId + " 共 " + paths.size() + " 张"
                + ", 版本 " + versions.size() + " 个"
                + ", entitled=" + resp.optBoolean("entitled", false));
        // The maps are built fresh here and never changed afterwards, so concurrent readers of a
        // cached BookSignatures do not need locking.
        return new BookSignatures(refreshAt, paths, versions);
    }

    /** GET /api/v1/images?book=&file=：单张签名，整本签名里没有这张图时用。 */
    private static String fetchSingleSignature(final Context context, final String host,
                                               final String bookId, final String file) {
        // This single-file answer is not cached. Each call to signedPathFor for a file absent from
        // the book's set makes a new request.
        final JSONObject resp = authorized(context, host, "GET",
                "api/v1/images?book=" + bookId + "&file=" + file, null);
        if (resp == null) {
            return null;
        }
        // An empty or missing "path" field is turned into null so callers test one value only.
        final String path = resp.optString("path", "");
        return path.isEmpty() ? null : path;
    }

    /** 一本书的图片签名缓存。 */
    private static final class BookSignatures {
        /**
         * An absolute epoch time in milliseconds, already reduced by SIGNATURE_SAFETY_MS when the
         * server sent exp.
         */
        final long refreshAtMs;
        /**
         * File name to signed path, as listed under "signed" with empty values removed.
         */
        final Map<String, String> paths;
        /**
         * File name to resource version string, read by imageVersionFor.
         */
        final Map<String, String> versions;

        BookSignatures(final long refreshAtMs, final Map<String, String> paths,
                       final Map<String, String> versions) {
            this.refreshAtMs = refreshAtMs;
            this.paths = paths;
            this.versions = versions;
        }
    }

    // ---------- 权益同步：买过的就是买过的 ----------

    /** 商品码 = {@code unlock_<bookId>}，短横线换成下划线。 */
    private static String productCodeFor(final String bookId) {
        // The replace covers the whole string, and the prefix has no dashes. For example, book
        // "abc-1" becomes "unlock_abc_1".
        return ("unlock_" + bookId).replace('-', '_');
    }

    /**
     * 把一次本地购买上报服务端（异步）：按候选节点依次建单，服务端未到账时走开发模拟回调。
     * 任一节点成功即清掉这本书的签名缓存；全部失败只记日志，本地解锁不受影响。
     */
    public static void syncPurchase(final Context context, final String bookId, final long orderStamp,
                                     final int expectedFen, final String channel) {
        // orderStamp must be positive because it forms part of the idempotency key built in
        // syncOnHost.
        if (context == null || bookId == null || bookId.isEmpty() || orderStamp <= 0) {
            return;
        }
        final Context app = context.getApplicationContext();
        // The channel is normalized on the calling thread before being captured by the background
        // task.
        final String ch = PurchaseManager.normalizeChannel(channel);
        // This runs on the shared single-thread executor, so it starts only after earlier queued
        // network tasks finish.
        EXECUTOR.execute(() -> {
            for (String host : RemoteConfig.candidates(app)) {
                // The first host that confirms payment stops the loop. Its success invalidates the
                // book's signatures so the next image request fetches new ones under the new
                // entitlement.
                if (syncOnHost(app, host, bookId, orderStamp, expectedFen, ch)) {
                    invalidateSignatures(bookId);
                    Log.i(TAG, "权益已同步: " + bookId + " @" + host);
                    return;
                }
            }
            // Reached only when every candidate host failed. Nothing is retried later by this
            // method.
            Log.w(TAG, "权益同步失败: " + bookId + " —— 本地已解锁，但服务端没记上，该书的图仍会被拒（403）。"
                    + "检查服务端是否开启 config.dev.enabled（模拟支付回调）");
        });
    }

    private static boolean syncOnHost(final Context context, final String host, final String bookId,
                                      final long orderStamp, final int expectedFen, final String channel) {
        // The public path always allows one retry after a price change.
        return syncOnHost(context, host, bookId, orderStamp, expectedFen, channel, true);
    }

    /** 在一个节点上建单并确认到账；{@code retryOnPriceChange} 为 true 时价格变更后去掉期望金额再建一次。 */
    private static boolean syncOnHost(final Context context, final String host, final String bookId,
                                      final long orderStamp, final int expectedFen, final String channel,
                                      final boolean retryOnPriceChange) {
        try {
            // The idempotency key depends only on bookId and orderStamp. For example, book "b1"
            // with stamp 42 gives "sync:b1:42". The same key is sent on the retry and on every
            // host.
            final JSONObject order = new JSONObject()
                    .put("productCode", productCodeFor(bookId))
                    .put("bookId", bookId)
                    .put("channel", channel)
                    .put("idempotencyKey", "sync:" + bookId + ":" + orderStamp);
            // A zero or negative expected amount is left out. The price-change retry passes 0, so
            // its order carries no expected amount and takes the server's price.
            if (expectedFen > 0) {
                order.put("expectedAmountFen", expectedFen);
            }
            // A null result means a network failure or no token, and the caller moves on to the
            // next host. Any non-401 status comes back as an HttpResult.
            final HttpResult hr = execAuthorized(context, host, "POST", "api/v1/orders", order);
            if (hr == null) {
                return false;
            }
            // Passing false on the recursive call limits the recursion to two levels. A second
            // PRICE_CHANGED on the retry returns false.
            if (hr.status == HTTP_CONFLICT && PRICE_CHANGED.equals(hr.bizCode())) {
                Log.w(TAG, "[价格变更] " + bookId + " 期望 " + expectedFen + " 分，服务端现为 "
                        + hr.currentAmountFen() + " 分。权益按服务端价格发放（用户可能多付/少付，请对账）。");
                if (!retryOnPriceChange) {
                    return false;
                }
                return syncOnHost(context, host, bookId, orderStamp, 0, channel, false);
            }
            // An anonymous device token gets this answer. Moving to the next host with the same
            // identity would get the same refusal, so this only reports failure.
            if (hr.status == HTTP_FORBIDDEN && NEED_PHONE.equals(hr.bizCode())) {
                Log.w(TAG, "[未登录不能购买] 服务端拒绝为匿名设备建单: " + bookId
                        + " —— 该书的图仍会被 403。请在该页登录，权益会归并到手机号名下。");
                return false;
            }
            // Any other non-200 answer has no data and counts as failure for this host.
            final JSONObject data = hr.data();
            if (data == null) {
                return false;
            }
            final String orderNo = data.optString("orderNo", "");
            if (orderNo.isEmpty()) {
                return false;
            }
            // An order already marked PAID is done. Otherwise the order number is confirmed
            // through the dev pay-callback endpoint.
            if ("PAID".equals(data.optString("status", ""))) {
                return true;
            }
            // This succeeds only when that endpoint answers 200 with data.paid true. Any other
            // outcome leaves the order unpaid for this host.
            final JSONObject paid = authorized(context, host, "POST", "api/v1/dev/pay-callback",
                    new JSONObject().put("orderNo", orderNo).put("channel", channel));
            return paid != null && paid.optBoolean("paid", false);
        } catch (Exception e) {
            Log.w(TAG, "权益上报异常 @" + host + ": " + e.getMessage());
            return false;
        }
    }

    // ---------- 商品价格：后台是唯一真源 ----------

    /** 异步从服务端拉商品价，写进 {@link BookSku}（按书的价格与涨价预告）。 */
    public static void syncProductPrices(final Context context) {
        // This returns at once. The fetch and the writes into BookSku happen later on the
        // executor.
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            for (String host : RemoteConfig.candidates(app)) {
                final ProductInfo pi = fetchProductPrices(app, host);
                // A host counts as a success only when it has at least one per-book price. Global
                // unit prices are written by fetchProductPrices while it parses, even for a host
                // whose per-book map ends up empty.
                if (pi != null && !pi.byBook.isEmpty()) {
                    BookSku.setProductPrices(pi.byBook);
                    BookSku.setPriceNotices(pi.notices);
                    Log.i(TAG, "商品价格已同步 @" + host + ": " + pi.byBook + " / 预告: " + pi.notices.size());
                    return;
                }
            }
            Log.w(TAG, "商品价格同步失败，沿用本地兜底价（中文 1990 分 / 英文 1990 分）");
        });
    }

    /** 异步刷新书架的下架名单（见 {@link #refreshBookshelfBlocking}）。 */
    public static void syncBookshelf(final Context context) {
        // A null context is ignored without logging.
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        // This queues the same work that refreshBookshelfBlocking does, on the executor, and drops
        // its boolean result.
        EXECUTOR.execute(() -> refreshBookshelfBlocking(app));
    }

    /**
     * 从服务端拉书籍列表，按 {@code sellable} 字段重建"已下架书单"，设进 {@link BookShelf}。
     *
     * @return 是否从某个节点拿到了书单；拿不到时不动本地名单。
     */
    public static boolean refreshBookshelfBlocking(final Context context) {
        // This blocks the calling thread across as many hosts as it takes, so it must not run on
        // the main thread.
        if (context == null) {
            return false;
        }
        final Context app = context.getApplicationContext();
        // Hosts are tried in candidate order. A host whose request fails or whose answer has no
        // books array is skipped.
        for (String host : RemoteConfig.candidates(app)) {
            final Set<String> unlisted = fetchUnlistedBooks(app, host);
            // An empty set is a success and shows every book again. Only null, meaning failure,
            // leaves BookShelf unchanged and moves to the next host.
            if (unlisted != null) {
                BookShelf.setUnlisted(unlisted);
                Log.i(TAG, "书架状态已同步 @" + host + "：下架 " + unlisted.size() + " 本");
                return true;
            }
        }
        Log.w(TAG, "书架状态同步失败，沿用本地缓存（没拿到书单就不隐藏任何书）");
        return false;
    }

    /** GET /api/v1/books → {@code sellable=false} 的 bookId 集合；请求失败返 null。 */
    private static Set<String> fetchUnlistedBooks(final Context context, final String host) {
        // authorized attaches the current account or device token, so the list comes from
        // whichever identity token() chooses.
        final JSONObject resp = authorized(context, host, "GET", "api/v1/books", null);
        if (resp == null) {
            return null;
        }
        // A missing books array is treated as failure, not as an empty list, so the caller keeps
        // its current list.
        final JSONArray books = resp.optJSONArray("books");
        if (books == null) {
            return null;
        }
        final Set<String> unlisted = new HashSet<>();
        for (int i = 0; i < books.length(); i++) {
            final JSONObject b = books.optJSONObject(i);
            if (b == null) {
                continue;
            }
            final String bookId = b.optString("bookId", "");
            // 只算明确 sellable=false 的书；字段缺失不算下架。
            if (!bookId.isEmpty() && b.has("sellable") && !b.optBoolean("sellable", true)) {
                unlisted.add(bookId);
            }
        }
        return unlisted;
    }

    /**
     * <b>付款前</b>阻塞核对一次商品价格（同 {@link #syncProductPrices} 的写入逻辑），需在后台线程调用。
     * 返回是否从服务端拿到了价；拿不到时沿用当前价。
     */
    public static boolean refreshPricesBlocking(final Context context) {
        // This does the same work as syncProductPrices, but on the caller's thread, and reports
        // success so a payment flow can decide what to do.
        if (context == null) {
            return false;
        }
        final Context app = context.getApplicationContext();
        for (String host : RemoteConfig.candidates(app)) {
            final ProductInfo pi = fetchProductPrices(app, host);
            // Uses the same success test as the async version: at least one per-book price from
            // this host.
            if (pi != null && !pi.byBook.isEmpty()) {
                BookSku.setProductPrices(pi.byBook);
                BookSku.setPriceNotices(pi.notices);
                Log.i(TAG, "付款前价格核对：已刷新 @" + host + ": " + pi.byBook);
                return true;
            }
        }
        Log.w(TAG, "付款前价格核对失败（网络不通），沿用当前价继续");
        return false;
    }

    /** 在网络单线程池里跑一个后台任务。 */
    public static void runAsync(final Runnable task) {
        // The task shares the single network thread, so it waits behind every sync and fetch
        // queued before it, and it delays everything queued after.
        if (task == null) {
            return;
        }
        EXECUTOR.execute(task);
    }

    private static ProductInfo fetchProductPrices(final Context context, final String host) {
        // Returns null on request failure so the callers move on to the next host.
        final JSONObject resp = authorized(context, host, "GET", "api/v1/products", null);
        if (resp == null) {
            return null;
        }
        final JSONArray products = resp.optJSONArray("products");
        // An empty products array counts as failure, so the callers try the next host rather than
        // clearing prices.
        if (products == null || products.length() == 0) {
            return null;
        }
        final ProductInfo info = new ProductInfo();
        for (int i = 0; i < products.length(); i++) {
            final JSONObject p = products.optJSONObject(i);
            if (p == null) {
                continue;
            }
            final String book = p.optString("book_id", "");
            // Products without a positive price are skipped completely, including their
            // global-price and notice handling.
            final int fen = p.optInt("price_fen", 0);
            // A missing lang is treated as "zh", so only an explicit "en" sets the English unit
            // price.
            final String lang = p.optString("lang", "zh");
            if (fen <= 0) {
                continue;
            }
            // A product without book_id sets a global unit price at once, during parsing, not
            // through the returned ProductInfo.
            if (book.isEmpty()) {
                // 不带 book_id 的商品：按语言设全局单价（en = 英文，其余 = 中文）。
                if ("en".equals(lang)) {
                    BookSku.setEnglishUnitPriceCents(fen);
                } else {
                    BookSku.setUnitPriceCents(fen);
                }
            } else if (!info.byBook.containsKey(book)) {
                // 同一本书有多个商品时只取第一个。
                info.byBook.put(book, fen);
                // 涨价预告：next_price_fen = 下一档价、next_price_at_ms = 生效时刻，两者都有才记。
                final int nextFen = p.optInt("next_price_fen", 0);
                // A notice is kept only when both the next price and its start time are positive.
                // A product with only one of them gets no notice.
                final long nextAtMs = p.optLong("next_price_at_ms", 0L);
                if (nextFen > 0 && nextAtMs > 0) {
                    info.notices.put(book, new BookSku.PriceNotice(nextFen, nextAtMs));
                }
            }
        }
        // The result can hold an empty byBook even after global prices were set. Callers treat
        // that as failure for this host.
        return info;
    }

    /**
     * A per-host parse result. byBook maps bookId to price in fen, and notices holds the optional
     * upcoming price for the same books.
     */
    private static final class ProductInfo {
        final Map<String, Integer> byBook = new HashMap<>();
        final Map<String, BookSku.PriceNotice> notices = new HashMap<>();
    }

    // ---------- 设备标识 ----------

    /**
     * 设备标识：首次调用生成 UUID 并持久化，之后原样返回。
     * 卸载重装会丢，同一次安装期间所有请求都用它。
     */
    public static String deviceKey(final Context context) {
        // Every other method that needs the device identity calls this, so the key stays stable
        // for as long as the preferences file exists.
        final SharedPreferences sp = prefs(context);
        // An empty stored value is treated as missing, and a new key is created.
        final String existing = sp.getString(KEY_DEVICE_KEY, null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        final String fresh = UUID.randomUUID().toString();
        // apply() writes asynchronously, but the in-memory preferences see the new value at once,
        // so later calls in this process return the same key.
        sp.edit().putString(KEY_DEVICE_KEY, fresh).apply();
        Log.i(TAG, "生成设备标识");
        return fresh;
    }

    // ---------- 设备登录：换 JWT ----------

    /** 丢弃某节点的设备 token（下次调用会重登），并清掉账号身份。 */
    private static void invalidateToken(final Context context, final String host) {
        // Only this host's device token and its timestamp are removed, so token() on this host
        // will log in again. Device tokens on other hosts stay.
        prefs(context).edit()
                .remove(KEY_TOKEN_PREFIX + host)
                .remove(KEY_TOKEN_TS_PREFIX + host)
                .apply();
        // 401 多半是账号 token 失效；连账号态一并清掉，之后回落到设备身份。
        clearAccountIdentity(context);
    }

    /** 清掉所有节点的账号身份（退出登录 / 凭证 401 失效后）。 */
    private static void clearAccountIdentity(final Context context) {
        // Account fields are removed for every host, not just the one that answered 401.
        // accountToken then returns null, and later calls use device tokens.
        SharedPreferences sp = prefs(context);
        SharedPreferences.Editor ed = sp.edit();
        // getAll() returns a snapshot of the keys. Removals are made in the editor and applied
        // together, so the loop never sees a changing key set.
        for (String k : sp.getAll().keySet()) {
            if (k.startsWith(KEY_ACCOUNT_TOKEN_PREFIX) || k.startsWith(KEY_ACCOUNT_PHONE_PREFIX)
                    || k.startsWith(KEY_ACCOUNT_HAS_PW_PREFIX)) {
                ed.remove(k);
            }
        }
        ed.apply();
    }

    /** 清掉所有节点的设备 token（退出登录专用）。 */
    private static void clearDeviceTokens(final Context context) {
        // "token@" does not match "account_token@", so account tokens survive this method.
        // "token_ts@" does not start with "token@", which is why it is checked separately.
        final SharedPreferences sp = prefs(context);
        SharedPreferences.Editor ed = sp.edit();
        for (String k : sp.getAll().keySet()) {
            if (k.startsWith(KEY_TOKEN_PREFIX) || k.startsWith(KEY_TOKEN_TS_PREFIX)) {
                ed.remove(k);
            }
        }
        ed.apply();
    }

    /** 按候选顺序找任一节点上存着的账号 JWT；没有返 null。 */
    private static String accountToken(final Context context) {
        // The first account token found on any candidate host is returned. token() then uses that
        // one JWT for every host, even though finishSignIn stored it under only one.
        final SharedPreferences sp = prefs(context);
        for (String h : RemoteConfig.candidates(context)) {
            final String t = sp.getString(KEY_ACCOUNT_TOKEN_PREFIX + h, null);
            if (t != null && !t.isEmpty()) {
                return t;
            }
        }
        return null;
    }

    /**
     * 获取某节点可用的 JWT：优先用缓存（没过期且未 forceRefresh），否则重登。
     *
     * <p>身份优先级：<b>账号 token（登录过）＞ 设备 token（匿名）</b>。
     */
    private static String token(final Context context, final String host, final boolean forceRefresh) {
        // Order of choice: the account JWT, then a cached device token for this host that is still
        // fresh, then a new device login.
        final SharedPreferences sp = prefs(context);
        // forceRefresh skips both cached sources. After a 401 the retry always logs in as the
        // device, even if the first attempt used an account token.
        if (!forceRefresh) {
            final String acc = accountToken(context);
            if (acc != null) {
                return acc;
            }
        }
        if (!forceRefresh) {
            final String cached = sp.getString(KEY_TOKEN_PREFIX + host, null);
            // A missing timestamp reads as 0, so the age becomes the current epoch time and the
            // token counts as expired.
            final long ts = sp.getLong(KEY_TOKEN_TS_PREFIX + host, 0L);
            // The age is compared with the 6-day TTL of 518,400,000 ms. For example, a token saved
            // 7 days ago has an age of 604,800,000 ms and causes a new login.
            if (cached != null && !cached.isEmpty()
                    && (System.currentTimeMillis() - ts) < TOKEN_TTL_MS) {
                return cached;
            }
        }
        return login(context, host);
    }

    /** POST /api/v1/auth/device，把签发的 JWT 存进对应节点槽位并返回。失败返 null。 */
    private static synchronized String login(final Context context, final String host) {
        HttpURLConnection conn = null;
        try {
            // baseUrl(host) is joined directly with a relative path that has no leading slash.
            // Every request in this class builds its URL this way.
            final URL url = new URL(RemoteConfig.baseUrl(host) + "api/v1/auth/device");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // The body carries only the deviceKey. The JWT returned for it is the anonymous device
            // identity.
            final byte[] body = new JSONObject()
                    .put("deviceKey", deviceKey(context))
                    .toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length matching the UTF-8 byte count, so the
            // body is not chunked.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }

            final int code = conn.getResponseCode();
            // Only 200 is accepted. Any other status returns null without reading the body, and
            // the caller's token() gives null.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "设备登录失败 HTTP " + code + " @" + host);
                return null;
            }
            final JSONObject json = new JSONObject(readAll(conn.getInputStream()));
            final JSONObject data = json.optJSONObject("data");
            // The token is read from data.token. A missing data object or an empty token is
            // treated as a failed login.
            final String token = data == null ? null : data.optString("token", null);
            if (token == null || token.isEmpty()) {
                return null;
            }

            // The token and its timestamp are stored together under this host's keys. token()
            // needs both to treat the cache as fresh.
            prefs(context).edit()
                    .putString(KEY_TOKEN_PREFIX + host, token)
                    .putLong(KEY_TOKEN_TS_PREFIX + host, System.currentTimeMillis())
                    .apply();
            Log.i(TAG, "设备登录成功 @" + host);
            return token;
        } catch (Exception e) {
            Log.w(TAG, "设备登录异常 @" + host + ": " + e.getMessage());
            return null;
        } finally {
            // The connection is closed on every path, including early returns and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---------- 账号登录：手机号 + 密码 ----------

    private static final Pattern PHONE_RE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Both patterns are anchored. A password is 6–20 characters of letters, digits or underscore.
     * For example, "abc_12" matches and "abc-12" does not.
     */
    private static final Pattern PASSWORD_RE = Pattern.compile("^[A-Za-z0-9_]{6,20}$");

    /** 登录/注册统一结果：[ok] + 给用户看的 [message] + 登录到的 [phone] + 是否新注册 + 一并拉到并写入本地的书数。 */
    public static final class SignInResult {
        /**
         * ok is true only from finishSignIn's success path. Every failure sets phone to null and
         * unlockedBooks to 0.
         */
        public final boolean ok;
        public final String message;
        public final String phone;
        public final boolean isNewAccount;
        public final int unlockedBooks;
        /** 服务端业务 code，仅部分失败时给；其余 null。 */
        public final String bizCode;

        /**
         * The five-argument form leaves bizCode null. Only password sign-in and change-password
         * failures pass a server code.
         */
        SignInResult(final boolean ok, final String message, final String phone,
                     final boolean isNewAccount, final int unlockedBooks) {
            this(ok, message, phone, isNewAccount, unlockedBooks, null);
        }

        SignInResult(final boolean ok, final String message, final String phone,
                     final boolean isNewAccount, final int unlockedBooks, final String bizCode) {
            this.ok = ok;
            this.message = message;
            this.phone = phone;
            this.isNewAccount = isNewAccount;
            this.unlockedBooks = unlockedBooks;
            this.bizCode = bizCode;
        }
    }

    /** 设密码结果：ok 是"已保存"。 */
    public static final class PasswordResult {
        /**
         * ok means the server accepted the new password and the local has-password flag was set
         * for that host.
         */
        public final boolean ok;
        public final String message;

        PasswordResult(final boolean ok, final String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * 请求服务端给手机发短信验证码。服务端模拟时会把验证码以 devCode 回显，真发短信时通常为 null。
     */
    public static SmsCodeResult requestSmsCode(final Context context, final String phone) {
        // This runs the network requests on the caller's thread, so it must not be called from the
        // main thread.
        if (context == null) {
            return new SmsCodeResult(false, "内部错误", 0, null);
        }
        final Context app = context.getApplicationContext();
        // The number is normalized before validation, so "+86" prefixes and separators are
        // accepted but not sent.
        final String p = normalizePhone(phone);
        if (!isValidPhone(p)) {
            return new SmsCodeResult(false, "请输入 11 位手机号", 0, null);
        }
        final JSONObject body;
        try {
            // put can throw the checked JSONException, so body construction is wrapped even though
            // it has only one field.
            body = new JSONObject().put("phone", p);
        } catch (Exception e) {
            return new SmsCodeResult(false, "内部错误", 0, null);
        }
        // Unreachable hosts are skipped. The first host that answers ends the loop, whether it
        // succeeds or not.
        for (String host : RemoteConfig.candidates(app)) {
            final HttpResult hr = postJson(app, host, "api/v1/auth/sms-code", body);
            if (hr == null) {
                continue;
            }
            final JSONObject data = hr.data();
            // A non-200 answer is a final failure. retryAfterSec is read from the body when one
            // was parsed, so the UI can count down before resending.
            if (data == null) {
                final String err = errorText(hr, "验证码发送失败");
                final int retrySec = hr.root == null ? 0 : hr.root.optInt("retryAfterSec", 0);
                Log.w(TAG, "验证码发送失败 @" + host + ": " + err);
                return new SmsCodeResult(false, err, retrySec, null);
            }
            Log.i(TAG, "验证码已发送 @" + host);
            // devCode defaults to null, so a server that does not echo a code leaves it empty for
            // the caller.
            return new SmsCodeResult(true, "验证码已发送", 0, data.optString("devCode", null));
        }
        return new SmsCodeResult(false, "连不上服务器，请检查网络", 0, null);
    }

    /** 发验证码结果：[ok]、提示、重发冷却秒数、可选的模拟回显验证码。 */
    public static final class SmsCodeResult {
        public final boolean ok;
        public final String message;
        public final int retryAfterSec;
        public final String devCode;

        SmsCodeResult(final boolean ok, final String message, final int retryAfterSec,
                      final String devCode) {
            this.ok = ok;
            this.message = message;
            this.retryAfterSec = retryAfterSec;
            this.devCode = devCode;
        }
    }

    /**
     * 手机号 + 验证码注册/登录，不设密码。
     */
    public static SignInResult registerWithPhone(final Context context, final String phone,
                                                 final String code) {
        // This delegates with a null password, which the four-argument form treats as "no
        // password".
        return registerWithPhone(context, phone, code, null);
    }

    /** @see #registerWithPhone(Context, String, String) 此重载多一个可选密码，非空时一并设定。 */
    public static SignInResult registerWithPhone(final Context context, final String phone,
                                                 final String code, final String password) {
        if (context == null) {
            return new SignInResult(false, "内部错误", null, false, 0);
        }
        final Context app = context.getApplicationContext();
        final String p = normalizePhone(phone);
        if (!isValidPhone(p)) {
            return new SignInResult(false, "请输入 11 位手机号", null, false, 0);
        }
        // The code is trimmed and checked only for length 6. Its characters are not checked before
        // sending.
        if (code == null || code.trim().length() != 6) {
            return new SignInResult(false, "请输入 6 位验证码", null, false, 0);
        }
        // The password is trimmed before use. An empty result means no password is set, and a
        // non-empty one must pass PASSWORD_RE.
        final String pw = password == null ? "" : password.trim();
        if (!pw.isEmpty() && !isValidPassword(pw)) {
            return new SignInResult(false, "密码需为 6-20 位字母、数字或下划线", null, false, 0);
        }
        // The body is rebuilt for each host. It always carries the deviceKey along with the phone
        // and code.
        for (String host : RemoteConfig.candidates(app)) {
            final JSONObject body;
            try {
                body = new JSONObject().put("phone", p).put("code", code.trim())
                        .put("deviceKey", deviceKey(app));
                if (!pw.isEmpty()) {
                    body.put("password", pw);
                }
            } catch (Exception e) {
                return new SignInResult(false, "内部错误", null, false, 0);
            }
            final HttpResult hr = postJson(app, host, "api/v1/auth/phone", body);
            if (hr == null) {
                continue;
            }
            final JSONObject data = hr.data();
            // A host that answers without data ends the attempt. The server's error text is shown,
            // and later hosts are not tried.
            if (data == null) {
                Log.w(TAG, "注册/登录失败 @" + host + ": " + errorText(hr, "未知错误"));
                return new SignInResult(false, errorText(hr, "注册失败"), null, false, 0);
            }
            // Only a 200 answer with data reaches here, and finishSignIn still checks for a token.
            return finishSignIn(app, host, data, p);
        }
        return new SignInResult(false, "连不上服务器，请检查网络", null, false, 0);
    }

    /** 密码登录 = 手机号 + 密码直接登录。 */
    public static SignInResult signInWithPassword(final Context context, final String phone,
                                                  final String password) {
        if (context == null) {
            return new SignInResult(false, "内部错误", null, false, 0);
        }
        final Context app = context.getApplicationContext();
        final String p = normalizePhone(phone);
        if (!isValidPhone(p)) {
            return new SignInResult(false, "请输入 11 位手机号", null, false, 0);
        }
        // The password is trimmed and checked only for being non-blank. Unlike registration, its
        // format is not checked before sending.
        if (password == null || password.trim().isEmpty()) {
            return new SignInResult(false, "请输入密码", null, false, 0);
        }
        for (String host : RemoteConfig.candidates(app)) {
            final JSONObject body;
            try {
                body = new JSONObject().put("phone", p).put("password", password.trim())
                        .put("deviceKey", deviceKey(app));
            } catch (Exception e) {
                return new SignInResult(false, "内部错误", null, false, 0);
            }
            final HttpResult hr = postJson(app, host, "api/v1/auth/password", body);
            if (hr == null) {
                continue;
            }
            final JSONObject data = hr.data();
            if (data == null) {
                Log.w(TAG, "密码登录失败 @" + host + ": " + errorText(hr, "未知错误"));
                // This failure path keeps the server's business code so the caller can react to
                // specific refusals.
                return new SignInResult(false, errorText(hr, "登录失败"), null, false, 0, hr.bizCode());
            }
            return finishSignIn(app, host, data, p);
        }
        return new SignInResult(false, "连不上服务器，请检查网络", null, false, 0);
    }

    /** 登录/注册成功后的共同收尾：存账号 JWT、清签名缓存、拉权益写本地、刷新商品价。 */
    private static SignInResult finishSignIn(final Context app, final String host,
                                             final JSONObject data, final String fallbackPhone) {
        // A 200 answer without a token is treated as failure, and no local state is changed.
        String token = data.optString("token", "");
        if (token.isEmpty()) {
            return new SignInResult(false, "服务端没有返回登录凭证", null, false, 0);
        }
        // If the server omits phone, the normalized number the user typed is stored instead.
        String phone = data.optString("phone", fallbackPhone);
        boolean isNew = data.optBoolean("isNewAccount", false);
        // The account fields are written only under the host that answered. Lookups that scan all
        // candidates still find them.
        prefs(app).edit()
                .putString(KEY_ACCOUNT_TOKEN_PREFIX + host, token)
                .putString(KEY_ACCOUNT_PHONE_PREFIX + host, phone)
                .putBoolean(KEY_ACCOUNT_HAS_PW_PREFIX + host, data.optBoolean("hasPassword", false))
                .apply();
        Log.i(TAG, "登录成功: " + phone + " @" + host + (isNew ? "（新注册）" : ""));
        // Cached signatures were fetched under the previous identity, so all of them are dropped.
        // Failure markers in SIGNATURE_MISS stay until they expire.
        SIGNATURES.clear();
        // Entitlements are fetched and written synchronously on the caller's thread before the
        // result is returned, so unlockedBooks reflects what was applied.
        int unlockedBooks = applyEntitlements(app, host);
        // Price sync is queued on the executor and is not awaited.
        syncProductPrices(app);
        return new SignInResult(true, isNew ? "注册成功" : "登录成功", phone, isNew, unlockedBooks);
    }

    /**
     * 设/改当前账号的登录密码。
     *
     * <p>还没设过密码时不带 {@code oldPassword}；设过了必须给原密码。
     */
    public static PasswordResult setPassword(final Context context, final String oldPassword,
                                             final String newPassword) {
        if (context == null) {
            return new PasswordResult(false, "内部错误");
        }
        // hasPw comes from the local flags, not the server. It decides whether the original
        // password is required and whether it is sent.
        final boolean hasPw = hasPassword(context);
        final String oldTrim = oldPassword == null ? "" : oldPassword.trim();
        if (hasPw && oldTrim.isEmpty()) {
            return new PasswordResult(false, "请输入原密码");
        }
        // The new password is validated and sent without trimming, so surrounding spaces make it
        // fail the pattern.
        if (!isValidPassword(newPassword)) {
            return new PasswordResult(false, "密码需为 6-20 位字母、数字或下划线");
        }
        // The comparison is made with the trimmed original password, and only when one is
        // expected.
        if (hasPw && newPassword.equals(oldTrim)) {
            return new PasswordResult(false, "新密码不能与原密码相同，请换一个");
        }
        final Context app = context.getApplicationContext();
        final JSONObject body;
        try {
            // 首设：不带 oldPassword；改密：必带。
            body = new JSONObject().put("password", newPassword);
            if (hasPw) {
                body.put("oldPassword", oldTrim);
            }
        } catch (Exception e) {
            return new PasswordResult(false, "内部错误");
        }
        for (String host : RemoteConfig.candidates(app)) {
            // The request uses whatever token() returns: the account JWT if one is stored,
            // otherwise this host's device token.
            final HttpResult hr = execAuthorized(app, host, "POST", "api/v1/me/password", body);
            if (hr == null) {
                continue; // 这个节点不通 → 换下一个
            }
            // 节点有答复但没拿到 data：失败，不再换节点。
            if (hr.data() == null) {
                return new PasswordResult(false, errorText(hr, "保存失败"));
            }
            // The flag is set only for the host that accepted the password. hasPassword returns
            // true if any host has it.
            prefs(app).edit().putBoolean(KEY_ACCOUNT_HAS_PW_PREFIX + host, true).apply();
            Log.i(TAG, "登录密码已保存 @" + host);
            return new PasswordResult(true, "密码已保存");
        }
        return new PasswordResult(false, "连不上服务器，请检查网络");
    }

    /**
     * 改密码：手机号 + 原密码 + 新密码，不需要先登录。成功后服务端下发 JWT，随之按 {@link #finishSignIn} 登入。
     */
    public static SignInResult changePassword(final Context context, final String phone,
                                              final String oldPassword, final String newPassword) {
        if (context == null) {
            return new SignInResult(false, "内部错误", null, false, 0);
        }
        final Context app = context.getApplicationContext();
        final String p = normalizePhone(phone);
        if (!isValidPhone(p)) {
            return new SignInResult(false, "请输入 11 位手机号", null, false, 0);
        }
        // The original password is trimmed before sending, while the new password is sent exactly
        // as given after validation.
        if (oldPassword == null || oldPassword.trim().isEmpty()) {
            return new SignInResult(false, "请输入原密码", null, false, 0);
        }
        if (!isValidPassword(newPassword)) {
            return new SignInResult(false, "密码需为 6-20 位字母、数字或下划线", null, false, 0);
        }
        for (String host : RemoteConfig.candidates(app)) {
            final JSONObject body;
            try {
                // The body carries deviceKey as the sign-in calls do, because a successful change
                // also signs the user in.
                body = new JSONObject().put("phone", p).put("oldPassword", oldPassword.trim())
                        .put("newPassword", newPassword).put("deviceKey", deviceKey(app));
            } catch (Exception e) {
                return new SignInResult(false, "内部错误", null, false, 0);
            }
            final HttpResult hr = postJson(app, host, "api/v1/auth/change-password", body);
            if (hr == null) {
                continue;
            }
            final JSONObject data = hr.data();
            if (data == null) {
                Log.w(TAG, "改密码失败 @" + host + ": " + errorText(hr, "未知错误"));
                return new SignInResult(false, errorText(hr, "修改失败"), null, false, 0, hr.bizCode());
            }
            Log.i(TAG, "登录密码已修改，已用新密码登录 @" + host);
            // The server answers with sign-in data, so the same finishing steps store the new
            // account token and pull entitlements.
            return finishSignIn(app, host, data, p);
        }
        return new SignInResult(false, "连不上服务器，请检查网络", null, false, 0);
    }

    /** 手机号是否为登录账号形态（11 位、1 开头、第二位 3-9）。 */
    public static boolean isValidPhone(final String phone) {
        // Expects an already normalized number. Spaces, dashes or a "+86" prefix make it fail.
        return phone != null && PHONE_RE.matcher(phone).matches();
    }

    /** 密码是否合法（6-20 位 字母/数字/下划线）。 */
    public static boolean isValidPassword(final String pw) {
        return pw != null && PASSWORD_RE.matcher(pw).matches();
    }

    /** 当前账号是否设过登录密码。多节点任一标记即算设过。 */
    public static boolean hasPassword(final Context context) {
        // Reads only local flags and never uses the network.
        if (context == null) {
            return false;
        }
        for (String h : RemoteConfig.candidates(context.getApplicationContext())) {
            // prefs() resolves the application context itself, so passing the caller's context
            // here reads the same file.
            if (prefs(context).getBoolean(KEY_ACCOUNT_HAS_PW_PREFIX + h, false)) {
                return true;
            }
        }
        return false;
    }

    /** 已登录的账号手机号；未登录返 null。不联网。 */
    public static String signedInPhone(final Context context) {
        // loadEntitlementsAsync and refreshEntitlementsAsync use this as their signed-in test. A
        // stored phone on any candidate host counts.
        if (context == null) {
            return null;
        }
        for (String h : RemoteConfig.candidates(context.getApplicationContext())) {
            final String p = prefs(context).getString(KEY_ACCOUNT_PHONE_PREFIX + h, null);
            if (p != null && !p.isEmpty()) {
                return p;
            }
        }
        return null;
    }

    /** 号码脱敏：11 位中间四位打星；非 11 位原样返回。 */
    public static String maskPhone(final String phone) {
        // Null becomes an empty string so callers can display the result directly.
        if (phone == null) {
            return "";
        }
        // Example: "12345678901" gives "123****8901", keeping the first three and last four
        // characters. Any other length comes back unchanged.
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    /**
     * 退出登录：先清本地账号身份、设备 token、签名缓存与本地权益，再在后台通知服务端解绑本设备。
     * 后台任务结束后再清一次设备 token（解绑途中可能重登过）。
     */
    public static void signOut(final Context context) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        // The device key itself is never cleared here. The logout body sends the same key that
        // future device logins will use.
        final String key = deviceKey(app);
        // The tokens are copied before the local state is cleared. Once the clearing runs, the
        // background logout could no longer find them.
        final Map<String, String> tokens = new HashMap<>();
        final String account = accountToken(app);
        for (String host : RemoteConfig.candidates(app)) {
            // If an account token exists it is used for every host, matching how token() chooses.
            // Otherwise each host's device token is used.
            final String t = account != null
                    ? account : prefs(app).getString(KEY_TOKEN_PREFIX + host, null);
            if (t != null && !t.isEmpty()) {
                tokens.put(host, t);
            }
        }
        // Local sign-out happens at once, before any network call, so the UI sees a signed-out
        // state even if the server is unreachable.
        clearAccountIdentity(app);
        clearDeviceTokens(app);
        SIGNATURES.clear();
        // Local purchases are cleared too. Books unlock again only when a later entitlement pull
        // writes them back.
        PurchaseManager.clearAll(app);
        // Prices are queued before the logout task, so the single thread fetches them first, using
        // a fresh device login.
        syncProductPrices(app);
        EXECUTOR.execute(() -> {
            try {
                final JSONObject body = new JSONObject().put("deviceKey", key);
                for (String host : RemoteConfig.candidates(app)) {
                    String t = tokens.get(host);
                    if (t == null) {
                        // A host without a saved token gets a new device login so the logout can
                        // still be sent. That login stores a device token, which the finally block
                        // removes.
                        t = login(app, host);
                    }
                    if (t == null) {
                        continue;
                    }
                    // The fixed token is used on both attempts. A 401 still calls invalidateToken,
                    // but no new login replaces the token, so two 401s move on to the next host.
                    final HttpResult hr = execAuthorized(app, host, "POST", "api/v1/auth/logout", body, t);
                    if (hr == null) {
                        continue;
                    }
                    Log.i(TAG, "已退出登录（服务端解绑 " + hr.status + "）");
                    // Any answer with a status counts as done, even a non-200. Only network
                    // failures move on to the next host.
                    return;
                }
                Log.w(TAG, "退出登录：服务端解绑失败（网络不通），下次冷启动会自动拉一次权益，届时以服务端状态为准");
            } catch (Exception e) {
                Log.w(TAG, "退出登录异常: " + e.getMessage());
            } finally {
                // This runs even after an exception. It removes device tokens that login() or
                // queued tasks stored while the logout was in progress.
                clearDeviceTokens(app);
            }
        });
    }

    /** 规范化手机号（去空格/横线/括号/+86）。 */
    private static String normalizePhone(final String phone) {
        if (phone == null) {
            return "";
        }
        // Whitespace, dashes and parentheses are removed first. For example, "+86 123-4567-8901"
        // becomes "+8612345678901", and then the prefix check strips "+86".
        String p = phone.replaceAll("[\\s\\-()]", "");
        if (p.startsWith("+86")) {
            p = p.substring(3);
        } else if (p.startsWith("86") && p.length() > 11) {
            p = p.substring(2);
        }
        return p;
    }

    /** 从响应体取 {@code error} 人话，取不到用兜底。 */
    private static String errorText(final HttpResult hr, final String fallback) {
        // Works for both success and error bodies, since postJson and execAuthorized parse the
        // error stream too.
        if (hr != null && hr.root != null) {
            final String err = hr.root.optString("error", "");
            if (!err.isEmpty()) {
                return err;
            }
        }
        return fallback;
    }

    /** 无凭证 JSON POST（验证码/登录）。非 200 不抛——把状态码与响应体交给调用方；网络失败返 null。 */
    private static HttpResult postJson(final Context context, final String host, final String path,
                                       final JSONObject body) {
        // No Authorization header is sent. This is used only for calls made before any account
        // token exists, such as sending a code or signing in.
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(RemoteConfig.baseUrl(host) + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            final byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(b.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(b);
            }

            final int status = conn.getResponseCode();
            // 拿到状态码 = 节点可达，记为当前可达节点。
            RemoteConfig.rememberHost(context, host);
            JSONObject root = null;
            // Non-200 bodies come from the error stream, which can be null. Then root stays null
            // and errorText falls back to its default.
            final InputStream in = status == HttpURLConnection.HTTP_OK
                    ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try {
                    // A body that is not JSON is logged and dropped. The status is still returned
                    // so the caller can tell "answered" from "unreachable".
                    root = new JSONObject(readAll(in));
                } catch (Exception e) {
                    Log.w(TAG, "响应体解析失败 " + path + " @" + host + ": " + e.getMessage());
                }
            }
            return new HttpResult(status, root);
        } catch (Exception e) {
            Log.w(TAG, "请求失败 " + path + " @" + host + ": " + e.getMessage());
            // Null tells the calling loops to try the next candidate host.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---------- 权益拉取 ----------

    /** 权益列表的异步回调：主线程触发。null = 未登录或拉取失败，空列表 = 这个账号确实没买书。 */
    public interface EntitlementsCallback {
        /**
         * Called on the main thread. The list has already been written to local storage by the
         * time this runs.
         */
        void onEntitlements(List<Entitlement> entitlements);
    }

    /**
     * 拉取当前登录账号的权益列表并写入本地（异步，主线程回调）。未登录直接回调 null。
     * 按 {@link RemoteConfig#candidates} 顺序逐节点试，第一个拿到列表的即采信。
     */
    public static void loadEntitlementsAsync(final Context context, final EntitlementsCallback callback) {
        if (context == null) {
            fireEntitlements(callback, null);
            return;
        }
        // 没登录 = 云端没有权益可拉，不去轮询节点。
        if (signedInPhone(context) == null) {
            fireEntitlements(callback, null);
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            List<Entitlement> list = null;
            // The first host that returns a list, even an empty one, is used. Later hosts are not
            // asked.
            for (String host : RemoteConfig.candidates(app)) {
                list = fetchEntitlements(app, host);
                if (list != null) {
                    Log.i(TAG, "权益列表: " + list.size() + " 条 @" + host);
                    break;
                }
            }
            if (list != null) {
                // The list is written into PurchaseManager on the executor thread before the
                // callback is posted, so the callback sees local state already updated.
                applyEntitlements(app, list);
            }
            fireEntitlements(callback, list);
        });
    }

    /**
     * GET /api/v1/me/entitlements：返回该账号全部权益（含 active=false）。
     * 拿不到 {@code books} 数组一律返 null，绝不返空列表——空列表表示"这个账号确实什么都没买"。
     */
    private static List<Entitlement> fetchEntitlements(final Context context, final String host) {
        final JSONObject resp = authorized(context, host, "GET", "api/v1/me/entitlements", null);
        if (resp == null) {
            Log.w(TAG, "拉取权益失败 @" + host);
            return null;
        }
        // A missing books array returns null so callers move to the next host instead of treating
        // the account as having bought nothing.
        final JSONArray books = resp.optJSONArray("books");
        if (books == null) {
            Log.w(TAG, "权益响应里没有 books 数组 @" + host);
            return null;
        }
        final List<Entitlement> list = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            final JSONObject e = books.optJSONObject(i);
            if (e == null) {
                continue;
            }
            final String bookId = e.optString("bookId", "");
            if (bookId.isEmpty()) {
                // Entries without a bookId are skipped, so the list can be shorter than the array.
                continue;
            }
            // An explicit JSON null is turned into Java null here, before optString could read it.
            final String orderNo = e.isNull("orderNo") ? null : e.optString("orderNo", null);
            // A missing expiresAtMs reads as 0 and a missing active reads as false. Such an entry
            // is then skipped by applyEntitlements.
            list.add(new Entitlement(bookId, e.optString("productCode", ""), e.optString("source", ""),
                    orderNo, e.optLong("expiresAtMs", 0L), e.optBoolean("active", false)));
        }
        return list;
    }

    /** 鉴权请求，只返回 200 响应里的 {@code data}；其余一律 null。 */
    private static JSONObject authorized(final Context context, final String host,
                                         final String method, final String path, final JSONObject body) {
        // Collapses every outcome except a 200 with a data object into null, so callers cannot
        // tell a server refusal from an unreachable host.
        final HttpResult hr = execAuthorized(context, host, method, path, body);
        return hr == null ? null : hr.data();
    }

    /**
     * 带 token（{@code Authorization: Bearer}）的单节点 HTTP 调用；401 时清掉 token 重登一次重试。
     * 拿到状态码就返回 {@link HttpResult}（含解析出的 JSON 体），网络失败 / 两次都 401 / 拿不到 token 返 null。
     * 跨节点由调用方按 {@link RemoteConfig#candidates(Context)} 顺序逐个调用。
     */
    private static HttpResult execAuthorized(final Context context, final String host,
                                             final String method, final String path, final JSONObject body) {
        // A null fixedToken means each attempt asks token(), and the second attempt forces a new
        // device login.
        return execAuthorized(context, host, method, path, body, null);
    }

    /**
     * @param fixedToken 非 null 时每一轮都直接用这枚 token，不取缓存、不重登。
     */
    private static HttpResult execAuthorized(final Context context, final String host,
                                             final String method, final String path, final JSONObject body,
                                             final String fixedToken) {
        HttpURLConnection conn = null;
        // 最多两轮：第一轮用当前 token；401 则丢弃并重登一次
        for (int attempt = 0; attempt < 2; attempt++) {
            // attempt > 0 passes forceRefresh, so the retry after a 401 skips the account token
            // and the cached device token and calls login().
            final String token = fixedToken != null ? fixedToken
                    : token(context, host, attempt > 0);
            // No token means login failed on this host. The request is not sent, and null sends
            // the caller to the next host.
            if (token == null) {
                return null;
            }
            try {
                final URL url = new URL(RemoteConfig.baseUrl(host) + path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod(method);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setRequestProperty("Authorization", "Bearer " + token);

                // Content-Type is set only when there is a body. GET calls pass null and send no
                // body headers.
                if (body != null) {
                    final byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setFixedLengthStreamingMode(b.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(b);
                    }
                }

                final int code = conn.getResponseCode();
                // invalidateToken drops this host's device token and the account identity on every
                // host. A second 401 leaves the loop and returns null.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // token 失效 → 清掉，下一轮会重登
                    invalidateToken(context, host);
                    continue;
                }
                // 拿到非 401 的状态码 = 节点可达，记为当前可达节点。
                RemoteConfig.rememberHost(context, host);
                // Non-200 bodies are read from the error stream, which can be null. In that case
                // root stays null.
                final InputStream in = code == HttpURLConnection.HTTP_OK
                        ? conn.getInputStream() : conn.getErrorStream();
                JSONObject root = null;
                if (in != null) {
                    try {
                        root = new JSONObject(readAll(in));
                    } catch (Exception e) {
                        // 体不是 JSON → root 留 null
                        Log.w(TAG, "响应体解析失败 " + path + " @" + host + ": " + e.getMessage());
                    }
                }
                // The log only records the failure. The result is still returned so callers can
                // read the status, business code and error text.
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "HTTP " + code + " " + path + " @" + host
                            + (root == null ? "" : " " + root));
                }
                return new HttpResult(code, root);
            } catch (Exception e) {
                Log.w(TAG, "请求失败 " + path + " @" + host + ": " + e.getMessage());
                // Any exception in this attempt ends the call with null. Only a 401 leads to
                // another attempt.
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Reset after each attempt so the variable never holds a connection that was
                // already closed.
                conn = null;
            }
        }
        return null;
    }

    /**
     * 一次请求的原始结果：HTTP {@code status} + 解析出的 JSON 体 {@code root}（解析失败 / 无体时 null）。
     */
    private static final class HttpResult {
        final int status;
        final JSONObject root;

        HttpResult(final int status, final JSONObject root) {
            this.status = status;
            this.root = root;
        }

        /** 服务端业务码（如 {@code PRICE_CHANGED}）；不存在返空串。 */
        String bizCode() {
            // Reads the body's "code" field. An empty string, not null, lets callers compare with
            // equals directly.
            return root == null ? "" : root.optString("code", "");
        }

        /** 服务端回的当前金额（价格变更时用）；拿不到返 0。 */
        int currentAmountFen() {
            // Read only on the PRICE_CHANGED path, where it is logged next to the expected amount.
            return root == null ? 0 : root.optInt("currentAmountFen", 0);
        }

        /** 仅当 {@code status==200 && root!=null} 时返回 {@code data}，否则 null。 */
        JSONObject data() {
            // A non-200 response always gives null here, even when its body has a data object.
            return status == HttpURLConnection.HTTP_OK && root != null
                    ? root.optJSONObject("data") : null;
        }
    }

    /** 在某节点上拉权益并写入本地，返回写入的书数；拉取失败返 0。 */
    private static int applyEntitlements(final Context context, final String host) {
        // Used by finishSignIn. It checks only the host that just signed in and returns 0 on
        // failure, not null.
        final List<Entitlement> list = fetchEntitlements(context, host);
        if (list == null) {
            return 0;
        }
        return applyEntitlements(context, list);
    }

    /**
     * 把权益列表写入本地 {@link PurchaseManager}（同步），返回写入的书数。
     * 只写 active 的条目；本地没有 manifest 的书跳过。写入后清掉该书的签名缓存。
     */
    private static int applyEntitlements(final Context context, final List<Entitlement> list) {
        // The expiry for permanent entitlements is 100 × 365 days from now, which is
        // 3,153,600,000,000 ms ahead.
        final long permanentExpiry = System.currentTimeMillis() + 100L * 365L * 24 * 60 * 60 * 1000L;
        int applied = 0;
        for (Entitlement ent : list) {
            // Inactive entries are skipped. They are not removed from local storage, so local
            // unlocks are only ever added here.
            if (!ent.isActive()) {
                continue;
            }
            final String bookId = ent.getBookId();
            // Entitlements that report isPermanent get the 100-year expiry. Others keep their
            // server expiresAtMs as given.
            final long expiry = ent.isPermanent() ? permanentExpiry : ent.getExpiresAtMs();
            final BookManifest manifest = loadManifest(context, bookId);
            // Books without a local manifest are skipped and not counted, so the count can be
            // lower than the number of active entitlements.
            if (manifest == null) {
                Log.w(TAG, "权益有 " + bookId + "，但本地没有它的 manifest，跳过");
                continue;
            }
            PurchaseManager.applyFromServer(context, manifest, expiry);
            // Each applied book's signatures and failure markers are dropped so its images are
            // fetched with new signatures.
            invalidateSignatures(bookId);
            applied++;
        }
        Log.i(TAG, "权益已拉到本地: " + applied + " 本");
        return applied;
    }

    private static void fireEntitlements(final EntitlementsCallback cb,
                                         final List<Entitlement> result) {
        if (cb == null) {
            return;
        }
        // A new main-looper Handler is made for each callback, so callers always receive results
        // on the main thread, even from the executor.
        new Handler(Looper.getMainLooper()).post(() -> cb.onEntitlements(result));
    }

    /** 后台拉一次已购权益写入本地，不等结果。 */
    public static void refreshEntitlementsAsync(final Context context) {
        // Delegates with a null onDone, which fireOnMainThread ignores.
        refreshEntitlementsAsync(context, null);
    }

    /**
     * 同 {@link #refreshEntitlementsAsync(Context)}，但拉取+写入结束后回主线程调 {@code onDone}。
     * 未登录或拉取失败也回调。
     */
    public static void refreshEntitlementsAsync(final Context context, final Runnable onDone) {
        // Without a signed-in phone nothing is fetched, but onDone is still posted to the main
        // thread.
        if (context == null || signedInPhone(context) == null) {
            // 没登录 = 云端无权益可拉，直接回调。
            fireOnMainThread(onDone);
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // The first host that returns a list wins. A failed fetch on every host leaves local
            // purchases untouched.
            for (String host : RemoteConfig.candidates(app)) {
                final List<Entitlement> list = fetchEntitlements(app, host);
                if (list != null) {
                    applyEntitlements(app, list);
                    break;
                }
            }
            // This runs whether or not any host answered, so onDone always fires once.
            fireOnMainThread(onDone);
        });
    }

    private static void fireOnMainThread(final Runnable task) {
        if (task == null) {
            return;
        }
        // Posts even when called from the main thread, so the task never runs inside the caller's
        // own stack.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** 按 bookId 读本地 manifest 资产；不存在返 null。 */
    private static BookManifest loadManifest(final Context context, final String bookId) {
        // The path is "data/<bookId>/manifest.json" in the app assets. applyEntitlements treats a
        // null result as "book not present locally".
        final String raw = AssetReader.readText(context, "data/" + bookId + "/manifest.json");
        return ManifestParser.parse(raw, bookId);
    }

    // ---------- 公告 ----------

    /** 公告列表的异步回调：主线程触发。null = 拉取失败，调用方应保留上次缓存。 */
    public interface AnnouncementsCallback {
        /**
         * null means every host failed. An empty list means there are currently no announcements.
         */
        void onAnnouncements(List<Announcement> list);
    }

    /**
     * 拉取当前公告（异步，主线程回调）。拉到空列表 = 当前没有公告；所有节点都失败才是 null。
     */
    public static void loadAnnouncementsAsync(final Context context,
                                              final AnnouncementsCallback callback) {
        // A null context still posts a null callback, so the caller is always told.
        if (context == null) {
            fireAnnouncements(callback, null);
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            List<Announcement> list = null;
            // The first host that returns an array, even an empty one, ends the loop.
            for (String host : RemoteConfig.candidates(app)) {
                list = fetchAnnouncements(app, host);
                if (list != null) {
                    Log.i(TAG, "公告: " + list.size() + " 条 @" + host);
                    break;
                }
            }
            fireAnnouncements(callback, list);
        });
    }

    /** GET /api/v1/announcements：失败一律返 null。 */
    private static List<Announcement> fetchAnnouncements(final Context context, final String host) {
        final JSONObject resp = authorized(context, host, "GET", "api/v1/announcements", null);
        if (resp == null) {
            return null;
        }
        // A missing announcements array counts as failure, so an empty list is returned only when
        // the server sends one.
        final JSONArray arr = resp.optJSONArray("announcements");
        if (arr == null) {
            Log.w(TAG, "公告响应里没有 announcements 数组 @" + host);
            return null;
        }
        final List<Announcement> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject a = arr.optJSONObject(i);
            if (a == null) {
                continue;
            }
            // Missing fields get defaults: id 0, empty strings and not pinned.
            list.add(new Announcement(
                    a.optLong("id", 0),
                    a.optString("title", ""),
                    a.optString("body", ""),
                    a.optBoolean("pinned", false),
                    a.optString("publishAt", "")));
        }
        return list;
    }

    private static void fireAnnouncements(final AnnouncementsCallback cb,
                                          final List<Announcement> list) {
        if (cb == null) {
            return;
        }
        // Posted to the main thread like the other callbacks.
        new Handler(Looper.getMainLooper()).post(() -> cb.onAnnouncements(list));
    }

    // ---------- 反馈：用户↔管理员单线程 ----------

    // ---------- 图片附件（反馈带图）----------

    private static final int UPLOAD_TIMEOUT_MS = 45_000;

    /** 拉图的结果：成功带解码好的 [bitmap]；拿不到为 null。 */
    public interface ImageLoadCallback {
        /**
         * Receives null on any failure: bad input, no host, a non-200 answer or undecodable data.
         */
        void onResult(Bitmap bitmap);
    }

    /** 拉回一张反馈附图并解码，主线程回调。 */
    public static void loadFeedbackImageAsync(final Context context, final String imageId,
                                              final ImageLoadCallback callback) {
        // Bad input reports null through the callback without queuing any work.
        if (context == null || imageId == null || imageId.isEmpty()) {
            fireImageLoad(callback, null);
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            byte[] data = null;
            for (String host : RemoteConfig.candidates(app)) {
                // The image id is appended to the path as given. A host that returns null moves
                // the loop on to the next candidate.
                data = execAuthorizedBytes(app, host, "api/v1/feedback/attachment/" + imageId);
                if (data != null) {
                    break;
                }
            }
            Bitmap bmp = null;
            // Empty data is not decoded. decodeByteArray returns null for bytes it cannot decode,
            // so this also yields null.
            if (data != null && data.length > 0) {
                try {
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    Log.w(TAG, "附图解码失败 " + imageId + ": " + e.getMessage());
                }
            }
            fireImageLoad(callback, bmp);
        });
    }

    /** 单节点鉴权 GET，返原始字节（不解析 JSON）；401 重登一次；拿不到返 null。 */
    private static byte[] execAuthorizedBytes(final Context context, final String host, final String path) {
        // Uses the same two-attempt 401 handling as execAuthorized but returns raw bytes.
        for (int attempt = 0; attempt < 2; attempt++) {
            final String token = token(context, host, attempt > 0);
            if (token == null) {
                return null;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(RemoteConfig.baseUrl(host) + path).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                final int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    invalidateToken(context, host);
                    continue;
                }
                // Any non-200 status other than 401 returns null at once without a second attempt.
                // The caller then tries the next host.
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "附图不可用 " + path + " @" + host + " -> HTTP " + code);
                    return null;
                }
                // Unlike execAuthorized, the host is remembered only after a 200 here, not on
                // every status.
                RemoteConfig.rememberHost(context, host);
                try (InputStream in = conn.getInputStream()) {
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // The body is copied in 16 KB chunks into memory. The whole image is held as
                    // one array before decoding.
                    final byte[] tmp = new byte[16 * 1024];
                    int r;
                    while ((r = in.read(tmp)) != -1) {
                        buf.write(tmp, 0, r);
                    }
                    return buf.toByteArray();
                }
            } catch (Exception e) {
                Log.w(TAG, "取图失败 " + path + " @" + host + ": " + e.getMessage());
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Posted to the main thread so the callback can update views directly.
     */
    private static void fireImageLoad(final ImageLoadCallback cb, final Bitmap bmp) {
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(bmp));
    }

    /**
     * 反馈线程的异步回调：主线程触发。{@code thread} 非空 = 拉到；否则 {@code message} 带失败原因。
     */
    public interface FeedbackCallback {
        /**
         * Exactly one of thread and message is non-null in every call this class makes.
         */
        void onFeedback(FeedbackThread thread, String message);
    }

    /**
     * 拉取当前用户↔管理员的反馈线程（异步，主线程回调）。
     */
    public static void loadFeedbackAsync(final Context context, final FeedbackCallback callback) {
        if (context == null) {
            fireFeedback(callback, null, "内部错误");
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // ft and err are set by at most one host, because the loop stops at the first answer.
            FeedbackThread ft = null;
            String err = null;
            for (String host : RemoteConfig.candidates(app)) {
                final HttpResult hr = execAuthorized(app, host, "GET", "api/v1/feedback", null);
                if (hr == null) {
                    continue;
                }
                final JSONObject data = hr.data();
                // A host that answers without data ends the load with the server's error text.
                // Later hosts are not asked.
                if (data == null) {
                    err = errorText(hr, "加载反馈失败");
                    break;
                }
                // A 200 answer whose data has no messages array is reported as a format error, not
                // a network failure.
                ft = parseThread(data);
                if (ft == null) {
                    err = "反馈数据格式异常";
                }
                break;
            }
            // Reached only when every host was unreachable or had no token.
            if (ft == null && err == null) {
                err = "连不上服务器，请检查网络";
            }
            fireFeedback(callback, ft, err);
        });
    }

    /** 反馈发送结果：成功带回刷新后的整条线程；失败带人话与服务端业务码。 */
    public interface FeedbackPostCallback {
        /**
         * bizCode is non-null only when a host answered with an error status.
         */
        void onFeedback(FeedbackThread thread, String message, String bizCode);
    }

    /** 上传图片结果：成功带 [imageId]；失败带人话与服务端业务码 {@code bizCode}。 */
    public interface ImageUploadCallback {
        /**
         * On success imageId is set and message and bizCode are null. On failure imageId is null.
         */
        void onResult(String imageId, String message, String bizCode);
    }

    /**
     * 提交一条纯文字反馈（异步，主线程回调）。
     */
    public static void postFeedbackAsync(final Context context, final String content,
                                         final FeedbackCallback callback) {
        // A text-only post sends no image and no size, and reports through the two-argument
        // callback.
        postFeedbackAsync(context, content, null, 0, 0, callback);
    }

    /** 带图发送（便捷重载）：结果回到 [FeedbackCallback]，不带业务码。 */
    public static void postFeedbackAsync(final Context context, final String content,
                                         final String imageId, final int imageW, final int imageH,
                                         final FeedbackCallback callback) {
        // This adapter drops the business code. The FeedbackCallback is posted from inside
        // fireFeedback, which the wrapper runs on the main thread.
        postFeedbackAsync(context, content, imageId, imageW, imageH,
                (ft, msg, code) -> fireFeedback(callback, ft, msg));
    }

    /** 带图发送。{@code imageId}=已上传的附图 id（{@link #uploadFeedbackImageAsync} 拿到）或 null=纯文字；
     * {@code imageW/H}=原图宽高（>0 才带）。content 与 imageId 至少其一。 */
    public static void postFeedbackAsync(final Context context, final String content,
                                         final String imageId, final int imageW, final int imageH,
                                         final FeedbackPostCallback callback) {
        // Content is trimmed, and an empty imageId is treated as no image, so blank text with no
        // image is rejected before any network work.
        final String text = content == null ? "" : content.trim();
        final String img = (imageId == null || imageId.isEmpty()) ? null : imageId;
        if (context == null) {
            fireFeedbackPost(callback, null, "内部错误", null);
            return;
        }
        if (text.isEmpty() && img == null) {
            fireFeedbackPost(callback, null, "反馈内容不能为空", null);
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            final JSONObject body;
            try {
                // Content is always sent, even as an empty string when only an image is attached.
                body = new JSONObject().put("content", text);
                if (img != null) {
                    body.put("imageId", img);
                    // Sizes are sent only together with an image, and only when positive. A zero
                    // or negative size leaves the field out.
                    if (imageW > 0) body.put("imageW", imageW);
                    if (imageH > 0) body.put("imageH", imageH);
                }
            } catch (Exception e) {
                fireFeedbackPost(callback, null, "内部错误", null);
                return;
            }
            FeedbackThread ft = null;
            String err = null;
            String code = null;
            for (String host : RemoteConfig.candidates(app)) {
                // The same body object is reused for every host, since it is not changed after
                // being built.
                final HttpResult hr = execAuthorized(app, host, "POST", "api/v1/feedback", body);
                if (hr == null) {
                    continue;
                }
                final JSONObject data = hr.data();
                if (data == null) {
                    err = errorText(hr, "发送失败");
                    // The business code is kept only for a host that answered with an error,
                    // matching the callback's contract.
                    code = hr.bizCode();
                    break;
                }
                ft = parseThread(data);
                if (ft == null) {
                    err = "反馈数据格式异常";
                }
                break;
            }
            if (ft == null && err == null) {
                err = "连不上服务器，请检查网络";
            }
            fireFeedbackPost(callback, ft, err, code);
        });
    }

    /** 上传一张反馈附图（POST api/v1/feedback/attachment），先于发送拿到 imageId。
     * {@code bytes}=图片字节；{@code mime}=类型，空时按 application/octet-stream。 */
    public static void uploadFeedbackImageAsync(final Context context, final byte[] bytes, final String mime,
                                                final ImageUploadCallback callback) {
        // Input problems are reported through the callback with a null imageId, without queuing
        // any work.
        if (context == null) {
            fireImageUpload(callback, null, "内部错误", null);
            return;
        }
        if (bytes == null || bytes.length == 0) {
            fireImageUpload(callback, null, "图片内容为空", null);
            return;
        }
        // An empty or null MIME falls back to application/octet-stream, so a Content-Type header
        // is always sent.
        final String m = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            String imageId = null;
            String err = null;
            String code = null;
            for (String host : RemoteConfig.candidates(app)) {
                // The byte array is captured by reference and sent again in full on each host and
                // each retry.
                final HttpResult hr = execAuthorizedRaw(app, host, "POST",
                        "api/v1/feedback/attachment", bytes, m);
                if (hr == null) {
                    continue;
                }
                final JSONObject data = hr.data();
                if (data == null) {
                    err = errorText(hr, "图片上传失败");
                    code = hr.bizCode();
                    break;
                }
                final String id = data.optString("imageId", "");
                // A 200 answer without an imageId is reported as a failed upload. This host still
                // ends the loop.
                if (id.isEmpty()) {
                    err = "图片上传失败";
                } else {
                    imageId = id;
                }
                break;
            }
            if (imageId == null && err == null) {
                err = "连不上服务器，请检查网络";
            }
            fireImageUpload(callback, imageId, err, code);
        });
    }

    /** 单节点字节体请求（用于图片上传）：401 重登一次，读超时用 {@link #UPLOAD_TIMEOUT_MS}。
     * 拿到状态码即返回 {@link HttpResult}，网络失败返 null。 */
    private static HttpResult execAuthorizedRaw(final Context context, final String host, final String method,
                                                final String path, final byte[] bytes, final String mime) {
        // Same retry shape as execAuthorized, but the body is raw bytes with the given MIME type
        // and a longer read timeout.
        HttpURLConnection conn = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            final String token = token(context, host, attempt > 0);
            if (token == null) {
                return null;
            }
            try {
                final URL url = new URL(RemoteConfig.baseUrl(host) + path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                // A 45,000 ms read timeout in place of 12,000 ms, to allow for the server's
                // handling of larger uploads.
                conn.setReadTimeout(UPLOAD_TIMEOUT_MS);
                conn.setRequestMethod(method);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", mime);
                // The length is fixed to the byte count so the upload is sent with a
                // Content-Length, not chunked.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }

                final int code = conn.getResponseCode();
                // The 401 retry writes the whole byte array again with the new token.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    invalidateToken(context, host);
                    continue;
                }
                // Like execAuthorized, any non-401 status marks the host reachable.
                RemoteConfig.rememberHost(context, host);
                final InputStream in = code == HttpURLConnection.HTTP_OK
                        ? conn.getInputStream() : conn.getErrorStream();
                JSONObject root = null;
                if (in != null) {
                    try {
                        root = new JSONObject(readAll(in));
                    } catch (Exception e) {
                        Log.w(TAG, "响应体解析失败 " + path + " @" + host + ": " + e.getMessage());
                    }
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "HTTP " + code + " " + path + " @" + host
                            + (root == null ? "" : " " + root));
                }
                return new HttpResult(code, root);
            } catch (Exception e) {
                Log.w(TAG, "请求失败 " + path + " @" + host + ": " + e.getMessage());
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                conn = null;
            }
        }
        return null;
    }

    private static FeedbackThread parseThread(final JSONObject data) {
        // A missing messages array makes the whole thread unparseable. Callers report that as a
        // format error.
        final JSONArray arr = data.optJSONArray("messages");
        if (arr == null) {
            return null;
        }
        final List<FeedbackMessage> msgs = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject m = arr.optJSONObject(i);
            // Non-object entries are skipped, so message positions may not match the array
            // indices.
            if (m == null) {
                continue;
            }
            // 没有附图的消息缺这些字段 → 默认 "" / 0。
            msgs.add(new FeedbackMessage(m.optLong("id", 0), m.optString("sender", "user"),
                    m.optString("content", ""), m.optString("createdAt", ""),
                    m.optLong("replyToId", 0), m.optString("attachment", ""),
                    m.optInt("imageW", 0), m.optInt("imageH", 0)));
        }
        // Missing threadId or unreadFromAdmin read as 0.
        return new FeedbackThread(data.optLong("threadId", 0), data.optInt("unreadFromAdmin", 0), msgs);
    }

    private static void fireFeedback(final FeedbackCallback cb, final FeedbackThread thread,
                                     final String message) {
        // A null callback means the caller does not want the result, and nothing is posted.
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> cb.onFeedback(thread, message));
    }

    private static void fireFeedbackPost(final FeedbackPostCallback cb, final FeedbackThread thread,
                                         final String message, final String bizCode) {
        // Same main-thread delivery as fireFeedback, with the business code added.
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> cb.onFeedback(thread, message, bizCode));
    }

    private static void fireImageUpload(final ImageUploadCallback cb, final String imageId,
                                        final String message, final String bizCode) {
        // Same main-thread delivery for upload results.
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(imageId, message, bizCode));
    }

    /**
     * 标记反馈已读（异步、best-effort）：第一个有答复的节点即止，全失败也不管。
     */
    public static void markFeedbackReadAsync(final Context context) {
        // A fire-and-forget call with no callback. A null context is ignored.
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            for (String host : RemoteConfig.candidates(app)) {
                // An empty JSON object is sent as the body, so a Content-Type header goes with
                // this POST.
                final HttpResult hr = execAuthorized(app, host, "POST", "api/v1/feedback/read",
                        new JSONObject());
                // Any answer with a status stops the loop, even a non-200. Only network failures
                // or a missing token move on to the next host.
                if (hr != null) {
                    Log.i(TAG, "反馈已标记已读 @" + host);
                    break;
                }
            }
        });
    }

    private static SharedPreferences prefs(final Context context) {
        // Always uses the application context, so any Context passed in reads and writes the same
        // private "reader_api" file.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String readAll(final InputStream in) throws Exception {
        // The stream passed in is closed here by try-with-resources. Callers must not read from it
        // afterwards.
        try (InputStream stream = in) {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final byte[] tmp = new byte[8192];
            int r;
            while ((r = stream.read(tmp)) != -1) {
                buf.write(tmp, 0, r);
            }
            // Bytes are collected in full first and then decoded once as UTF-8, so multi-byte
            // characters split across 8 KB reads are decoded correctly.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
