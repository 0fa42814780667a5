package com.norlania.topicbook;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/** The host's part of what a device has and Robolectric lacks (robolectric.properties names them). */
public class HostShadows {

    /** Robolectric's ServiceWorkerController.getInstance throws; a device gives a controller. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Robolectric's AudioTrack takes no float samples and counts what it is given as played at once;
     * a device plays both, at the track's sample rate, while the track plays.
     */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long playedMs, since = -1;

        /** The frames that the last released track had been given, and had played. */
        static int writtenAtRelease, playedAtRelease;

        /** Takes what the buffer has room for; a blocking write waits for room while the track plays. */
        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(size * 4);
            for (int done = 0; ; ) {
                done += native_write_native_bytes(bytes, 0, (size - done) * 4, format, false) / 4;
                if (!blocking || done == size || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return done;
                try { Thread.sleep(5); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return done; }
            }
        }

        @Implementation
        protected void native_release() {
            writtenAtRelease = super.getPlaybackHeadPosition();
            playedAtRelease = getPlaybackHeadPosition();
        }

        private long played() { return playedMs + (since < 0 ? 0 : SystemClock.uptimeMillis() - since); }

        @Implementation
        protected void play() { super.play(); if (since < 0) since = SystemClock.uptimeMillis(); }

        @Implementation
        protected void native_pause() { playedMs = played(); since = -1; }

        @Implementation
        protected void flush() { super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.uptimeMillis(); }

        @Implementation
        protected int getPlaybackHeadPosition() {
            return (int) Math.min(super.getPlaybackHeadPosition(), played() * track.getSampleRate() / 1000);
        }

        /** Takes no more than the track's buffer holds of what it has not played yet. */
        @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            int frameBytes = track.getChannelCount() * (track.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
            long queued = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
            int free = (int) Math.max(0, track.getBufferSizeInFrames() - queued) * frameBytes;
            return super.native_write_native_bytes(data, position, Math.min(size, free), format, blocking);
        }
    }
}
