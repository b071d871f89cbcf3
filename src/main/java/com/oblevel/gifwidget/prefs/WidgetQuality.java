/*
 * Defines four display quality levels, each with a rank and a short id stored in preferences.
 * lookup turns a stored id back into a level. toDecodeSettings turns a level into a pixel-area
 * budget scaled to the screen density.
 */
package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.util.TypedValue;

import com.oblevel.gifwidget.gif.DecodeSettings;

import java.util.Comparator;

/**
 * Quality for the widget
 */
public enum WidgetQuality implements Comparator<WidgetQuality> {
    /** low quality for smaller widgets */
    LOW(1, "lo"),
    /** medium quality for medium widgets */
    MEDIUM(2, "me"),
    /** high quality for large widgets */
    HIGH(3, "hi"),
    /** no resizing */
    SOURCE(4, "src");

    /** used for comparison */
    public final int order;

    /** id for preferences */
    public final String id;

    WidgetQuality(int order, String id) {
        this.order = order;
        this.id = id;
    }

    /**
     * This is a linear search over the constants, and null or an unmatched id such as "xx" throws
     * IllegalArgumentException instead of returning null.
     */
    public static WidgetQuality lookup(String id) {
        for (WidgetQuality q : WidgetQuality.values()) {
            if (q.id.equals(id)) {
                return q;
            }
        }
        throw new IllegalArgumentException(
                String.format("%s is not a valid WidgetQuality", id));
    }

    @Override
    public int compare(WidgetQuality lhs, WidgetQuality rhs) {
        // Ranks run from 1 to 4, so the subtraction cannot overflow; LOW against SOURCE gives 1 -
        // 4 = -3.
        return lhs.order - rhs.order;
    }

    public DecodeSettings toDecodeSettings(Context context) {
        final int multiplier;
        switch (this) {
            case SOURCE:
                return new DecodeSettings(Integer.MAX_VALUE);
            case HIGH:
                multiplier = 4;
                break;
            case MEDIUM:
                multiplier = 2;
                break;
            case LOW:
                multiplier = 1;
                break;
            default:
                multiplier = 1;
        }
        // some margin for padding etc.
        int desiredSizeDp = 70 * multiplier - 30;

        // The multipliers give 40 dp for LOW, 110 dp for MEDIUM and 250 dp for HIGH, which are
        // converted here to pixels for the current display.
        float desiredSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                desiredSizeDp, context.getResources().getDisplayMetrics());

        // The side length is squared into an area: HIGH at density 2.0 is 500 px, so 250000 is
        // passed on.
        return new DecodeSettings((int) (desiredSizePx * desiredSizePx));
    }
}
