/*
 * Static helpers that resolve theme attributes to colours and resource ids, and that build a copy
 * of a context's theme with a style laid over it.
 */
package com.talveno.urlwabil;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and resources from themes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a colour resource is followed, so data holds the
        // colour value itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** Returns 0 when the attribute is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme resolveTheme(Context context, int themeId) {
        // newTheme starts empty, so the context's theme is copied in first. applyStyle with force
        // true then lets themeId's values replace the copied ones.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getAccentColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorAccent, 0);
    }

    static int getNormalColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorPrimary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The one-entry TypedArray is read at index 0, which returns fallback when the attribute
        // is unset. It is recycled in finally even when getColor throws.
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
