/*
 * Stand-in for libVLC's ILibVLC (org.videolan.android:libvlc-all), whose native libraries load on
 * Android alone: the handle that Media and MediaPlayer are made from.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
