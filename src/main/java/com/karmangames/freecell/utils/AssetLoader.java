/*
 * Loads bytes from the app's assets: read opens the named asset and copies it out with readAll,
 * loadImage wraps those bytes with REFERENCE_SIZE, and loadScaled returns them as they are.
 */
package com.karmangames.freecell.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.board.EncodedImage;

/** Reads the images in assets/, drawn for a screen of REFERENCE_SIZE pixels on its shorter side. */
public class AssetLoader {
    public static final int REFERENCE_SIZE = 480;
    private final Context context;

    public AssetLoader(Context context) {
        this.context = context;
    }

    public EncodedImage loadImage(String name) {
        return new EncodedImage(read(name), REFERENCE_SIZE);
    }

    /** The card sheet; the cache scales it to the asked card width. */
    public byte[] loadScaled(String name, int cardWidth) {
        return read(name);
    }

    private byte[] read(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (Exception e) {
            // A missing or unreadable asset gives null instead of an exception.
            return null;
        }
    }

    /** Every byte left in the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading stops once read returns no bytes; a 10000-byte stream comes in chunks of 4096,
        // 4096 and 1808.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
