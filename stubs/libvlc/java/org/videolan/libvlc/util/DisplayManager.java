/*
 * Stand-in for libVLC's DisplayManager (org.videolan.android:libvlc-all), which picks an external
 * display; PlayerActivity passes none.
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
