/*
 * Loads bitmaps by string key, either from bundled assets or from files in the app's private
 * storage, scales them, and caches them in a map that getBitmap creates on first use. Subclasses
 * choose which keys are card sheets through isCachedKey and supply cardsPerSuit; those keys go to
 * loadCardBitmap. The two saved backgrounds are read with readFile and stretched to cover the
 * screen. Every other name is loaded as a PNG asset and scaled by CanvasFragment.computeGridStep.
 * Callers set the public lastUsed counter, and each hit or insert stamps the entry with it.
 * Eviction and clearCache(false) drop the entries with the lowest stamps.
 */
package app.freecell.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

import com.karmangames.freecell.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.board.CanvasFragment;
import app.board.EncodedImage;

public abstract class BitmapCache {
    /**
     * Maps each key to its CacheEntry. It stays null until the first getBitmap call, so
     * removeCache and clearCache do nothing before then.
     */
    private Map cache;
    /**
     * This class never advances the counter; the owner raises it, and each entry's age is measured
     * against it.
     */
    public int lastUsed;
    /**
     * Shared paint with anti-aliasing and bitmap filtering. If reading the activity's typeface
     * throws, the paint keeps its default typeface.
     */
    public Paint paint;
    private final MainActivity activity;

    static class CacheEntry {
        Bitmap bitmap;
        int lastUsed;
    }

    public BitmapCache(MainActivity activity) {
        this.activity = activity;
        try {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            this.paint.setTypeface(activity.fonts.typeface);
        } catch (Exception unused) {
        }
    }

    // Adds 120 to each RGB channel, capped at 255; the alpha channel is dropped.
    public static int lighten(int color) {
        int result = 0;
        for (int channel = 0; channel < 3; channel++) {
            int shift = (2 - channel) * 8;
            // Example: 0x102030 gives channels 0x88, 0x98 and 0xA8, so the result is 0x8898A8; a
            // channel at 200 clips to 255.
            result += Math.min(((color >> shift) & 255) + 120, 255) << shift;
        }
        return result;
    }

    public static Drawable gradientFor(int color) {
        // OR-ing with -16777216 fills the top (alpha) byte, so both stops are opaque. The given
        // colour sits at the bottom and its lightened form at the top.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color | -16777216, -16777216 | lighten(color)});
    }

    // Evicts the least recently used entries while more than 50 are cached.
    private synchronized void putCache(String key, Bitmap bitmap) {
        // Each pass scans every entry for the lowest stamp and removes it; on a tie, the first one
        // found in map order goes. The new entry is added after this loop, so the map can hold 51
        // entries.
        while (this.cache.size() > 0 && this.cache.size() > 50) {
            int oldest = 0;
            String oldestKey = null;
            for (Object next : this.cache.keySet()) {
                if (oldestKey == null || ((CacheEntry) this.cache.get(next)).lastUsed < oldest) {
                    oldest = ((CacheEntry) this.cache.get(next)).lastUsed;
                    oldestKey = (String) next;
                }
            }
            this.cache.remove(oldestKey);
        }
        CacheEntry cacheEntry = new CacheEntry();
        // Stamping with the current counter makes a fresh entry count as just used.
        cacheEntry.lastUsed = this.lastUsed;
        cacheEntry.bitmap = bitmap;
        this.cache.put(key, cacheEntry);
    }

    public synchronized Bitmap getBitmap(String key) {
        CacheEntry cacheEntry;
        if (this.cache == null) {
            this.cache = new HashMap(50);
        }
        // A hit refreshes the stamp. A miss loads the bitmap and caches it only if it is non-null,
        // so a key that fails to load is tried again on every call.
        cacheEntry = (CacheEntry) this.cache.get(key);
        if (cacheEntry != null) {
            cacheEntry.lastUsed = this.lastUsed;
            return cacheEntry.bitmap;
        } else {
            try {
                Bitmap loadBitmap = loadBitmap(key);
                if (loadBitmap != null) {
                    putCache(key, loadBitmap);
                }
                return loadBitmap;
            } catch (Throwable unused) {
                return null;
            }
        }
    }

    // Keys end in "_<size>"; card sheets are scaled to a grid of cardsPerSuit() by getCardColumns() cells.
    public Bitmap loadCardBitmap(String key) {
        // The number after the last underscore is the target cell width in pixels; if that part is
        // not a number, parseInt throws.
        int parseInt = Integer.parseInt(key.substring(key.lastIndexOf(95) + 1));
        byte[] bytes = this.activity.assetLoader.loadScaled(key.substring(0, key.lastIndexOf(95)) + ".png", parseInt);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The grid applies only when the prefix minus its final character is "cards_", that is, a
        // one-character style such as "cards_3_72". Otherwise the image is treated as a single
        // cell.
        int computeCardGridColumns = key.substring(0, key.lastIndexOf(95) - 1).equals("cards_") ? cardsPerSuit() : 1;
        int computeCardGridColumns2 = key.substring(0, key.lastIndexOf(95) - 1).equals("cards_") ? getCardColumns(key) : 1;
        int max = Math.max(1, computeCardGridColumns * parseInt);
        // Each cell is scaled to the key's width with its aspect ratio kept. Example: with 13
        // columns and 4 rows, a 1040x560 sheet has 80x140 cells, so size 60 gives a width of 780
        // and a height of 4 * (60*140/80) = 420.
        int max2 = Math.max(1, computeCardGridColumns2 * ((parseInt * (decodeByteArray.getHeight() / computeCardGridColumns2)) / (decodeByteArray.getWidth() / computeCardGridColumns)));
        // An image already at the target size is returned as decoded, without a scaled copy.
        if (max == decodeByteArray.getWidth() && max2 == decodeByteArray.getHeight()) {
            return decodeByteArray;
        }
        return Bitmap.createScaledBitmap(decodeByteArray, max, max2, true);
    }

