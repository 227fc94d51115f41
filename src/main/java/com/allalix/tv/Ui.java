/*
 * Holds the shared colour palette and static helpers that build text views, rounded backgrounds
 * and TV buttons in code, sizing everything in dp and sp.
 */
package com.allalix.tv;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

/** Small native building blocks shared by the app's screens. */
final class Ui {

    // One palette, one accent, everywhere.
    static final int BG = 0xFF090D16;
    /**
     * All colours are ARGB with full alpha.
     */
    static final int SURFACE = 0xFF111824;
    static final int RAISED = 0xFF1A2537;
    static final int ACCENT = 0xFF71DFED;
    static final int TEXT = 0xFFF5F7FB;
    static final int MUTED = 0xFF98A4B8;
    static final int DANGER = 0xFFFF7288;

    private Ui() {}

    /**
     * Converts dp to pixels with the display density and rounds to whole pixels, so 1.5 px becomes
     * 2.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    static TextView text(Context c, String s, float sp, int color) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * Radius and stroke are in dp; a stroke width of 0 or less means no border.
     */
    static GradientDrawable box(Context c, int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        if (strokeDp > 0) g.setStroke(dp(c, strokeDp), strokeColor);
        return g;
    }

    /** Visible accent ring when focused, a fainter one when selected. */
    static StateListDrawable focusable(Context c, int resting) {
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the focused ring wins over the
        // selected one.
        s.addState(new int[]{android.R.attr.state_focused},
                box(c, RAISED, 10, ACCENT, 3));
        s.addState(new int[]{android.R.attr.state_selected},
                box(c, RAISED, 10, 0x8871DFED, 2));
        // The empty state set matches every state, so it must come last as the resting fallback.
        s.addState(new int[0], box(c, resting, 10, 0, 0));
        return s;
    }

    static Button button(Context c, String label) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTextColor(TEXT);
        b.setGravity(Gravity.CENTER);
        // Each button gets its own new drawable.
        b.setBackground(focusable(c, SURFACE));
        b.setFocusable(true);
        b.setPadding(dp(c, 24), dp(c, 12), dp(c, 24), dp(c, 12));
        return b;
    }
}
