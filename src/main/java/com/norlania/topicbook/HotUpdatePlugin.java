package com.norlania.topicbook;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import java.io.File;

/**
 * 热更新：Capacitor 把热更新目录作为 server base path 持久化在 WebView 偏好里，Bridge 启动时改从该目录加载。
 */
@CapacitorPlugin(name = "HotUpdate")
public class HotUpdatePlugin extends Plugin {

    /**
     * Runs before the bridge reads the persisted path. A stale update, whose folder is gone or holds
     * no index.html, is dropped, so the bridge starts on the bundled web app; a sound one stays.
     */
    public static void rollbackIfStale(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(WebView.CAP_SERVER_PATH, null);
        if (path == null || path.isEmpty()) return;
        if (!new File(path, "index.html").isFile()) prefs.edit().remove(WebView.CAP_SERVER_PATH).apply();
    }
}
