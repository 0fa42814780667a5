/*
 * Drives the Speech plugin through the test Host against Robolectric's speech recogniser shadow.
 * Listeners for the ready, partial, final, error and end events are registered first. Then start,
 * stop and available are called, and the events the plugin sends are read back from the host's
 * replies in order. The microphone permission is either granted up front or answered through the
 * host's permission prompt. One test swaps the recogniser's service for a recording proxy to see
 * what stop sends to it.
 */
package com.norlania.topicbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Binder;
import android.speech.IRecognitionService;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * ids holds pairs of callback id and event name. For each reply, in arrival order, whose
     * callbackId matches, the name and its data are appended, giving for example "ready{} end{}".
     */
    private static String events(Host h, String... ids) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject r : h.replies) {
            for (int i = 0; i < ids.length; i += 2) {
                if (ids[i].equals(r.optString("callbackId"))) sb.append(ids[i + 1]).append(r.optJSONObject("data")).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Fills ids, which needs room for ten entries, with each event's listener callback id at an
     * even index and its name at the next odd index, the layout that events expects.
     */
    private static Host withListeners(String[] ids) {
        Host h = new Host();
        String[] names = {"ready", "partial", "final", "error", "end"};
        for (int i = 0; i < names.length; i++) {
            ids[2 * i] = h.listen("Speech", names[i]);
            ids[2 * i + 1] = names[i];
        }
        return h;
    }

    @Test
    public void availableWithTheDevicesSpeechService() throws Exception {
        Host h = new Host();
        assertTrue(h.await(h.call("Speech", "available", null)).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void startWithTheMicrophoneRecognisesAndEnds() throws Exception {
        // Granting the permission first lets start go straight to the recogniser without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String[] ids = new String[10];
        Host h = withListeners(ids);
        JSONObject started = h.await(h.call("Speech", "start", "{\"lang\":\"en-GB\"}"));
        assertTrue(started.getJSONObject("data").getBoolean("started"));
        // The requested language reaches the recogniser intent as its language extra.
        assertEquals("en-GB", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        // A second start while listening opens no second session.
        assertTrue(h.await(h.call("Speech", "start", null)).getJSONObject("data").getBoolean("started"));
        // stop while listening reaches the speech service, which then delivers what it heard.
        List<String> toService = new ArrayList<>();
        // Reaches the recogniser's inner delegate so its service can be replaced. asBinder must
        // return a real Binder, and every other service call is recorded and returns null.
        Object recognizer = ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate");
        InvocationHandler service = (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return new Binder();
            toService.add(method.getName());
            return null;
        };
        ReflectionHelpers.setField(recognizer, "mService",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IRecognitionService.class}, service));
        assertTrue(h.await(h.call("Speech", "stop", null)).getBoolean("success"));
        // Lets the host run so the stop is handled before the recorded calls are checked.
        h.run(50);
        assertEquals(List.of("stopListening"), toService);
        h.say("good morning");
        // The events arrive in the order ready, partial, final, end, each with its own data.
        assertEquals("ready{} partial{\"text\":\"good\"} final{\"text\":\"good morning\"} end{}", events(h, ids));
        // A stop after the session has ended still succeeds.
        assertTrue(h.await(h.call("Speech", "stop", null)).getBoolean("success"));
    }

    @Test
    public void startAsksForTheMicrophoneThenGoesOnOrRejects() throws Exception {
        Host h = new Host();
        // Without the permission, start asks for it with request code 7001 and holds its reply
        // until the prompt is answered.
        String denied = h.call("Speech", "start", null);
        h.run(100);
        assertEquals(7001, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        assertTrue(h.data(denied).isEmpty());
        // Denying rejects the held start with the microphone-permission message.
        h.answerPermissions(false);
        JSONObject reply = h.await(denied);
        assertFalse(reply.getBoolean("success"));
        assertEquals("未授予麦克风权限，无法语音识别", reply.getJSONObject("error").getString("message"));

        String granted = h.call("Speech", "start", null);
        h.run(100);
        // Granting lets the held start go on and resolve as started.
        h.answerPermissions(true);
        assertTrue(h.await(granted).getJSONObject("data").getBoolean("started"));
    }

    @Test
    public void aRecogniserErrorSendsErrorThenEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String[] ids = new String[10];
        Host h = withListeners(ids);
        h.await(h.call("Speech", "start", null));
        // ERROR_NO_MATCH is code 7; the plugin sends an error event with that code and its
        // message, then end.
        h.speechError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("error{\"code\":7,\"message\":\"没听清，请再试一次\"} end{}", events(h, ids));
        // The session is over: a new start opens a new recogniser.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        h.await(h.call("Speech", "start", null));
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
