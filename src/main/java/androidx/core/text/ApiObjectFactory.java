/*
 * Static helpers that each build one Android framework object by calling its public constructor
 * and returning it. They keep no state and check no arguments, so results and exceptions are
 * exactly those of the constructors.
 */
package androidx.core.text;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.database.CursorWindow;
import android.graphics.Rect;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.DisplayCutout;

import java.util.List;

public final class ApiObjectFactory {
    public static DisplayCutout createDisplayCutout(Rect rect, List<Rect> rects) {
        return new DisplayCutout(rect, rects);
    }

    public static void placeholder() {
    }

    public static CursorWindow createCursorWindow(String name, long windowSizeBytes) {
        return new CursorWindow(name, windowSizeBytes);
    }

    /**
     * Returns an unbuilt builder; callers set the shortcut's fields and call build() themselves.
     */
    public static ShortcutInfo.Builder createShortcutInfoBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * The paint only seeds the builder; callers adjust options before build().
     */
    public static PrecomputedText.Params.Builder createPrecomputedTextParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }
}
