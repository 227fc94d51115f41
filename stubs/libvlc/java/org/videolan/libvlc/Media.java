/*
 * Stand-in for libVLC's Media (org.videolan.android:libvlc-all): the address to play. Decoder and
 * caching options tune a native engine that isn't here.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    @Override
    public void release() {
    }
}
