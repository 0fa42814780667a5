package com.norlania.topicbook;

import android.media.AudioTrack;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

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

    /** Robolectric's AudioTrack takes no float samples; a device plays them, blocking for their length. */
    @Implements(AudioTrack.class)
    public static class FloatAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;

        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            if (blocking) {
                try { Thread.sleep(size * 1000L / track.getSampleRate()); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            return size;
        }
    }
}
