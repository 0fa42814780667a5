/*
 * Wraps the Android SpeechRecognizer so that one listening session runs at a time, and reports to
 * JavaScript through the events ready, partial, final, error and end. start resolves at once if a
 * session is running; otherwise it asks for the microphone permission and parks the call until the
 * permission result comes back. beginRecognition then creates a recognizer on the UI thread and
 * starts it. The inner listener emits final or error, tears the recognizer down with
 * finishSession, then emits end; stop only asks the recognizer to stop, and the session closes
 * through those callbacks.
 */
package com.norlania.topicbook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * APK 端原生语音识别（SpeechRecognizer）+ 麦克风权限请求。
 *
 * 协议：插件 start/stop 驱动；事件 ready / partial / final / error / end。
 */
@CapacitorPlugin(name = "Speech")
public class SpeechPlugin extends Plugin {

    /**
     * The permission result is matched against this code; any other request code is ignored.
     */
    private static final int REQ_REC = 7001;

    /**
     * Created in beginRecognition and destroyed and nulled in finishSession, so a new session
     * always gets a fresh instance.
     */
    private SpeechRecognizer recognizer = null;
    /**
     * True from startListening until finishSession runs on a result, an error, a failed start or
     * the plugin's destroy.
     */
    private boolean listening = false;
    /**
     * Holds only one waiting call; a second start while the permission request is open replaces
     * it, along with pendingLang.
     */
    private PluginCall pendingStart = null;
    private String pendingLang = "en-US";

    // ---------- 服务可用性 ----------
    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(ret);
    }

    // ---------- start ----------
    @PluginMethod
    public void start(PluginCall call) {
        // A start during a session resolves with started true and leaves the running session
        // alone.
        if (listening) {
            call.resolve(new JSObject().put("started", true));
            return;
        }
        // The language tag goes into RecognizerIntent.EXTRA_LANGUAGE unchanged.
        final String lang = call.getString("lang", "en-US");
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("无可用 Activity");
            return;
        }
        // 已有麦克风授权 → 直接起识别；未授权 → 先在主线程请求授权，回调里接力
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            pendingStart = call;
            pendingLang = lang;
            // The permission request is made on the UI thread; its result is handled in
            // handleRequestPermissionsResult, matched by REQ_REC.
            activity.runOnUiThread(() ->
                    activity.requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQ_REC));
            return;
        }
        beginRecognition(call, lang);
    }

    // ---------- stop ----------
    @PluginMethod
    public void stop(PluginCall call) {
        // Without a running session this resolves and does nothing else.
        if (recognizer != null && listening) {
            // SpeechRecognizer must be used on the main thread; plugin methods run on another.
            getBridge().executeOnMainThread(() -> {
                // recognizer is checked again because finishSession may have nulled it between
                // scheduling and running.
                try { if (recognizer != null) recognizer.stopListening(); } catch (Exception ignored) {}
            });
        }
        call.resolve();
    }

    // ---------- 权限回调 ----------
    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_REC) return;
        PluginCall call = pendingStart;
        // Clearing the pending call first means a repeated result cannot resolve it twice.
        pendingStart = null;
        if (call == null) return;
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            beginRecognition(call, pendingLang);
        } else {
            call.reject("未授予麦克风权限，无法语音识别");
        }
    }

    // ---------- 内部 ----------
    private void beginRecognition(PluginCall call, String lang) {
        // Availability is checked again here because the permission path may reach this step long
        // after start.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("设备不支持语音识别（缺少 Google 语音服务）");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("无可用 Activity");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(new RListener());
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // With one result requested, the listener reads only entry 0 of each result list.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
                // The flag is set before startListening so that a start during the session
                // short-circuits.
                listening = true;
                recognizer.startListening(intent);
                // Resolving means the session was started, not that speech was heard; readiness
                // arrives later as the ready event.
                call.resolve(new JSObject().put("started", true));
            } catch (Exception e) {
                // This clears the flag and destroys the recognizer if it was created before the
                // failure.
                finishSession();
                call.reject("启动识别失败: " + e.getMessage());
            }
        });
    }

    /**
     * Calling this twice is harmless, because the recognizer field is nulled after the first
     * destroy.
     */
    private void finishSession() {
        listening = false;
        if (recognizer != null) {
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    /** The activity is going: a session still running ends with it. */
    @Override
    protected void handleOnDestroy() {
        finishSession();
    }

    private class RListener implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle params) { notifyListeners("ready", new JSObject()); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int eventType, Bundle params) {}

        /**
         * A null or empty partial list sends no event.
         */
        @Override public void onPartialResults(Bundle result) {
            ArrayList<String> list = result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) {
                JSObject ev = new JSObject();
                ev.put("text", list.get(0));
                notifyListeners("partial", ev);
            }
        }

        @Override public void onResults(Bundle result) {
            ArrayList<String> list = result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // With no hypothesis the final event still fires, with empty text.
            String text = (list != null && !list.isEmpty()) ? list.get(0) : "";
            JSObject ev = new JSObject();
            ev.put("text", text);
            notifyListeners("final", ev);
            // The order is final, then teardown, then end, so end always follows the last result
            // event.
            finishSession();
            notifyListeners("end", new JSObject());
        }

        @Override public void onError(int error) {
            JSObject ev = new JSObject();
            ev.put("code", error);
            ev.put("message", errMsg(error));
            notifyListeners("error", ev);
            finishSession();
            notifyListeners("end", new JSObject());
        }
    }

    /**
     * Maps recognizer error codes to user-facing messages; an unlisted code such as 99 yields the
     * generic message containing 99.
     */
    private static String errMsg(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "网络超时";
            case SpeechRecognizer.ERROR_NETWORK: return "网络错误（识别需联网）";
            case SpeechRecognizer.ERROR_AUDIO: return "录音错误";
            case SpeechRecognizer.ERROR_SERVER: return "识别服务错误";
            case SpeechRecognizer.ERROR_CLIENT: return "客户端错误";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "没检测到语音";
            case SpeechRecognizer.ERROR_NO_MATCH: return "没听清，请再试一次";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "识别引擎忙，请稍候";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "麦克风权限不足";
            default: return "识别失败（错误码 " + code + "）";
        }
    }
}
