// Stand-in for the sherpa-onnx offline TTS engine (no registry serves it): the engine settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public void setModel(OfflineTtsModelConfig model) { this.model = model; }
    public void setRuleFsts(String ruleFsts) {}
    public void setRuleFars(String ruleFars) {}
    public void setMaxNumSentences(int maxNumSentences) {}
    public void setSilenceScale(float silenceScale) {}
}
