/*
 * Drives the audiobook plugin end to end through the bridge, the way the page does, against an
 * HTTPS audio server started over a temp folder of generated WAV files. Each test starts a fresh
 * Host and registers listeners for the state, trackChanged and progress events before it makes any
 * call. It then reads those events back by their callback ids. The helpers make each call a
 * blocking step: it waits for the reply, then advances the app clock so the events the call causes
 * have arrived before the asserts read them.
 */
package com.norlania.topicbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audioserver.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class AudiobookTest {
    private File dir;
    private HttpsServer server;
    private String base;
    private Host h;
    /**
     * Callback ids of the three listeners; h.data with one of them returns that event's data
     * objects in arrival order.
     */
    private String state, track, progress;

    /** A 16-bit mono PCM WAV of silence. */
    private static byte[] wav(int seconds) {
        // Header fields follow the WAV layout: PCM format 1, one channel, byte rate 2*rate, block
        // align 2, 16 bits. For 30 seconds n is 240000 samples, so the data chunk is 480000 bytes,
        // the RIFF size 480036 and the file 480044 bytes. The sample bytes stay zero from
        // allocate.
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        return b.array();
    }

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("audio").toFile();
        // Three 30-second tracks and one 3-second track; the short one lets a test reach the end
        // of a track within a couple of seconds of app clock.
        for (int i = 1; i <= 3; i++) Files.write(new File(dir, i + ".wav").toPath(), wav(30));
        Files.write(new File(dir, "short.wav").toPath(), wav(3));
        // The base URL takes the port the server actually bound, read back from its address.
        server = AudioServer.start(dir, 0);
        base = "https://audio-primary.example:" + server.getAddress().getPort() + "/";
        h = new Host();
        // Listeners are added before any test call, so every state, track and progress event of
        // the test is kept from the first one on.
        state = h.listen("Audiobook", "state");
        track = h.listen("Audiobook", "trackChanged");
        progress = h.listen("Audiobook", "progress");
    }

    @After
    public void end() {
        h.finish();
        server.stop(0);
    }

    /**
     * The id is n and the title "Lesson n", which the start-index test checks; dur is fixed at 30
     * for every item.
     */
    private static String item(int n, String url, String fallback) {
        return "{\"id\":\"" + n + "\",\"title\":\"Lesson " + n + "\",\"url\":\"" + url + "\",\"urlFallback\":\""
                + fallback + "\",\"dur\":30}";
    }

    /** Sets a playlist of the named files on the stand-in (extra options follow the items); waits for it to play. */
    private JSONObject setPlaylist(String extra, String... files) {
        List<String> items = new ArrayList<>();
        // The list's toString joins the JSON object strings as "[a, b]", which is a valid JSON
        // array; extra is pasted after it, so it must be empty or start with a comma.
        for (int i = 0; i < files.length; i++) items.add(item(i + 1, base + files[i], ""));
        JSONObject reply = h.await(h.call("Audiobook", "setPlaylist", "{\"items\":" + items + extra + "}"));
        // Waits up to 100 steps of 100 ms, ten seconds of app clock, for a progress event newer
        // than the reply, taken as the sign that playback has started.
        int before = h.data(progress).size();
        for (int i = 0; i < 100 && h.data(progress).size() == before; i++) h.run(100);
        return reply;
    }

    private void call(String method, String options) {
        h.await(h.call("Audiobook", method, options));
        // Half a second of app clock after the reply lets the events the call causes reach the
        // listeners before the test inspects them.
        h.run(500);
    }

    /** The state events so far, as state@index. */
    private String states() {
        StringBuilder sb = new StringBuilder();
        // Each event becomes "state@index " with a trailing space, so tests match whole tokens
        // with endsWith; a missing index reads as 0 through optInt.
        for (JSONObject s : h.data(state)) sb.append(s.optString("state")).append('@').append(s.optInt("index")).append(' ');
        return sb.toString();
    }

    private static <T> T last(List<T> list) { return list.get(list.size() - 1); }

    private String[] cached() {
        // The cache folder is absent until the first download; list then returns null, read here
        // as an empty array.
        String[] names = new File(h.activity.getCacheDir(), "abook").list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void setPlaylistPlaysTheStartTrackAndPrefetchesTheNext() throws Exception {
        // A non-object item gets an error reply whose message starts with the parse-failure text,
        // and no service is left running.
        JSONObject bad = h.await(h.call("Audiobook", "setPlaylist", "{\"items\":[1]}"));
        assertTrue(bad.getJSONObject("error").getString("message").startsWith("解析播放列表失败"));
        h.run(200);
        assertNull(AudiobookService.getInstance());

        // rate 9 comes back as 4.0 in progress, the upper clamp, and startMs 12000 puts cur at 12
        // s or more. The two cached files are the start track and the next one, prefetched.
        assertTrue(setPlaylist(",\"startIndex\":1,\"rate\":9,\"startMs\":12000", "1.wav", "2.wav", "3.wav").getBoolean("success"));
        h.run(1000);
        JSONObject changed = h.data(track).get(0);
        assertEquals(1, changed.getInt("index"));
        assertEquals("Lesson 2", changed.getString("title"));
        assertTrue(states(), states().startsWith("playing@1"));
        JSONObject p = last(h.data(progress));
        assertEquals(4.0, p.getDouble("rate"), 0);
        assertTrue(p.toString(), p.getInt("cur") >= 12);
        assertEquals(2, cached().length);
    }

    @Test
    public void transportCommandsDriveThePlayer() throws Exception {
        setPlaylist("", "1.wav", "2.wav", "3.wav");
        call("pause", null);
        // Pausing adds exactly one paused event at the current index after the initial playing.
        assertTrue(states(), states().endsWith("playing@0 paused@0 "));
        assertTrue(last(h.data(progress)).getBoolean("paused"));
        call("resume", null);
        call("next", null);
        assertEquals(1, last(h.data(track)).getInt("index"));
        call("prev", null);
        assertEquals(0, last(h.data(track)).getInt("index"));
        call("jumpTo", "{\"index\":2}");
        assertEquals(2, last(h.data(track)).getInt("index"));
        call("seek", "{\"sec\":20.5}");
        h.run(1000);
        int cur = last(h.data(progress)).getInt("cur");
        assertTrue("at " + cur, cur >= 20 && cur <= 23);
        call("pause", null);
        call("play", null);
        assertTrue(states(), states().endsWith("paused@2 playing@2 "));
        // next on the last track ends the session.
        call("next", null);
        // ended, paused and then stopped at index -1 arrive in that order, and the service
        // instance is gone.
        assertTrue(states(), states().endsWith("ended@2 paused@2 stopped@-1 "));
        assertNull(AudiobookService.getInstance());

        setPlaylist("", "1.wav");
        call("stop", null);
        assertTrue(states(), states().endsWith("stopped@-1 "));
        assertNull(AudiobookService.getInstance());

        // A stop while the start track is still downloading: the download ends after the service is gone.
        server.createContext("/slow", ex -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        h.await(h.call("Audiobook", "setPlaylist", "{\"items\":" + List.of(item(1, base + "slow", ""), item(2, base + "1.wav", "")) + "}"));
        call("stop", null);
        // Three more seconds give the failed download time to finish; the states must still end
        // with the stop.
        h.run(3000);
        assertTrue(states(), states().endsWith("stopped@-1 "));
        // The service left nothing scheduled behind it.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void setRateClampsAndAutoFalseStopsAtTheEndOfATrack() throws Exception {
        setPlaylist("", "short.wav", "2.wav");
        call("setAuto", "{\"auto\":false}");
        // The rate is clamped to 0.25 through 4.0: 0.1 reports 0.25 and 100 reports 4.0. At 4x the
        // 3-second track lasts 0.75 s, so two seconds of clock reach its end.
        call("setRate", "{\"rate\":0.1}");
        assertEquals(0.25, last(h.data(progress)).getDouble("rate"), 0);
        call("setRate", "{\"rate\":100}");
        assertEquals(4.0, last(h.data(progress)).getDouble("rate"), 0);
        h.run(2000);
        // With auto off, the end of short.wav pauses at index 0, no track change to index 1
        // follows, and progress events stop while paused.
        assertTrue(states(), states().contains("paused@0"));
        for (JSONObject t : h.data(track)) assertEquals(0, t.getInt("index"));
        int events = h.data(progress).size();
        h.run(1000);
        assertEquals(events, h.data(progress).size());
    }

    @Test
    public void duckPausesAndUnduckResumesUnlessTheUserPaused() throws Exception {
        setPlaylist("", "1.wav");
        // When playback is running, duck pauses it and unduck resumes it.
        call("duck", null);
        call("unduck", null);
        assertTrue(states(), states().endsWith("playing@0 paused@0 playing@0 "));
        call("pause", null);
        // After a user pause, duck and unduck add no state event, and the last progress still
        // reports paused.
        call("duck", null);
        call("unduck", null);
        call("syncState", null);
        assertTrue(states(), states().endsWith("playing@0 paused@0 playing@0 paused@0 "));
        assertTrue(last(h.data(progress)).getBoolean("paused"));
        call("duck", null);
        // After resume, the further duck leaves no paused event: the last two states reported are
        // both playing.
        call("resume", null);
        call("duck", null);
        call("syncState", null);
        assertTrue(states(), states().endsWith("paused@0 playing@0 playing@0 "));
    }

    @Test
    public void progressWhilePlayingAndALostOutputPauses() throws Exception {
        setPlaylist("", "1.wav");
        int before = h.data(progress).size();
        // Four progress events in 2000 ms of app clock, about one per 500 ms, with the last cur
        // above the first.
        h.run(2000);
        List<JSONObject> events = h.data(progress);
        assertEquals(4, events.size() - before);
        assertFalse(last(events).getBoolean("paused"));
        assertTrue(last(events).getInt("cur") > events.get(before).getInt("cur"));
        h.outputLost();
        JSONObject paused = last(h.data(state));
        assertEquals("paused", paused.getString("state"));
        assertEquals("audio_output_lost", paused.getString("reason"));
        // events is a copy taken before the loss, so size + 1 means the pause brings exactly one
        // more progress event and none follow in the next second.
        h.run(1000);
        assertEquals(events.size() + 1, h.data(progress).size());
    }

    @Test
    public void aFullCacheEvictsTheOldestDownTo240MB() throws Exception {
        File cache = new File(h.activity.getCacheDir(), "abook");
        cache.mkdirs();
        for (int i = 0; i < 4; i++) {
            File old = new File(cache, "old" + i);
            // Four files of 80 MiB (80 << 20 bytes), 320 MiB in all, with modification times
            // rising with i, so old0 is the oldest.
            try (RandomAccessFile f = new RandomAccessFile(old, "rw")) { f.setLength(80L << 20); }
            old.setLastModified(1_000_000L * (i + 1));
        }
        setPlaylist("", "1.wav");
        List<String> left = List.of(cached());
        // The two oldest, old0 and old1, are removed, and the downloaded track joins old2 and
        // old3. Dropping old0 alone would leave 240 MiB plus the new track.
        assertEquals(3, left.size());
        assertTrue(left.toString(), left.contains("old2") && left.contains("old3"));
    }

    @Test
    public void downloadsOnlyFromTheAllowedHostsOverHttpsWithoutRedirects() throws Exception {
        server.createContext("/moved", ex -> {
            // A 302 pointing at a real file; because nothing gets cached for this item, the
            // download did not follow it.
            ex.getResponseHeaders().add("Location", base + "1.wav");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // One byte over 60 MiB, (60 << 20) + 1.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.wav"), "rw")) { f.setLength((60L << 20) + 1); }
        String port = ":" + server.getAddress().getPort() + "/";
        // Items 0 to 4: a redirect, plain http, localhost, the oversized file, and a missing file
        // whose fallback is another host name on the same port.
        List<String> items = List.of(item(1, base + "moved", ""), item(2, "http://audio-primary.example" + port + "1.wav", ""),
                item(3, "https://localhost" + port + "1.wav", ""), item(4, base + "big.wav", ""),
                item(5, base + "missing.wav", "https://audio-mirror.example" + port + "2.wav"));
        h.await(h.call("Audiobook", "setPlaylist", "{\"items\":" + items + "}"));
        h.run(1500);
        // At index 0, neither the redirected start track nor the plain-http prefetch of index 1 is
        // cached.
        assertEquals(0, cached().length);
        call("jumpTo", "{\"index\":3}");
        // Waits up to ten seconds for exactly one finished file; a name ending in .tmp is one
        // still being written.
        for (int i = 0; i < 100 && (cached().length != 1 || cached()[0].endsWith(".tmp")); i++) h.run(100);
        // The 60 MB track is refused; the next one comes from its fallback URL.
        assertEquals(1, cached().length);
        // The byte count matches 2.wav, so the file came from the fallback URL of index 4.
        assertEquals(new File(dir, "2.wav").length(), new File(h.activity.getCacheDir(), "abook/" + cached()[0]).length());
    }
}
