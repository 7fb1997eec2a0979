/*
 * Keeps the server address settings in private SharedPreferences and turns them into request URLs.
 * candidates gives the ordered host list for callers such as IllustrationCatalog. Those callers
 * try each host in turn and report the one that works through rememberHost. urlFor and
 * resolveImage build URLs from a host. setServerBaseUrl stores only addresses that
 * normalizeBaseUrl accepts, so every saved manual address has the same canonical form.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.classicnovelsreader.BuildConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器节点配置。一个 host 就是规范化后的根地址（以 / 结尾），既是请求前缀，也是各节点凭证的 key 后缀。
 * 手动保存的地址是唯一节点；否则用默认地址。最近一次可达的节点排在最前。只读写 prefs，probe 除外。
 */
public final class RemoteConfig {

    private static final String PREFS = "remote_config";
    private static final String KEY_SERVER_URL = "server_base_url";
    private static final String KEY_REMEMBERED_HOST = "remembered_host";

    private RemoteConfig() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Hosts in the order to try them, the remembered one first; never null. */
    @NonNull
    public static List<String> candidates(@NonNull Context ctx) {
        List<String> hosts = new ArrayList<>();
        // A saved manual address replaces the default entirely, and the remembered host is
        // ignored.
        String manual = serverBaseUrl(ctx);
        if (manual != null) {
            hosts.add(manual);
            return hosts;
        }
        // The build-time default is normalized on every call. An invalid default leaves the list
        // empty.
        String fallback = normalizeBaseUrl(BuildConfig.DEFAULT_SERVER_URL);
        if (fallback != null) {
            hosts.add(fallback);
        }
        String remembered = rememberedHost(ctx);
        // The remembered host moves to the front only if it is already in the list, so a host from
        // an earlier setting is never added back.
        if (remembered != null && hosts.remove(remembered)) {
            hosts.add(0, remembered);
        }
        return hosts;
    }

    /** The base URL of a host, ending in '/'. */
    @NonNull
    public static String baseUrl(@NonNull String host) {
        return host.endsWith("/") ? host : host + "/";
    }

    @Nullable
    public static String rememberedHost(@NonNull Context ctx) {
        return prefs(ctx).getString(KEY_REMEMBERED_HOST, null);
    }

    public static void rememberHost(@NonNull Context ctx, @NonNull String host) {
        // The write is skipped when nothing changed, because this is called after every successful
        // fetch.
        if (!host.equals(rememberedHost(ctx))) {
            prefs(ctx).edit().putString(KEY_REMEMBERED_HOST, host).apply();
        }
    }

    /** URL of a per-book file the server serves, mirroring the asset path data/&lt;bookId&gt;/&lt;file&gt;. */
    @Nullable
    public static String urlFor(@NonNull String host, @NonNull String bookKey, @NonNull String fileName) {
        return baseUrl(host) + "data/" + bookKey + "/" + fileName;
    }

    /** Full URL of a server-signed image path; an absolute URL is kept as it is. */
    @Nullable
    public static String resolveImage(@NonNull String host, @Nullable String signedPath) {
        if (signedPath == null || signedPath.isEmpty()) {
            return null;
        }
        if (signedPath.startsWith("http://") || signedPath.startsWith("https://")) {
            return signedPath;
        }
        return baseUrl(host) + (signedPath.startsWith("/") ? signedPath.substring(1) : signedPath);
    }

    /** The manually saved address, or null when none is saved. */
    @Nullable
    public static String serverBaseUrl(@NonNull Context ctx) {
        return prefs(ctx).getString(KEY_SERVER_URL, null);
    }

    /** Saves a manual address; false (and nothing saved) when it is invalid. */
    public static boolean setServerBaseUrl(@NonNull Context ctx, @Nullable String raw) {
        String url = normalizeBaseUrl(raw);
        if (url == null) {
            return false;
        }
        prefs(ctx).edit().putString(KEY_SERVER_URL, url).apply();
        return true;
    }

    public static void clearServerBaseUrl(@NonNull Context ctx) {
        prefs(ctx).edit().remove(KEY_SERVER_URL).apply();
    }

    /** http(s)://host[:port][/path]/ with http:// added when no scheme is given; null for invalid input. */
    @Nullable
    public static String normalizeBaseUrl(@Nullable String raw) {
        // Null, empty or whitespace-only input is rejected before any parsing.
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String text = raw.trim();
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        Uri uri = Uri.parse(text);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String hostName = uri.getHost();
        // Rejects other schemes, a missing host, and spaces in the host or authority.
        if (!(scheme.equals("http") || scheme.equals("https")) || hostName == null || hostName.isEmpty()
                || hostName.contains(" ") || uri.getEncodedAuthority().contains(" ")) {
            return null;
        }
        // Only the scheme, authority and path are kept. Any query or fragment is dropped.
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        String url = scheme + "://" + uri.getEncodedAuthority() + path;
        return url.endsWith("/") ? url : url + "/";
    }

    /** Blocking GET; the HTTP status, or -1 when the server can't be reached. */
    public static int probe(@NonNull String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return conn.getResponseCode();
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
