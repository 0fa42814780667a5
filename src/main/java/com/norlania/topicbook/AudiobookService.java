/*
 * Plays a list of lesson audio tracks in a foreground media session, always from local cache
 * files: each track is downloaded first, and ExoPlayer is pointed at the file. Most outside
 * requests are posted to a main-thread Handler. Downloads run one at a time on a single background
 * executor and post their follow-up back to that Handler. A request that arrives before the
 * service exists is parked in the static pending field and replayed at the end of onCreate. State,
 * track and progress changes go to the WebView through AudiobookPlugin.emit, and the cache is
 * trimmed after each completed download.
 */
package com.norlania.topicbook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * AudiobookService · MediaSession 前台服务，托管有声读物 ExoPlayer。
 *
 *   - 每课音频先下载到 cacheDir/abook 本地文件再以 file:// 播放，邻课预取；缓存超过 300MB 时按修改时间淘汰。
 *   - 播放状态、当前课与进度通过 AudiobookPlugin.emit 推送给 WebView。
 *   - 音频输出断开（AUDIO_BECOMING_NOISY）时自动暂停。
 *   - 安全：URL 白名单（仅 HTTPS + 限定主机），单课 60MB 上限，不跟随重定向。
 */
public class AudiobookService extends MediaSessionService {

    private static final String CHANNEL_ID = "abook_playback";
    private static final int NOTIF_ID = 1001;
    /**
     * Bounds used by clampRate; a request outside them is pinned to the nearer bound.
     */
    private static final float MIN_RATE = 0.25f, MAX_RATE = 4.0f;

    /** Service 创建前暂存的播放请求，onCreate 内消费。 */
    static volatile Pending pending;

    /** 当前单例。 */
    private static AudiobookService instance;
    /**
     * Null before onCreate has run and again after onDestroy, so callers must check it.
     */
    public static AudiobookService getInstance() { return instance; }

    /** 下载白名单主机（仅 HTTPS）。 */
    private static final List<String> ALLOWED_HOSTS = Arrays.asList(
        "audio-primary.example",
        "audio-mirror.example"
    );
    /**
     * 60 MiB, which is 62,914,560 bytes, counted while the response streams in.
     */
    private static final long MAX_TRACK_BYTES = 60L * 1024L * 1024L;
    /**
     * 300 MiB; once exceeded, evictIfNeeded deletes down to 4/5 of this, 240 MiB.
     */
    private static final long MAX_CACHE_BYTES = 300L * 1024L * 1024L;

    /**
     * url is tried first and urlFallback only if that download throws; durMs supplies the reported
     * duration while the player has none.
     */
    static class Track {
        final String id, title, subtitle, url, urlFallback; final long durMs;
        Track(String id, String title, String subtitle, String url, String urlFallback, long durMs){
            this.id=id; this.title=title;this.subtitle=subtitle;this.url=url;this.urlFallback=urlFallback;this.durMs=durMs;
        }
        /** 课音频缓存文件：cacheDir/abook/ab_&lt;sha256(url) 前 16 字节 hex&gt;.ogg，失败时退用 hashCode。 */
        File cache(Context ctx){
            String u = url == null ? "" : url;
            String h;
            try { MessageDigest m=MessageDigest.getInstance("SHA-256"); byte[] b=m.digest(u.getBytes("UTF-8"));
                  // Uses 16 of the 32 SHA-256 bytes, giving a 32-character hex name.
                  StringBuilder sb=new StringBuilder(); for(int i=0;i<16;i++) sb.append(String.format("%02x",b[i]));
                  h=sb.toString(); } catch(Exception e){ h=Integer.toHexString(u.hashCode()); }
            // A given url always maps to the same path, so the URI built by buildItem and the file
            // written by downloadIfMissing agree even before the file exists.
            return new File(ctx.getCacheDir(), "abook/ab_" + h + ".ogg");
        }
    }
    /**
     * Holds the arguments of one setPlaylist call, in the same order.
     */
    static class Pending { List<Track> tracks; int startIndex; float rate; long startMs; boolean auto;
        Pending(List<Track> t,int s,float r,long m,boolean a){tracks=t;startIndex=s;rate=r;startMs=m;auto=a;}
    }

