/*
 * Drives the OfflineTts plugin through a test Host under Robolectric: each test calls a plugin
 * method by name with JSON options, then awaits the reply JSON and checks its data or its error.
 * Two shadow engines can replace the engine class for a single test. In one, the constructor
 * always throws, which tests the retry limit and the failure the plugin reports. In the other,
 * generate blocks, which tests that destroy waits for a running generate before it releases the
 * engine. Replies and messages are compared as exact strings, so field order and wording matter.
 */
package com.norlania.topicbook;

import static org.junit.Assert.*;

import android.content.res.AssetManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginResult;
import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineTtsTest {

    @Test
    public void availableWithTheModelAssets() throws Exception {
        Host h = new Host();
        // No shadow is set here, so the engine loads from the app's assets and available reports
        // true along with the fixed language and voice names.
        JSONObject data = h.await(h.call("OfflineTts", "available", null)).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("en-GB", data.getString("lang"));
        assertEquals("alba-medium", data.getString("voice"));
    }

    @Test
    public void speakPlaysTheSpeechAndEnds() throws Exception {
        Host h = new Host();
        // The stub engine gives each character max(1, round(22050 × 0.06 / 3)) = 441 samples at
        // speed 3, so the spoken tones are short and the speak reply comes back quickly.
        JSONObject data = h.await(h.call("OfflineTts", "speak", "{\"text\":\"good morning\",\"speed\":3}")).getJSONObject("data");
        assertEquals("end", data.getString("status"));
        assertEquals(22050, data.getInt("sampleRate"));
        // The end comes once the track has played all that it was given.
        assertTrue(HostShadows.DeviceAudioTrack.writtenAtRelease > 0);
        assertEquals(HostShadows.DeviceAudioTrack.writtenAtRelease, HostShadows.DeviceAudioTrack.playedAtRelease);
        // A missing text key and a text made only of spaces both get the same empty-text error, so
        // the text is checked after trimming.
        for (String empty : new String[]{"{}", "{\"text\":\"  \"}"}) {
            JSONObject reply = h.await(h.call("OfflineTts", "speak", empty));
            assertEquals("空文本", reply.getJSONObject("error").getString("message"));
        }
    }

    /** An engine that can't load its model, as with damaged model assets. */
    @Implements(OfflineTts.class)
    public static class UnloadableEngine {
        /**
         * Static and shared by every test that uses this shadow, so the test resets it before
         * counting.
         */
        static int tries;

        @Implementation
        protected void __constructor__(AssetManager assets, OfflineTtsConfig config) {
            tries++;
            throw new IllegalStateException("model unreadable");
        }
    }

    @Test
    @Config(shadows = UnloadableEngine.class)
    public void aFailingEngineIsTriedThreeTimesThenReported() throws Exception {
        Host h = new Host();
        UnloadableEngine.tries = 0;
        // Four speaks against three tries: the first three each try to build the engine, and the
        // fourth gets the same error without a new attempt.
        for (int i = 0; i < 4; i++) {
            JSONObject reply = h.await(h.call("OfflineTts", "speak", "{\"text\":\"hello\"}"));
            assertEquals("离线引擎初始化失败: model unreadable", reply.getJSONObject("error").getString("message"));
        }
        assertEquals(3, UnloadableEngine.tries);
        // Once the plugin has given up, available reports false and gives the constructor's
        // exception message as the reason.
        JSONObject data = h.await(h.call("OfflineTts", "available", null)).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertEquals("model unreadable", data.getString("reason"));
    }

    @Test
    public void stopWhileSpeakingAborts() throws Exception {
        Host h = new Host();
        String speak = h.call("OfflineTts", "speak", "{\"text\":\"this sentence takes a few seconds to say\"}");
        // The stub engine takes 0.06 s per character, so at speed 1 this 40-character text lasts
        // about 2.4 s and the speak has not replied after 300 ms.
        h.run(300);
        assertTrue(h.data(speak).isEmpty());
        assertTrue(h.await(h.call("OfflineTts", "stop", null)).getBoolean("success"));
        // The pending speak resolves rather than rejects, with status abort, once stop has ended
        // it.
        assertEquals("abort", h.await(speak).getJSONObject("data").getString("status"));
    }

    /** An engine whose generate takes a while, and that tells whether it was released meanwhile. */
    @Implements(OfflineTts.class)
    public static class SlowEngine {
        /**
         * Volatile because generate writes these flags on one thread while the test polls them
         * from another.
         */
        static volatile boolean generating, released, releasedWhileGenerating;

        @Implementation
        protected GeneratedAudio generate(String text, int sid, float speed) throws InterruptedException {
            generating = true;
            Thread.sleep(300);
            generating = false;
            return null; // never read: the destroy has superseded this speak
        }

        @Implementation
        protected void release() {
            releasedWhileGenerating = generating;
            released = true;
        }
    }

    @Test
    @Config(shadows = SlowEngine.class)
    public void destroyReleasesTheEngineAndLaterCallsAreRefused() throws Exception {
        Host h = new Host();
        h.call("OfflineTts", "speak", "{\"text\":\"hi\"}");
        // Waits up to about 500 × 10 ms for generate to start, so that destroy lands while it is
        // still sleeping.
        for (int i = 0; i < 500 && !SlowEngine.generating; i++) h.run(10);
        // The handle is taken while the bridge is still live, so it can be used for the direct
        // invokes after destroy.
        PluginHandle tts = h.activity.getBridge().getPlugin("OfflineTts");
        List<String> replies = new ArrayList<>();
        // Records each reply as the method name followed by the error result if there is one, else
        // the success result, instead of sending it to the page.
        MessageHandler page = new MessageHandler(h.activity.getBridge(), h.webView, null) {
            @Override public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                replies.add(call.getMethodName() + " " + (error != null ? error : ok));
            }
        };
        // Takes the activity through pause, stop and destroy, which destroys the plugin while the
        // slow generate is still running.
        h.controller.pause().stop().destroy();
        // The engine is released only once the generate that was running has returned.
        for (int i = 0; i < 500 && !SlowEngine.released; i++) Thread.sleep(10);
        assertTrue(SlowEngine.released);
        assertFalse(SlowEngine.releasedWhileGenerating);
        // The bridge takes no calls after destroy; the plugin is reached directly.
        tts.invoke("speak", new PluginCall(page, "OfflineTts", "1", "speak", new JSObject().put("text", "hi")));
        tts.invoke("available", new PluginCall(page, "OfflineTts", "2", "available", new JSObject()));
        // After destroy, speak is rejected with the destroyed message, while available still
        // resolves, with available false and that same message as the reason.
        assertEquals(List.of("speak {\"message\":\"离线 TTS 插件已销毁\"}",
                "available {\"available\":false,\"lang\":\"en-GB\",\"voice\":\"alba-medium\",\"reason\":\"离线 TTS 插件已销毁\"}"), replies);
    }
}
