// Stand-in for the sherpa-onnx offline TTS engine (no registry serves it): the VITS model settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    String model = "", tokens = "", dataDir = "";

    public void setModel(String model) { this.model = model; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setDataDir(String dataDir) { this.dataDir = dataDir; }
    public void setLexicon(String lexicon) {}
    public void setDictDir(String dictDir) {}
    public void setNoiseScale(float noiseScale) {}
    public void setNoiseScaleW(float noiseScaleW) {}
    public void setLengthScale(float lengthScale) {}
}
