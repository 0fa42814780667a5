/*
 * Checks MainActivity's start and back-key handling through a Host. It covers the four plugins and
 * the bundled page at start, and how back chooses between WebView history and an exit dialog. It
 * also covers a persisted hot-update path, dropped or kept depending on whether its folder has an
 * index.html. Page content is read by passing a request straight to the bridge's local server
 * rather than by rendering it.
 */
package com.norlania.topicbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.Bridge;
import com.getcapacitor.plugin.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The page the bridge's local server gives the WebView for the app's URL. */
    static String page(Bridge bridge) throws Exception {
        // A minimal main-frame GET for the app URL with a trailing slash and no headers, answered
        // by the local server as it would answer the WebView's first load.
        WebResourceRequest req = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(bridge.getAppUrl() + "/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse res = bridge.getLocalServer().shouldInterceptRequest(req);
        // A null response, when nothing is served for the path, fails here with a
        // NullPointerException.
        return new String(res.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startRegistersThePluginsAndLoadsTheBundledPage() throws Exception {
        Host h = new Host();
        Bridge bridge = h.activity.getBridge();
        for (String plugin : new String[]{"HotUpdate", "Audiobook", "Speech", "OfflineTts"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertEquals(bridge.getAppUrl(), h.webView.getUrl());
        assertTrue(page(bridge).contains("<title>新概念伴学</title>"));
        String id = h.call("Speech", "available", null);
        assertTrue(h.await(id).getBoolean("success"));
    }

    @Test
    public void backOnASubPageGoesBack() {
        Host h = new Host();
        shadowOf(h.webView).pushEntryToHistory("https://localhost/#/vocab");
        shadowOf(h.webView).pushEntryToHistory("https://localhost/#/lesson/3");
        // With a sub-route last in history, back goes back once in WebView history and shows no
        // dialog.
        h.activity.onBackPressed();
        assertEquals(1, shadowOf(h.webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());
        // A query after a root route is no root route.
        shadowOf(h.webView).pushEntryToHistory("https://localhost/#/vocab?unit=2");
        // The count of goBack calls reaches 2, so the query route is handled like a sub-page.
        h.activity.onBackPressed();
        assertEquals(2, shadowOf(h.webView).getGoBackInvocations());
    }

    @Test
    public void backOnARootRouteAsksOnceThenExits() {
        Host h = new Host();
        shadowOf(h.webView).pushEntryToHistory("https://localhost/#/lesson/3");
        shadowOf(h.webView).pushEntryToHistory("https://localhost/#/vocab");
        // With #/vocab last, neither press goes back; history is cleared, and only one dialog is
        // shown for both presses.
        h.activity.onBackPressed();
        h.activity.onBackPressed();
        assertEquals(0, shadowOf(h.webView).getGoBackInvocations());
        assertTrue(shadowOf(h.webView).wasClearHistoryCalled());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.run(50);
        assertFalse(h.activity.isFinishing());

        h.activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A later back shows the dialog again; its positive button, labelled 退出, finishes the
        // activity.
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.run(50);
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void destroyDismissesAShowingExitDialog() {
        Host h = new Host();
        // On the start page the first back already shows the dialog; taking the activity through
        // pause, stop and destroy must dismiss it.
        h.activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        h.controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(h.activity.isDestroyed());
    }

    /** Starts the app with a hot update persisted in folder dir, as Capacitor's WebView plugin keeps it. */
    private static Host startWithUpdate(File dir) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, Activity.MODE_PRIVATE);
        // The same binary as last run, so Capacitor itself keeps the path.
        prefs.edit().putString("lastBinaryVersionCode", "1").putString("lastBinaryVersionName", "1.0")
                .putString(WebView.CAP_SERVER_PATH, dir.getPath()).commit();
        return new Host();
    }

    @Test
    public void aStaleHotUpdateIsRolledBackToTheBundledApp() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        Host h = startWithUpdate(dir);
        Bridge bridge = h.activity.getBridge();
        // The folder has no index.html, so the path is removed from the preferences, as
        // rollbackIfStale does, and the bridge serves the bundled asset folder and page.
        assertNull(h.activity.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, 0).getString(WebView.CAP_SERVER_PATH, null));
        assertEquals(Bridge.DEFAULT_WEB_ASSET_DIR, bridge.getServerBasePath());
        assertTrue(page(bridge).contains("<title>新概念伴学</title>"));
    }

    @Test
    public void aSoundHotUpdateIsKeptAndServed() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        // With index.html present, the path survives, the bridge's base path is the folder, and
        // the served page is the file written here.
        Files.writeString(new File(dir, "index.html").toPath(), "<html><body>update 2</body></html>");
        Host h = startWithUpdate(dir);
        Bridge bridge = h.activity.getBridge();
        assertEquals(dir.getPath(), h.activity.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, 0).getString(WebView.CAP_SERVER_PATH, null));
        assertEquals(dir.getPath(), bridge.getServerBasePath());
        assertTrue(page(bridge).contains("update 2"));
    }
}
