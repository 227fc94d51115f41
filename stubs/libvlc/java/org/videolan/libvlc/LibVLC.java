/*
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native libraries load on
 * Android alone. The options tune a native engine that isn't here; MediaPlayer does the reading.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    @Override
    public void release() {
    }
}
