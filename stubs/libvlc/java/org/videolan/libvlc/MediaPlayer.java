/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all), whose native libraries load
 * on Android alone. play() reads the media's http address on a thread of its own: it reports Vout
 * with one output once whole MPEG-TS packets (188 bytes, sync byte 0x47) arrive, TimeChanged while
 * they keep coming, EndReached when the stream ends and EncounteredError when the address can't be
 * read or doesn't carry TS. Nothing decodes the picture, so there is no video track.
 */
package org.videolan.libvlc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int Vout = 0x112;

        public final int type;
        private final int voutCount;

        Event(int type, int voutCount) {
            this.type = type;
            this.voutCount = voutCount;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    private static final int PACKET = 188;

    private volatile EventListener listener;
    private IMedia media;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private int volume = 100;
    /** The read under way; a new play() or stop() replaces it, which silences the old one. */
    private volatile Thread reader;
    private volatile HttpURLConnection connection;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager,
                            boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setVideoScale(ScaleType type) {
        scale = type;
    }

    public ScaleType getVideoScale() {
        return scale;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        this.media = media;
    }

    public void play() {
        stop();
        String url = media.getUri().toString();
        Thread thread = new Thread(() -> read(url), "libvlc-stand-in");
        reader = thread;
        thread.start();
    }

    public void stop() {
        reader = null;
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    public void release() {
        stop();
        listener = null;
    }

    private void read(String url) {
        Thread self = Thread.currentThread();
        byte[] buffer = new byte[PACKET * 64];
        int held = 0;
        boolean picture = false;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            if (reader != self) {
                http.disconnect();
                return;
            }
            try (InputStream in = http.getInputStream()) {
                int n;
                while ((n = in.read(buffer, held, buffer.length - held)) != -1) {
                    if (reader != self) return;
                    held += n;
                    int whole = held - held % PACKET;
                    for (int at = 0; at < whole; at += PACKET) {
                        if (buffer[at] != 0x47) {
                            report(self, Event.EncounteredError, 0);
                            return;
                        }
                    }
                    if (whole > 0) {
                        report(self, picture ? Event.TimeChanged : Event.Vout, 1);
                        picture = true;
                    }
                    System.arraycopy(buffer, whole, buffer, 0, held - whole);
                    held -= whole;
                }
            }
            report(self, Event.EndReached, 0);
        } catch (IOException e) {
            report(self, Event.EncounteredError, 0);
        }
    }

    private void report(Thread from, int type, int outputs) {
        EventListener target = listener;
        if (reader == from && target != null) target.onEvent(new Event(type, outputs));
    }
}
