/*
 * Bridges JavaScript calls to a background audio playback service. Each command forwards to the
 * running AudiobookService instance, or resolves without effect when none exists. setPlaylist is
 * the only call that can start the service: with no instance, it stores the parsed playlist in the
 * static AudiobookService.pending slot and then launches the service in the foreground. A static
 * reference to the plugin lets the service push events back to JavaScript through emit.
 */
package com.norlania.topicbook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "Audiobook")
public class AudiobookPlugin extends Plugin {

    /** static ref for service -> JS events */
    static AudiobookPlugin pluginInstance;
    /**
     * Events raised while no plugin instance exists are dropped. Reading the field once into a
     * local keeps the null check and the call on the same object.
     */
    static void emit(String name, JSObject data) {
        AudiobookPlugin p = pluginInstance;
        if (p != null) p.notifyListeners(name, data);
    }

    /**
     * The reference is set here and again in load, so the most recently constructed or loaded
     * plugin receives events.
     */
    public AudiobookPlugin() { pluginInstance = this; }

    @Override public void load() { super.load(); pluginInstance = this; }

    /** ---------- helpers ---------- */

    private void startService() {
        Context ctx = getContext();
        Intent it = new Intent(ctx, AudiobookService.class);
        // On Android 8 and later a service started this way must call startForeground promptly.
        ContextCompat.startForegroundService(ctx, it);
    }

    private AudiobookService svc() {
        return AudiobookService.getInstance();
    }

    private void stopService() {
        // Any failure to stop is swallowed, so stop always resolves.
        try { getContext().stopService(new Intent(getContext(), AudiobookService.class)); }
        catch (Exception ignore) {}
    }

    private void ensureNotifPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13, so older versions
        // skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity a = getActivity();
            if (a != null && a.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is posted to the UI thread and its result is never awaited, so
                // playback setup continues whether or not the user grants it.
                a.runOnUiThread(() ->
                    a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6001)
                );
            }
        }
    }

    /**
     * The call is resolved even when no service instance exists, so JavaScript cannot tell that
     * the command was dropped.
     */
    private void withSvc(PluginCall call, java.util.function.Consumer<AudiobookService> fn) {
        AudiobookService s = svc();
        if (s != null) fn.accept(s);
        call.resolve();
    }

    private List<AudiobookService.Track> parseTracks(JSArray arr) throws Exception {
        List<AudiobookService.Track> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // This throws if an element is not a JSON object, which makes setPlaylist reject
                // the call.
                org.json.JSONObject o = arr.getJSONObject(i);
                String url = o.optString("url", "");
                // The duration arrives in seconds and is truncated to milliseconds, e.g. 12.5
                // becomes 12500. A missing value gives 0.
                double durSec = o.optDouble("dur", 0);
                out.add(new AudiobookService.Track(
                        o.optString("id"),
                        o.optString("title"),
                        o.optString("subtitle"),
                        url,
                        o.optString("urlFallback"),
                        (long)(durSec * 1000)
                ));
            }
        }
        return out;
    }

    /** ---------- APIs ---------- */

    @PluginMethod
    public void setPlaylist(PluginCall call) {
        JSArray items   = call.getArray("items");
        int startIndex  = call.getInt("startIndex", 0);
        float rate      = (float) call.getData().optDouble("rate", 1.0);
        // A fractional start time loses its sub-millisecond part, e.g. 1500.9 becomes 1500.
        long startMs    = (long) call.getData().optDouble("startMs", 0.0);
        boolean auto    = call.getData().optBoolean("auto", true);

        List<AudiobookService.Track> tracks;
        try { tracks = parseTracks(items); }
        catch (Exception e) { call.reject("解析播放列表失败: " + e.getMessage()); return; }

        AudiobookService s = svc();
        if (s != null) {
            ensureNotifPermission();
            s.setPlaylist(tracks, startIndex, rate, startMs, auto);
        } else {
            ensureNotifPermission();
            // The playlist is stored before startService, so it already exists when the new
            // service starts.
            AudiobookService.pending =
                new AudiobookService.Pending(tracks, startIndex, rate, startMs, auto);
            startService();
        }
        call.resolve();
    }

    @PluginMethod public void jumpTo(PluginCall call){ int i=call.getInt("index",0); withSvc(call, s->s.jumpTo(i)); }
    @PluginMethod public void play(PluginCall call){ withSvc(call,AudiobookService::play); }
    @PluginMethod public void pause(PluginCall call){ withSvc(call,AudiobookService::pause); }
    @PluginMethod public void resume(PluginCall call){ withSvc(call,AudiobookService::resume); }
    @PluginMethod public void duck(PluginCall call){ withSvc(call,AudiobookService::duck); }
    @PluginMethod public void unduck(PluginCall call){ withSvc(call,AudiobookService::unduck); }
    @PluginMethod public void stop(PluginCall call){
        AudiobookService s = svc();
        // With no instance, stopping goes through the Context instead, which covers a service that
        // was started but has not yet registered itself.
        if (s != null) s.stop(); else stopService();
        call.resolve();
    }
    @PluginMethod public void seek(PluginCall call){
        // Seconds become milliseconds, e.g. 1.25 becomes 1250.
        long ms = (long)(call.getData().optDouble("sec", 0.0) * 1000);
        withSvc(call, s->s.seek(ms));
    }
    @PluginMethod public void setRate(PluginCall call){
        float r = (float) call.getData().optDouble("rate", 1.0);
        withSvc(call,s->s.setRate(r));
    }
    @PluginMethod public void setAuto(PluginCall call){
        boolean v = call.getData().optBoolean("auto", true);
        withSvc(call,s->s.setAuto(v));
    }
    @PluginMethod public void syncState(PluginCall call){
        withSvc(call, s->s.syncState());
    }
    @PluginMethod public void next(PluginCall call){ withSvc(call, AudiobookService::next); }
    @PluginMethod public void prev(PluginCall call){ withSvc(call, AudiobookService::prev); }
}
