/*
 * Hosts the Capacitor WebView, rolling back a stale hot update and registering four native plugins
 * before the bridge starts. Back navigates within the WebView on inner hash routes and asks before
 * closing on root routes. Permission results are also forwarded to the Speech plugin.
 */
package com.norlania.topicbook;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

/**
 * 主 Activity：在 BridgeActivity 之上拦截"返回"事件，处理：
 *   - 根页面 → 弹确认对话框后退出
 *   - 子页面 → WebView 返回上一页
 */
public class MainActivity extends BridgeActivity {
    /**
     * Matched exactly against the URL fragment, query text included.
     */
    private static final String[] ROOT_ROUTES = {
            "#/", "#/phonics", "#/vocab", "#/words", "#/checkin",
            "#/study", "#/audio", "#/graph", "#/review", "#/job", "#/me"
    };

    private AlertDialog exitDialog = null;

    /**
     * Plugins must be registered before super.onCreate creates the bridge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前检查并回滚过期的热更新。
        HotUpdatePlugin.rollbackIfStale(this);
        // 注册原生插件。
        registerPlugin(HotUpdatePlugin.class);
        registerPlugin(AudiobookPlugin.class);
        registerPlugin(SpeechPlugin.class);
        registerPlugin(OfflineTtsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // 非根页面且可回退时，WebView 返回上一页。
        WebView webView = bridge != null ? bridge.getWebView() : null;
        String url = webView != null ? webView.getUrl() : null;
        // Goes back only on a non-root route that has history.
        if (webView != null && !isRootScreen(url) && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // 清空 WebView 历史。
        if (webView != null) {
            try { webView.clearHistory(); } catch (Throwable ignore) {}
        }
        // 弹确认对话框后退出。
        confirmExit();
    }

    /**
     * A null url or one without a fragment counts as root; "…#/vocab" is root, while "…#/vocab/12"
     * and "#/me?x=1" are not.
     */
    private boolean isRootScreen(String url) {
        if (url == null) return true;
        String hash = "";
        int idx = url.indexOf('#');
        if (idx >= 0) hash = url.substring(idx);
        if (hash.isEmpty() || "#/".equals(hash)) return true;
        for (String r : ROOT_ROUTES) if (hash.equals(r)) return true;
        return false;
    }

    private void confirmExit() {
        // Repeated Back presses while the dialog is up do not stack dialogs.
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("确认退出")
                .setMessage("确定要退出「新概念伴学」吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> finish())
                .create();
        exitDialog.show();
    }

    /**
     * Capacitor's bridge hands a permission result only to legacy @NativePlugin plugins, so the
     * result of SpeechPlugin's own request (code 7001) is passed on to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Looked up by the plugin name "Speech"; each result is handed on whatever its request
        // code, for the plugin to filter.
        PluginHandle speech = bridge != null ? bridge.getPlugin("Speech") : null;
        if (speech != null) {
            ((SpeechPlugin) speech.getInstance()).handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog's window does not outlive the activity.
        if (exitDialog != null) {
            try { exitDialog.dismiss(); } catch (Throwable ignore) {}
            exitDialog = null;
        }
        super.onDestroy();
    }
}
