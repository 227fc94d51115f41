/*
 * Stand-in for libVLC's IMedia (org.videolan.android:libvlc-all): a media's address and the video
 * track description that PlayerActivity reads.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    void release();

    /** A video track's size and sample aspect ratio. */
    class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
    }
}
