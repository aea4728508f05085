/*
 * Builds a nine-patch drawable at run time by writing the platform's binary nine-patch chunk by
 * hand, so a plain bitmap gets fixed borders, a stretchable middle and content padding.
 */
package com.karmangames.freecell.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class NinePatchUtils {
    private static final int NO_COLOR = 1;

    /**
     * A nine-patch of the bitmap whose fixed edges are left, right, top and bottom pixels wide; the
     * part between them stretches. The padding gives the content area.
     */
    public static NinePatchDrawable build(Resources resources, Bitmap bitmap, int left, int right, int top, int bottom,
                                          int padLeft, int padRight, int padTop, int padBottom) {
        // The chunk is 84 bytes: a 32-byte header, four div ints and nine colour ints.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 16 + 9 * 4).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1);
        // Two x divs and two y divs split the bitmap into 3 by 3 cells, hence the 9 colours.
        chunk.put((byte) 2);
        chunk.put((byte) 2);
        chunk.put((byte) 9);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(padLeft);
        chunk.putInt(padRight);
        chunk.putInt(padTop);
        chunk.putInt(padBottom);
        chunk.putInt(0);
        // The stretch region runs from left to the width minus right; a 60-px bitmap with 10-px
        // edges stretches from 10 to 50.
        chunk.putInt(left);
        chunk.putInt(bitmap.getWidth() - right);
        chunk.putInt(top);
        chunk.putInt(bitmap.getHeight() - bottom);
        for (int i = 0; i < 9; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(resources, bitmap, chunk.array(), new Rect(padLeft, padTop, padRight, padBottom), null);
    }
}
