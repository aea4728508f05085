/*
 * Gives callers one shared typeface, the platform's default bold face.
 */
package com.karmangames.freecell.utils;

import android.graphics.Typeface;

/** The typeface every text on the game surface is drawn with. */
public class FontHolder {
    public final Typeface typeface = Typeface.DEFAULT_BOLD;
}