    /**
     * Routes by name to subclass card keys, the two saved background files, or a bundled PNG
     * asset, and returns null when no bytes were found.
     */
    public Bitmap loadBitmap(String name) {
        EncodedImage encodedImage;
        byte[] data;
        boolean saved;
        Bitmap bitmap;
        if (isCachedKey(name)) {
            return loadCardBitmap(name);
        }
        if (isSavedBackground(name)) {
            byte[] readFile = readFile(name);
            if (readFile == null) {
                return null;
            }
            saved = true;
            // The saved file's bytes are wrapped as read, and the saved flag sends them to the
            // screen-cover scaling below instead of grid scaling.
            encodedImage = new EncodedImage(readFile, 800);
            data = encodedImage.bytes;
        } else {
            encodedImage = this.activity.assetLoader.loadImage(name + ".png");
            data = encodedImage.bytes;
            saved = false;
        }
        if (data != null && data.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (!saved) {
                // Asset images snap each side to CanvasFragment.computeGridStep of that side and
                // the asset's scale, with 1 as the floor.
                int computeGridStep = Math.max(1, CanvasFragment.computeGridStep(bitmap.getWidth(), encodedImage.scale));
                int computeGridStep2 = Math.max(1, CanvasFragment.computeGridStep(bitmap.getHeight(), encodedImage.scale));
                if (computeGridStep == bitmap.getWidth() && computeGridStep2 == bitmap.getHeight()) {
                    return bitmap;
                }
                return Bitmap.createScaledBitmap(bitmap, computeGridStep, computeGridStep2, true);
            }
            // Saved backgrounds are scaled up to cover the screen in their orientation.
            boolean equals = name.equals("portrate_bg_saved");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Long and short screen sides, each taken as the larger of the display metrics and
            // CanvasFragment's stored size. Portrait targets short by long and landscape long by
            // short; after the swap below, max holds the target height.
            int max = Math.max(Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels), Math.max(CanvasFragment.screenWidth, CanvasFragment.screenHeight));
            int max3 = Math.max(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels), Math.min(CanvasFragment.screenWidth, CanvasFragment.screenHeight));
            int targetWidth = equals ? max3 : max;
            if (!equals) {
                max = max3;
            }
            if (targetWidth <= 0 || max <= 0 || bitmap == null) {
                return bitmap;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Only scales up, keeping the aspect ratio: width first, then height from the original
            // ratio. Example: a landscape target of 1920x1080 and an 800x600 image give 1920x1440,
            // which already covers the height.
            if (width < targetWidth) {
                height = (targetWidth * bitmap.getHeight()) / bitmap.getWidth();
                width = targetWidth;
            }
            if (height < max) {
                width = (max * bitmap.getWidth()) / bitmap.getHeight();
                height = max;
            }
            if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
                return bitmap;
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } else {
            return null;
        }
    }

    private static boolean isSavedBackground(String name) {
        return name.equals("portrate_bg_saved") || name.equals("landscape_bg_saved");
    }

    /**
     * Reads the whole named private file into memory in 4 KB chunks; a missing file or a read
     * error yields null.
     */
    public byte[] readFile(String name) {
        byte[] result = null;
        try {
            FileInputStream openFileInput = this.activity.openFileInput(name);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count = 1;
            while (count > 0) {
                count = openFileInput.read(buffer);
                if (count > 0) {
                    byteArrayOutputStream.write(buffer, 0, count);
                }
            }
            result = byteArrayOutputStream.toByteArray();
            openFileInput.close();
        } catch (Exception unused) {
        }
        return result;
    }

    public synchronized void removeCache(String key) {
        if (this.cache == null) {
            return;
        }
        this.cache.remove(key);
    }

    // Clears everything, or only entries not used within the last 100 ticks of lastUsed.
    public synchronized void clearCache(boolean all) {
        if (this.cache == null) {
            return;
        }
        if (all) {
            this.cache.clear();
        } else {
            Iterator it = this.cache.entrySet().iterator();
            while (it.hasNext()) {
                // Example: with lastUsed at 500, entries stamped 399 or lower are dropped and
                // those from 400 upward are kept.
                if (((CacheEntry) ((Map.Entry) it.next()).getValue()).lastUsed < this.lastUsed - 100) {
                    it.remove();
                }
            }
        }
    }

    public void writeFile(String name, byte[] data) {
        // MODE_PRIVATE replaces any existing file. The stream is closed by try-with-resources, and
        // failures are only printed.
        try (FileOutputStream openFileOutput = this.activity.openFileOutput(name, Context.MODE_PRIVATE)) {
            openFileOutput.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCardColumns(String key) {
        // loadCardBitmap uses this value as the number of rows in a card sheet.
        return 4;
    }

    /**
     * Number of cells across a card sheet, which loadCardBitmap multiplies by the key's size to
     * get the target width.
     */
    abstract int cardsPerSuit();

    /**
     * Keys for which this returns true are loaded through loadCardBitmap instead of as assets or
     * saved files.
     */
    abstract boolean isCachedKey(String key);
}
