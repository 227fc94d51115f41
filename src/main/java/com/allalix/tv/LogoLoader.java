/*
 * Shows channel logos in ImageViews from a memory cache bounded by bitmap size, otherwise fetching
 * them with Net.image on a two-thread pool. Each view is tagged with the path it was last asked to
 * show, and a fetched bitmap is applied only if the tag still matches, so a reused view never
 * shows an older logo. Paths whose fetch returned null are remembered and skipped for the rest of
 * the process.
 */
package com.allalix.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads channel logos through Net.image. Caches decoded bitmaps (memory LRU)
 * and never retries a failure in-process.
 */
final class LogoLoader {

    /**
     * One loader per process, holding the application context so it never keeps an activity alive.
     */
    private static LogoLoader instance;

    private final Context context;
    private final LruCache<String, Bitmap> cache;
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> failed = new HashSet<>();

    private LogoLoader(Context context) {
        this.context = context;
        // Cache size in KB: one sixteenth of the heap limit, capped at 8 MB; a 256 MB heap gives
        // 16384 KB, which the cap cuts to 8192.
        int kb = (int) Math.min(8 * 1024, Runtime.getRuntime().maxMemory() / 1024 / 16);
        this.cache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in KB to match the cache size, with a minimum of 1 so tiny
                // bitmaps still count.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    static synchronized LogoLoader get(Context context) {
        if (instance == null) instance = new LogoLoader(context.getApplicationContext());
        return instance;
    }

    /** Low-memory hook: drop decoded bitmaps. */
    void trim() {
        cache.evictAll();
    }

    /**
     * Show the logo in the view. The view hides itself until a bitmap
     * arrives, so empty space is never drawn.
     */
    void load(final ImageView view, final String logoPath, int targetSize) {
        // Tagged first, even for empty paths, so any fetch still running for an older path no
        // longer matches this view.
        view.setTag(logoPath);
        if (logoPath == null || logoPath.isEmpty()) {
            view.setImageDrawable(null);
            view.setVisibility(View.INVISIBLE);
            return;
        }
        Bitmap cached = cache.get(logoPath);
        if (cached != null) {
            view.setImageBitmap(cached);
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setImageDrawable(null);
        view.setVisibility(View.INVISIBLE);
        synchronized (failed) {
            if (failed.contains(logoPath)) return;
        }
        workers.execute(() -> {
            // Runs on a worker; a null result marks the path failed and leaves the view hidden.
            final Bitmap bmp = Net.image(context, logoPath, targetSize);
            if (bmp == null) {
                synchronized (failed) {
                    failed.add(logoPath);
                }
                return;
            }
            // Cached even if the view has moved on, so the next request for this path is served at
            // once.
            cache.put(logoPath, bmp);
            main.post(() -> {
                if (logoPath.equals(view.getTag())) {
                    view.setImageBitmap(bmp);
                    view.setVisibility(View.VISIBLE);
                }
            });
        });
    }
}
