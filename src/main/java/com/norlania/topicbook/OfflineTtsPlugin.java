/*
 * Synthesizes English speech offline from a VITS model bundled in the app assets, using
 * sherpa-onnx, and plays the samples through an AudioTrack. speak checks its input, stops the
 * current playback and queues one job on a single worker thread, so synthesis and playback run one
 * request at a time. A shared sequence counter marks the newest request; speak, stop and destroy
 * each increment it, and a job whose id no longer matches stops writing audio or resolves with
 * status "abort". The engine is built lazily by the first job and then reused; after destroy the
 * engine, the track and the worker are all released.
 */
package com.norlania.topicbook;

import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(name = "OfflineTts")
public class OfflineTtsPlugin extends Plugin {

  private static final String TAG = "OfflineTts";
  /**
   * These are asset paths relative to the APK assets root; both the existence checks and the
   * engine config read them.
   */
  private static final String ASSET_MODEL = "tts/en_GB-alba-medium.onnx";
  private static final String ASSET_TOKENS = "tts/tokens.txt";
  private static final String ASSET_DATA_DIR = "tts/espeak-ng-data";

  /**
   * One thread serializes every synthesis and playback job, so a new speak waits for the previous
   * job to return from playPcm.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Holds the id of the newest request; a job compares its own id against it to learn that it has
   * been superseded.
   */
  private final AtomicLong seq = new AtomicLong(0);
  private volatile OfflineTts tts = null;
  private volatile AudioTrack track = null;
  /**
   * initFailed and initError are written on the worker inside ensureTts and read by available on
   * the plugin call thread, hence volatile.
   */
  private volatile boolean initFailed = false;
  private volatile String initError = "";
  private final Object trackLock = new Object();
  /**
   * Counts consecutive failed builds and is touched only inside the synchronized ensureTts; a
   * successful build resets it to 0.
   */
  private int initFails = 0;
  private static final int MAX_INIT_TRIES = 3;
  // 生命周期：插件是否已销毁，销毁后不再初始化/合成
  private volatile boolean destroyed = false;

  @PluginMethod
  public void available(PluginCall call) {
    JSObject ret = new JSObject();
    // 模型 + tokens + espeak-ng-data 目录齐全即可用
    boolean modelOk = hasAsset(ASSET_MODEL) && hasAsset(ASSET_TOKENS) && hasAssetDir(ASSET_DATA_DIR);
    // After a failed build this reports false until a later speak rebuilds the engine, because the
    // retry clears initFailed first.
    ret.put("available", modelOk && !initFailed && !destroyed);
    ret.put("lang", "en-GB");
    ret.put("voice", "alba-medium");
    if (destroyed) {
      ret.put("reason", "离线 TTS 插件已销毁");
    } else if (!modelOk) {
      ret.put("reason", "离线模型资源不完整");
    } else if (initFailed) {
      ret.put("reason", initError);
    }
    call.resolve(ret);
  }

