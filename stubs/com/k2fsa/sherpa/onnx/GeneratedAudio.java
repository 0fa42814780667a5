// Stand-in for the sherpa-onnx offline TTS engine (no registry serves it): synthesised mono samples.
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) { this.samples = samples; this.sampleRate = sampleRate; }

    public float[] getSamples() { return samples; }
    public int getSampleRate() { return sampleRate; }
}
