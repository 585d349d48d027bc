package com.om.kaltoum2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme doesn't set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour of a theme attribute (the default colour of a colour state list), or 0 when the
     * theme doesn't set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour the theme gives normal controls, such as toolbar icons.
     */
    static int getControlColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha.
     */
    static int getDisabledColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return ColorUtils.setAlphaComponent(color, Math.round(alpha * (color >>> 24)));
    }
}