    private ExoPlayer player;
    private MediaSession session;
    private BroadcastReceiver audioNoisyReceiver;
    /** 是否因 duck() 被自动暂停，unduck/syncState 据此恢复。 */
    private boolean ducked = false;
    /** 用户主动暂停标记：true 时 unduck/syncState 不自动恢复播放；play/resume 清零。 */
    private boolean userPaused = false;
    /** 后台下载专用线程，不阻塞主线程。 */
    private final java.util.concurrent.ExecutorService dl =
        java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Every runOnPlayer task runs here in posting order, which is what keeps field updates ahead
     * of later player calls.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * tracks and items are replaced as whole lists, never edited in place, so a snapshot taken by
     * a caller stays consistent.
     */
    private volatile List<Track> tracks = new ArrayList<>();
    private volatile List<MediaItem> items = new ArrayList<>();
    /**
     * Sent as index in every state event; -1 after stop().
     */
    private volatile int current = -1;
    private volatile float rate = 1.0f;
    private volatile boolean auto = true;

    /**
     * The channel must exist before the placeholder notification, and startForeground runs before
     * the player is built.
     */
    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        startForegroundPlaceholder();
        player = new ExoPlayer.Builder(this).build();
        session = new MediaSession.Builder(this, player).build();
        player.addListener(new Player.Listener() {
            // Only the end of the last item finishes the playlist; onTrackEnded emits ended and
            // stops the service.
            @Override public void onPlaybackStateChanged(int s){ if (s == Player.STATE_ENDED && !player.hasNextMediaItem()) onTrackEnded(); }
            // When playback stops, buffering and end are reported without progress; an ordinary
            // pause also pushes one progress event with paused=true.
            @Override public void onIsPlayingChanged(boolean p){ if (p) emitState("playing"); else {
                int st = player.getPlaybackState();
                if (st == Player.STATE_BUFFERING) emitState("buffering");
                else if (st == Player.STATE_ENDED) emitState("paused");
                else { emitState("paused"); emitProgressNow(); }
            } }
            @Override public void onPlayerError(PlaybackException e){ emitState("error"); }
            @Override public void onMediaItemTransition(MediaItem m, int reason){
                // A transition caused by a track finishing by itself is undone when auto is off,
                // so the finished track stays current for resuming.
                if (!auto && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO){
                    // auto:false → 播完停这课，不自动接下一课：回退并暂停，保留当前课供续听。
                    player.seekToPreviousMediaItem(); player.pause(); emitState("paused"); return;
                }
                onActiveItemChanged();
            }
        });
        instance = this;
        // 音频输出断开（如拔耳机）时自动暂停。
        audioNoisyReceiver = new BroadcastReceiver(){ @Override public void onReceive(Context c, Intent i){
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) autoPauseOnOutputLost();
        }};
        IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // On Android 13 and later a runtime receiver must declare whether it is exported; this one
        // is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(audioNoisyReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(audioNoisyReceiver, f);
        startProgress();
        // 消费 Service 创建前暂存的播放请求。
        if (pending != null){ Pending p=pending; pending=null; setPlaylist(p.tracks,p.startIndex,p.rate,p.startMs,p.auto); }
    }

    private void createChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Low importance keeps the playback notification silent.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "有声读物播放", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }
    /** 以占位通知进入前台。 */
    private void startForegroundPlaceholder(){
        Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this))
            .setContentTitle("新概念伴学 · 有声读物")
            .setContentText("准备中…")
            .setSmallIcon(getApplicationInfo().icon)
            .setOngoing(true)
            .build();
        // From Android 10 the foreground service type is passed explicitly as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, n);
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) { return session; }
    @Override public void onDestroy() {
        if (audioNoisyReceiver != null){
            try { unregisterReceiver(audioNoisyReceiver); } catch(Exception ignore){}
            audioNoisyReceiver = null;
        }
        // Queued downloads may still finish, but no new tasks are accepted.
        dl.shutdown();
        // The progress task stops here; the player runnables that finished downloads post later
        // see a null player and do nothing.
        ui.removeCallbacksAndMessages(null);
        if (player != null){ player.release(); player = null; }
        if (session != null) session.release();
        instance = null;
        super.onDestroy();
    }

    /**
     * Posts even when already on the main thread, so the task runs after whatever is currently
     * running there.
     */
    private void runOnPlayer(Runnable r){ ui.post(r); }

    /** 设定播放列表：先下载起始课到缓存，再从 startMs 起播。 */
    public void setPlaylist(List<Track> ts, int startIndex, float speed, long startMs, boolean autoAdvance){
        // An empty or null list ends playback and the service instead of building a player queue.
        if (ts == null || ts.isEmpty()){ emitState("stopped"); stopSelf(); return; }
        ducked = false;
        List<Track> playlist=new ArrayList<>(ts);
        // An out-of-range start falls back to the first track: startIndex 5 with 3 tracks starts
        // at 0.
        int safeStart=startIndex>=0&&startIndex<playlist.size()?startIndex:0;
        long safeStartMs=Math.max(0,startMs);
        float safeRate=clampRate(speed);
        // Every item points at its track's cache file, not at the remote url.
        List<MediaItem> mediaItems=new ArrayList<>(); for(Track d : playlist) mediaItems.add(buildItem(d));
        // Posted before the download starts, so these fields are in place before the posted player
        // setup below runs.
        runOnPlayer(() -> { tracks=playlist; items=mediaItems; current=safeStart; rate=safeRate; auto=autoAdvance; });
        // Only the starting track is fetched before play begins; the player is handed all items at
        // once afterwards.
        dl.execute(() -> { downloadIfMissing(playlist.get(safeStart)); runOnPlayer(() -> {
            if (player == null) return;
            player.setMediaItems(mediaItems, safeStart, safeStartMs);
            player.setPlaybackSpeed(safeRate);
            player.prepare(); player.play();
            emitTrackChanged(playlist.get(safeStart), safeStart);
            // The next two tracks are queued behind any pending download on the single download
            // thread.
            prefetch(playlist, safeStart+1); prefetch(playlist, safeStart+2);
        }); });
    }

    /** 跳到指定课：目标未缓存时先后台下载，再从开头播放。 */
    public void jumpTo(int index){
        // Snapshot so the index check and the later download use the same list.
        final List<Track> ts=tracks;
        if (index < 0 || index >= ts.size() || player==null || items.isEmpty()) return;
        ducked = false;
        // 下载在后台线程跑，绝不阻塞主线程。
        dl.execute(() -> { downloadIfMissing(ts.get(index)); runOnPlayer(() -> {
            if (player == null) return;
            // Jumps always start the target track at position 0.
            player.seekTo(index, 0); player.play();
            prefetch(ts, index+1); prefetch(ts, index+2);
        }); });
    }
    public void play(){ runOnPlayer(() -> { if (player != null){ ducked = false; userPaused = false; player.play(); } }); }
    /**
     * userPaused stops unduck and syncState from restarting playback until play or resume clears
     * it.
     */
    public void pause(){
        runOnPlayer(() -> {
            if (player != null){ userPaused = true; player.pause(); }
        });
    }
    /** 恢复播放，并清除 ducked / userPaused 标记。 */
    public void resume(){ runOnPlayer(() -> { if (player != null){ ducked = false; userPaused = false; player.play(); } }); }
    /**
     * Clearing the items sets current to -1 and ends the service; the resulting empty transition
     * is ignored by onActiveItemChanged.
     */
    public void stop(){ runOnPlayer(() -> { if (player != null){ player.stop(); player.clearMediaItems(); } current = -1; emitState("stopped"); stopSelf(); }); }
    // duck：自动暂停并记 ducked=true。
    public void duck(){ runOnPlayer(() -> { if (!ducked){ ducked = true; if (player != null) player.pause(); } }); }
    // unduck：清除 ducked；用户未主动暂停时恢复播放。
    public void unduck(){
        // If pause() was called while ducked, this only clears the flag and playback stays paused.
        runOnPlayer(() -> { if (ducked){ ducked = false; if (player != null && !userPaused) player.play(); } });
    }
    /** 清除 ducked 并按需恢复播放，再把当前状态推送给 JS。 */
    public void syncState(){
        runOnPlayer(() -> {
            // Same recovery as unduck, followed by a full state report.
            if (ducked){ ducked = false; if (player != null && !userPaused) player.play(); }
            emitCurrentState();
        });
    }
    /**
     * Negative positions are clamped to 0.
     */
    public void seek(long ms){ final long safeMs=Math.max(0,ms); runOnPlayer(() -> { if (player != null){ player.seekTo(safeMs); } }); }
    /**
     * rate is stored at once so progress events have a fallback speed.
     */
    public void setRate(float r){ final float safeRate=clampRate(r); rate=safeRate; runOnPlayer(() -> { if (player != null) player.setPlaybackSpeed(safeRate); }); }
    /**
     * Read by the transition listener the next time a track finishes by itself.
     */
    public void setAuto(boolean a){ auto = a; }
    /**
     * On the last track there is nothing to skip to, so it reports ended and stops.
     */
    public void next(){ runOnPlayer(() -> { if (player != null && player.hasNextMediaItem()) player.seekToNextMediaItem(); else { emitState("ended"); stop(); } }); }
    /**
     * On the first track, previous restarts it from 0.
     */
    public void prev(){ runOnPlayer(() -> { if (player == null) return; if (player.hasPreviousMediaItem()) player.seekToPreviousMediaItem(); else player.seekTo(0); }); }

    private void onTrackEnded(){ emitState("ended"); stop(); }

    /** 发一次 trackChanged + state + progress 给 JS，便于 WebView 刷 UI。 */
    public void emitCurrentState(){
        runOnPlayer(() -> {
            if (player==null) return;
            int idx = player.getCurrentMediaItemIndex();
            if (idx < 0 || idx >= tracks.size()) return;
            Track d = tracks.get(idx);
            boolean playing = player.isPlaying();
            emitTrackChanged(d, idx);
            // emitTrackChanged always sends state playing, so a paused player needs this
            // correction right after it.
            if(!playing) emitState("paused");
            // Positions are whole seconds: a reported duration of 185400 ms gives 185; an unknown
            // duration uses the track's durMs instead.
            long curS = player.getCurrentPosition()/1000, durS = player.getDuration()>0 ? player.getDuration()/1000 : d.durMs/1000;
            emitProgress(idx, curS, durS, !playing, player.getPlaybackParameters()!=null ? player.getPlaybackParameters().speed : rate);
        });
    }

    private void onActiveItemChanged(){
        // stop() clears the items, and the player reports that as a transition to an empty list.
        if(player==null || player.getMediaItemCount()==0) return;
        // current is updated only for an index valid in the snapshot.
        final List<Track> ts=tracks; int idx = player.getCurrentMediaItemIndex();
        if (idx < 0 || idx >= ts.size()) return;
        current = idx; Track d = ts.get(idx);
        File cacheFile = d.cache(this);
        // A missing or zero-length cache file means the item cannot play yet.
        boolean ready = cacheFile.exists() && cacheFile.length() != 0;
        if (ready){
            emitTrackChanged(d, idx);
            prefetch(ts, idx+1); prefetch(ts, idx+2);
        } else {
            // 当前课未缓存：暂停并后台下载，完成后从本课开头播放。
            emitState("buffering"); player.pause();
            dl.execute(() -> { downloadIfMissing(ts.get(idx)); runOnPlayer(() -> {
                if (player == null) return;
                // Restarts from 0 because the earlier attempt had nothing to play.
                player.seekTo(idx, 0); player.play();
            }); });
        }
    }

    private MediaItem buildItem(Track d){
        // Null title or subtitle becomes an empty string in the metadata.
        MediaMetadata md = new MediaMetadata.Builder().setTitle(d.title==null?"":d.title).setArtist(d.subtitle==null?"":d.subtitle).build();
        return new MediaItem.Builder().setUri(Uri.fromFile(d.cache(this))).setMediaMetadata(md).build();
    }

    /**
     * Out-of-range indices are ignored, so asking for idx+2 past the end is harmless.
     */
    private void prefetch(final List<Track> ts, int idx){
        if (idx < 0 || idx >= ts.size()) return;
        final Track track=ts.get(idx);
        dl.execute(() -> downloadIfMissing(track));
    }
    private void downloadIfMissing(Track d){
        File f = d.cache(this);
        // Any existing non-empty file is reused without contacting the server.
        if (f.exists() && f.length() > 0) return;
        download(d,f);
    }

    /**
     * Errors from both urls are swallowed; callers learn the outcome only from whether the cache
     * file exists afterwards.
     */
    private void download(Track d, final File f){
        try{
            File parent = f.getParentFile(); if (parent != null) parent.mkdirs();
            try { downloadUrl(d.url, f); }
            catch(Exception ex){ downloadUrl(d.urlFallback, f); }
        }catch(Exception ignore){}
    }

    /** URL 白名单：仅 HTTPS 且主机在 ALLOWED_HOSTS 内。 */
    private static boolean urlAllowed(String u){
        // Accepts only HTTPS with a host exactly equal, ignoring case, to a listed one; subdomains
        // and malformed urls are rejected.
        if (u == null || u.isEmpty()) return false;
        try {
            java.net.URL url = new java.net.URL(u);
            if (!"https".equalsIgnoreCase(url.getProtocol())) return false;
            String host = url.getHost();
            if (host == null) return false;
            for (String a : ALLOWED_HOSTS) {
                if (a.equalsIgnoreCase(host)) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * 核心下载：流写入 .tmp、全部收齐后 rename 成目标文件，不留半截文件。
     * 不跟随重定向。
     */
    private void downloadUrl(String urlStr, File dest) throws Exception {
        // Throwing here sends download() on to the fallback url.
        if (!urlAllowed(urlStr)) throw new Exception("URL 不在白名单");
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
        // Connect timeout 10 s, read timeout 60 s; with redirects off, a 3xx reply fails the check
        // below.
        conn.setConnectTimeout(10000); conn.setReadTimeout(60000); conn.setInstanceFollowRedirects(false);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
            // Both streams close however the copy ends, before the catch below deletes tmp.
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384]; long total = 0; int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = is.read(buf)) > 0) {
                    total += n;
                    // Checked before writing, so the temporary file never holds more than the
                    // limit.
                    if (total > MAX_TRACK_BYTES) throw new Exception("超过单课大小上限");
                    fos.write(buf, 0, n);
                }
            }
            if (tmp.length() == 0) throw new Exception("空响应");
            // Removing the old target first leaves the rename with no existing file to replace.
            if (dest.exists()) dest.delete();
            if (!tmp.renameTo(dest)) throw new Exception("写入缓存失败");
        } catch (Exception e) {
            // Rebuilds the temporary path, since the one above is out of scope here, then rethrows
            // for the fallback.
            File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
            if (tmp.exists()) tmp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // Trimming happens only after a download that completed.
        evictIfNeeded();
    }

    private void evictIfNeeded(){
        File dir = new File(getCacheDir(), "abook");
        File[] fs = dir.listFiles(); if (fs == null) return;
        long total = 0; for (File f : fs) if (f.isFile()) total += f.length();
        if (total <= MAX_CACHE_BYTES) return;
        // Oldest first by modification time, so the file just written is among the last to go.
        Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
        // With 310 MiB cached, old files are deleted until the total is at most 240 MiB; a failed
        // delete does not lower the count.
        for (File f : fs) { if (total <= MAX_CACHE_BYTES * 4 / 5) break; if (f.isFile()){ long l=f.length(); if(f.delete()) total-=l; } }
    }

    /**
     * NaN or non-positive becomes 1.0; 10 becomes 4.0 and 0.1 becomes 0.25.
     */
    private static float clampRate(float r){ return Float.isNaN(r) || r<=0 ? 1.0f : Math.max(MIN_RATE, Math.min(MAX_RATE,r)); }

    /** 播放中每 500ms 推一次进度。 */
    private void startProgress(){
        ui.postDelayed(new Runnable(){ @Override public void run(){
            if (player != null && player.isPlaying()){
                int idx = player.getCurrentMediaItemIndex();
                if (idx >= 0 && idx < tracks.size()){
                    long curS = player.getCurrentPosition()/1000;
                    // Falls back to the track's durMs while the player has no duration yet.
                    long dur = player.getDuration() > 0 ? player.getDuration() : tracks.get(idx).durMs;
                    long durS = dur/1000;
                    emitProgress(idx, curS, durS, false, player.getPlaybackParameters() != null ? player.getPlaybackParameters().speed : rate);
                }
            }
            // Reschedules itself every 500 ms, whether or not anything is playing, until onDestroy
            // removes it.
            ui.postDelayed(this, 500);
        }}, 500);
    }
    private void emitProgress(int mediaIndex, long curS, long durS, boolean paused, float rateVal){
        AudiobookPlugin.emit("progress", progObj(mediaIndex, curS, durS, paused, rateVal));
    }
    /**
     * Same figures as the periodic progress, but marked paused, for the moment playback stops.
     */
    private void emitProgressNow(){
        if (player != null){
            int idx = player.getCurrentMediaItemIndex();
            if (idx >= 0 && idx < tracks.size()){
                long curS = player.getCurrentPosition()/1000;
                long dur = player.getDuration();
                long durS = dur > 0 ? dur/1000 : tracks.get(idx).durMs/1000;
                emitProgress(idx, curS, durS, true, player.getPlaybackParameters() != null ? player.getPlaybackParameters().speed : rate);
            }
        }
    }
    /**
     * dur is whole seconds from durMs; the event is always followed by state playing.
     */
    private void emitTrackChanged(Track d, int idx){
        JSObject o = new JSObject(); o.put("index", idx);
        o.put("title", d.title==null?"":d.title);
        o.put("subtitle", d.subtitle==null?"":d.subtitle);
        o.put("dur", (double) (d.durMs/1000));
        AudiobookPlugin.emit("trackChanged", o);
        emitState("playing");
    }
    private void emitState(String state){ emitState(state, null); }
    private void emitState(String state, String reason){
        // index comes from current, not the player, so it can lag a transition by one event.
        JSObject o = new JSObject(); o.put("state", state); o.put("index", current);
        if (reason != null) o.put("reason", reason);
        AudiobookPlugin.emit("state", o);
    }
    /** 音频输出断开时：若正在播放则暂停，并以 reason=audio_output_lost 通知 JS。 */
    private void autoPauseOnOutputLost(){
        // Acts only while playing, and leaves ducked and userPaused unchanged.
        runOnPlayer(() -> {
            if (player == null || !player.isPlaying()) return;
            player.pause();
            emitState("paused", "audio_output_lost");
        });
    }
    /**
     * Numbers are put as doubles, speed as given.
     */
    private JSObject progObj(int idx, long curS, long durS, boolean paused, float rateVal){
        JSObject o = new JSObject();
        o.put("index", idx); o.put("cur", (double) curS); o.put("dur", (double) durS);
        o.put("paused", paused); o.put("rate", rateVal);
        return o;
    }
}
