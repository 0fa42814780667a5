// Stand-in for the sherpa-onnx offline TTS engine (no registry serves it): the model settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();

    public void setVits(OfflineTtsVitsModelConfig vits) { this.vits = vits; }
    public void setNumThreads(int numThreads) {}
    public void setDebug(boolean debug) {}
    public void setProvider(String provider) {}
}
