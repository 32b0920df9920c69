package com.obvitix.transitiadriver;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives a screen's text views the app's typeface.
 */
public class AndroidUtils {

    /**
     * The variants: 0 bold, 1 bold button, 2 italic, 3 monospace input, 4 light, 5 bold condensed;
     * any other is the default.
     */
    private static final Typeface[] FONTS = {
            Typeface.create("sans-serif", Typeface.BOLD),
            Typeface.create("sans-serif-medium", Typeface.BOLD),
            Typeface.create("sans-serif", Typeface.ITALIC),
            Typeface.MONOSPACE,
            Typeface.create("sans-serif-light", Typeface.NORMAL),
            Typeface.create("sans-serif-condensed", Typeface.BOLD)
    };

    public static void setProperFont(Context context, View view) {
        setProperFont(context, view, -1);
    }

    /**
     * Sets the variant on a TextView, or on every TextView inside a ViewGroup.
     */
    public static void setProperFont(Context context, View view, int variant) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setProperFont(context, group.getChildAt(i), variant);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(variant >= 0 && variant < FONTS.length ? FONTS[variant] : Typeface.DEFAULT);
        }
    }
}
