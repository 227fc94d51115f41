/*
 * Stand-in for libVLC's VLCVideoLayout (org.videolan.android:libvlc-all): the view that the video
 * surfaces are attached to. Nothing decodes the picture here, so it stays an empty frame.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
