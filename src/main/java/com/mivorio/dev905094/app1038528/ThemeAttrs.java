package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource an attribute points at; 0 when it points at none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    static Context themedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
