package com.norlania.topicbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, as a device and the page would do it: a WebView package and a speech service,
 * MainActivity started as Android starts it, plugin calls posted to Capacitor's androidBridge
 * interface, services that the app starts created, and every reply and event the bridge sends back
 * to the page kept in {@link #replies} (and printed when {@code print} is set).
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final List<JSONObject> replies = new ArrayList<>();
    public boolean print;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudiobookService> service;
    private String lastJs;
    private int ids;

    public Host() {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        ResolveInfo speech = new ResolveInfo();
        speech.serviceInfo = new ServiceInfo();
        speech.serviceInfo.packageName = "com.android.speech";
        speech.serviceInfo.name = "com.android.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), speech);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        run(100);
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    public String call(String plugin, String method, String options) {
        String id = String.valueOf(++ids);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + (options == null ? "{}" : options) + "}");
        return id;
    }

    /** Registers for a plugin's event, as the page's addListener does; returns its callback id. */
    public String listen(String plugin, String event) {
        return call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Runs the app for ms of its clock, in 10 ms steps, letting its other threads work meanwhile. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 10) step();
    }

    /** Runs until a reply to callback id arrives (at most a minute of the app's clock); returns it. */
    public JSONObject await(String id) {
        for (int i = 0; i < 6000; i++) {
            for (JSONObject r : replies) if (id.equals(r.optString("callbackId"))) return r;
            step();
        }
        throw new AssertionError("no reply to " + id);
    }

    /** The replies so far to callback id (the events of a listener), their data objects in order. */
    public List<JSONObject> data(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : replies) if (id.equals(r.optString("callbackId"))) out.add(r.optJSONObject("data"));
        return out;
    }

    private void step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != lastJs && js.startsWith("window.Capacitor.fromNative(")) {
                lastJs = js;
                JSONObject reply = parse(js.substring(28, js.length() - 1));
                replies.add(reply);
                if (print) System.out.println(reply);
            }
        }
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(AudiobookService.class.getName())) {
            service = Robolectric.buildService(AudiobookService.class, started).create().startCommand(0, 1);
        }
        if (service != null && (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
            service.destroy();
            service = null;
        }
        try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    }

    private static JSONObject parse(String json) {
        try { return new JSONObject(json); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Answers the app's last permission request as the user would, granting or denying all of it. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(req.requestedPermissions);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, answer);
        run(50);
    }

    /** The speech service hears text: ready, the first word as a partial result, then the result. */
    public void say(String text) {
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        rec.triggerOnReadyForSpeech(new Bundle());
        rec.triggerOnPartialResults(results(text.split(" ")[0]));
        rec.triggerOnResults(results(text));
        run(50);
    }

    /** The speech service fails with a SpeechRecognizer.ERROR_* code. */
    public void speechError(int code) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(code);
        run(50);
    }

    /** The audio output goes away (headphones unplugged). */
    public void outputLost() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(50);
    }

    /** Ends a running AudiobookService, as Android does when the app's process goes. */
    public void finish() {
        if (service != null) service.destroy();
        service = null;
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        list.add(text);
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
        return b;
    }
}