  @PluginMethod
  public void speak(PluginCall call) {
    final String text = call.getString("text", "");
    if (text == null || text.trim().isEmpty()) {
      call.reject("空文本");
      return;
    }
    // 插件已销毁时不再合成，直接 reject
    if (destroyed) {
      call.reject("离线 TTS 插件已销毁");
      return;
    }
    // Speed defaults to 1.0 and is clamped on the worker to 0.5–2.0, so 3.0 becomes 2.0 and 0.2
    // becomes 0.5.
    final float speed = (float) call.getData().optDouble("speed", 1.0);
    final long id = seq.incrementAndGet();
    // 新一句先停当前播放，避免叠音
    haltTrack();

    worker.execute(() -> {
      try {
        OfflineTts engine = ensureTts();
        // The engine is null after destroy, after three failed builds, when assets are missing, or
        // when this build failed.
        if (engine == null) {
          call.reject("离线引擎初始化失败: " + initError);
          return;
        }
        float sp = Math.max(0.5f, Math.min(2.0f, speed));
        GeneratedAudio audio = engine.generate(text, 0, sp);
        // Synthesis can take a while; if speak or stop arrived meanwhile, the audio is discarded
        // unplayed.
        if (id != seq.get()) {
          call.resolve(new JSObject().put("status", "abort"));
          return;
        }
        float[] samples = audio.getSamples();
        if (samples == null || samples.length == 0) {
          call.reject("合成结果为空");
          return;
        }
        playPcm(samples, audio.getSampleRate(), id);
        JSObject ret = new JSObject();
        // Reports "end" only if no newer request came in while playPcm was running.
        ret.put("status", id == seq.get() ? "end" : "abort");
        ret.put("sampleRate", audio.getSampleRate());
        call.resolve(ret);
      } catch (Throwable e) {
        Log.e(TAG, "speak failed", e);
        call.reject("离线合成失败: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    seq.incrementAndGet();
    haltTrack();
    call.resolve();
  }

  /**
   * 插件生命周期销毁：统一清理 AudioTrack、离线引擎与工作线程并置 destroyed，之后所有调用都直接兜底。
   */
  @Override
  protected void handleOnDestroy() {
    // Setting the flag first makes speak reject and ensureTts return null; bumping the id makes a
    // running write loop exit.
    destroyed = true;
    seq.incrementAndGet();
    // 先释放 AudioTrack，再关引擎
    AudioTrack t;
    synchronized (trackLock) {
      t = track;
      track = null;
    }
    if (t != null) {
      try { t.pause(); t.flush(); } catch (Throwable ignored) {}
      try { t.stop(); } catch (Throwable ignored) {}
      try { t.release(); } catch (Throwable ignored) {}
    }
    // 先置 null 让后续新任务不再拿到引用，再 release；release 报错被 catch 吞掉
    OfflineTts engine = tts;
    tts = null;
    if (engine != null) {
      // Released on the worker thread, after a generate that may still be running there.
      try { worker.execute(() -> { try { engine.release(); } catch (Throwable ignored) {} }); } catch (Throwable ignored) {}
    }
    // shutdown still runs queued tasks, including the engine release queued above, but accepts no
    // new ones.
    try { worker.shutdown(); } catch (Throwable ignored) {}
    Log.i(TAG, "插件已销毁：已释放 AudioTrack、离线引擎与工作线程");
  }

  /**
   * Synchronized so the failure counter and the lazy build stay consistent if this is ever entered
   * from more than one thread.
   */
  private synchronized OfflineTts ensureTts() {
    // 销毁后绝不再建引擎，直接返回 null 让调用方兜底
    if (destroyed) return null;
    if (tts != null) return tts;
    if (initFailed) {
      // 达上限后不再重试
      if (initFails >= MAX_INIT_TRIES) return null;
      // 资源齐全时允许再试一次
      boolean modelOk = hasAsset(ASSET_MODEL) && hasAsset(ASSET_TOKENS) && hasAssetDir(ASSET_DATA_DIR);
      if (!modelOk) return null;
      initFailed = false;
      initError = "";
    }
    try {
      OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
      vits.setModel(ASSET_MODEL);
      vits.setTokens(ASSET_TOKENS);
      vits.setDataDir(ASSET_DATA_DIR);
      vits.setLexicon("");
      vits.setDictDir("");
      vits.setNoiseScale(0.667f);
      vits.setNoiseScaleW(0.8f);
      vits.setLengthScale(1.0f);

      OfflineTtsModelConfig modelConfig = new OfflineTtsModelConfig();
      modelConfig.setVits(vits);
      modelConfig.setNumThreads(2);
      modelConfig.setDebug(false);
      modelConfig.setProvider("cpu");

      OfflineTtsConfig config = new OfflineTtsConfig();
      config.setModel(modelConfig);
      config.setRuleFsts("");
      config.setRuleFars("");
      config.setMaxNumSentences(1);
      config.setSilenceScale(0.2f);

      // The model, tokens and data paths resolve against this AssetManager, not the file system.
      tts = new OfflineTts(getContext().getAssets(), config);
      initFails = 0;
      Log.i(TAG, "离线引擎就绪 sampleRate=" + tts.sampleRate());
      return tts;
    } catch (Throwable e) {
      initFailed = true;
      initFails++;
      // String.valueOf turns a null exception message into the text "null", so initError is never
      // null.
      initError = String.valueOf(e.getMessage());
      Log.e(TAG, "init failed", e);
      return null;
    }
  }

  private void playPcm(float[] samples, int sampleRate, long id) {
    AudioTrack t = null;
    try {
      int minBuf = AudioTrack.getMinBufferSize(
          sampleRate,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_FLOAT);
      // getMinBufferSize returns a negative error code when it fails, so this falls back to a
      // fixed 4096 bytes.
      if (minBuf <= 0) minBuf = 4096;

      t = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .setAudioFormat(new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
              .setSampleRate(sampleRate)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build())
          .setBufferSizeInBytes(Math.max(minBuf, 4096) * 4)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build();

      synchronized (trackLock) {
        // Publishing the track lets haltTrack and handleOnDestroy reach it from other threads.
        track = t;
      }
      t.play();

      // 分块写：若被 stop 打断则提前退出
      int offset = 0;
      // Chunks are 2048 samples, so a stop takes effect within about one chunk, roughly 93 ms at
      // 22050 Hz.
      final int chunk = 2048;
      while (offset < samples.length && id == seq.get()) {
        int n = Math.min(chunk, samples.length - offset);
        int wrote = t.write(samples, offset, n, AudioTrack.WRITE_BLOCKING);
        // A negative error code or zero written ends the loop, for example once the track was
        // stopped from outside.
        if (wrote <= 0) break;
        offset += wrote;
      }
      // The last writes are still in the track's buffer. stop lets them play out (a short text that
      // has not filled the buffer starts only then); wait for their length, unless stopped
      // meanwhile, before finally releases the track.
      if (offset == samples.length) {
        // The wait equals the frames not yet played; with offset 44100, head at 22050 and rate
        // 22050 it is 1000 ms.
        long end = SystemClock.uptimeMillis() + (offset - t.getPlaybackHeadPosition()) * 1000L / sampleRate;
        t.stop();
        while (id == seq.get() && SystemClock.uptimeMillis() <= end) Thread.sleep(10);
      }
    } catch (Throwable e) {
      Log.e(TAG, "playPcm failed", e);
    } finally {
      // The track is released on every path; the field is cleared only if it still holds this
      // track, since destroy may already have cleared it.
      if (t != null) {
        try { t.stop(); } catch (Throwable ignored) {}
        try { t.release(); } catch (Throwable ignored) {}
      }
      synchronized (trackLock) {
        if (track == t) track = null;
      }
    }
  }

  /**
   * Discards buffered audio and stops the track without releasing it; the worker's finally
   * releases it.
   */
  private void haltTrack() {
    AudioTrack t;
    synchronized (trackLock) {
      t = track;
    }
    if (t == null) return;
    try { t.pause(); t.flush(); } catch (Throwable ignored) {}
    try { t.stop(); } catch (Throwable ignored) {}
  }

  private boolean hasAsset(String path) {
    try {
      AssetManager am = getContext().getAssets();
      // Opening and closing the stream is the existence test; a missing asset throws IOException.
      am.open(path).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** assets 子目录是否存在（espeak-ng-data 目录） */
  private boolean hasAssetDir(String path) {
    try {
      AssetManager am = getContext().getAssets();
      String[] children = am.list(path);
      // An empty directory counts as missing, the same as one that cannot be listed.
      return children != null && children.length > 0;
    } catch (IOException e) {
      return false;
    }
  }
}
