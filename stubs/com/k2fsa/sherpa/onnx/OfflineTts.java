// Stand-in for the sherpa-onnx offline TTS engine, a native neural speech engine that no registry
// serves. It reads the assets that the config names as the engine would, and fails when they can't
// be read; the "model" here is a placeholder that holds the sample rate. generate() gives each
// character that the tokens file knows a short tone at a pitch of its token id, and silence to others.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OfflineTts {
    /** How long a character lasts at speed 1, in seconds. */
    private static final float CHAR_SECONDS = 0.06f;
    private final Map<Integer, Integer> tokens = new HashMap<>();
    private final int sampleRate;
    private boolean released = false;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) throws IOException {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        String rate = read(assets, vits.model).trim();
        try { sampleRate = Integer.parseInt(rate); }
        catch (NumberFormatException e) { throw new IOException("bad model file: " + vits.model); }
        for (String line : read(assets, vits.tokens).split("\n")) {
            String[] kv = line.trim().split("\\s+");
            if (kv.length == 2 && kv[0].length() == 1) tokens.put((int) kv[0].charAt(0), Integer.parseInt(kv[1]));
        }
        String[] data = assets.list(vits.dataDir);
        if (tokens.isEmpty() || data == null || data.length == 0) throw new IOException("no tokens or data dir");
    }

    private static String read(AssetManager assets, String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(assets.open(path), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    public int sampleRate() { return sampleRate; }

    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) throw new IllegalStateException("engine released");
        int per = Math.max(1, Math.round(sampleRate * CHAR_SECONDS / speed));
        String lower = text.toLowerCase();
        float[] out = new float[lower.length() * per];
        for (int c = 0; c < lower.length(); c++) {
            Integer id = tokens.get((int) lower.charAt(c));
            if (id == null) continue;
            double hz = 110 + 20 * id;
            for (int i = 0; i < per; i++) out[c * per + i] = (float) (0.3 * Math.sin(2 * Math.PI * hz * i / sampleRate));
        }
        return new GeneratedAudio(out, sampleRate);
    }

    public void release() { released = true; tokens.clear(); }
}
