/*
 * Draws single cards by drawing a whole 13-by-4 card sheet, cached through BitmapCache, offset so
 * that the wanted cell falls at the target point. Sheet keys have the form "cards_<style>_<size>".
 * The "DARK_" and "HIGHLIGHTED_" prefixes name tinted copies that loadCardBitmap builds from the
 * plain sheet, which is itself fetched and cached through getBitmap. cardHeight keeps the row
 * height for the last size asked for, and clearCache resets it.
 */
package app.freecell.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.utils.CanvasDrawer;

public class CardRenderer extends BitmapCache {
    /**
     * Row height for lastScale; 0 means it must be read again.
     */
    private int cachedHeight;
    public boolean highlighted = false;
    private int lastScale;

    public CardRenderer(MainActivity mainActivity) {
        super(mainActivity);
    }

    private String cardKey(int scaleWidth) {
        return "cards_" + Settings.cardsStyle + "_" + scaleWidth;
    }

    @Override
    int cardsPerSuit() {
        return 13;
    }

    @Override
    protected boolean isCachedKey(String key) {
        return key.startsWith("cards_") || key.startsWith("DARK_") || key.startsWith("HIGHLIGHTED_");
    }

    // "DARK_" and "HIGHLIGHTED_" keys build a tinted copy of the plain card sheet.
    @Override
    public Bitmap loadCardBitmap(String key) {
        Bitmap baseBitmap;
        if (key.startsWith("DARK_")) {
            // The base sheet goes through getBitmap, so it is cached as well. If it is missing,
            // the null causes an exception, which getBitmap turns into a null result.
            baseBitmap = getBitmap(key.substring("DARK_".length()));
            Bitmap createBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            CanvasDrawer canvasDrawer = new CanvasDrawer(new Canvas(createBitmap));
            canvasDrawer.drawBitmap(baseBitmap, 0, 0, 20);
            // The second draw uses a SRC_IN colour filter, which paints the fixed colour only
            // where the sheet has alpha. This tints the cards and leaves transparent areas clear.
            canvasDrawer.paint.setColorFilter(new PorterDuffColorFilter(1073741824, PorterDuff.Mode.SRC_IN));
            canvasDrawer.drawBitmap(baseBitmap, 0, 0, 20);
            canvasDrawer.paint.setColorFilter(null);
            return createBitmap;
        } else if (key.startsWith("HIGHLIGHTED_")) {
            baseBitmap = getBitmap(key.substring("HIGHLIGHTED_".length()));
            Bitmap createBitmap2 = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            CanvasDrawer canvasDrawer2 = new CanvasDrawer(new Canvas(createBitmap2));
            canvasDrawer2.drawBitmap(baseBitmap, 0, 0, 20);
            // Same copy-and-tint steps as the dark sheet, using a different fixed colour.
            canvasDrawer2.paint.setColorFilter(new PorterDuffColorFilter(822083328, PorterDuff.Mode.SRC_IN));
            canvasDrawer2.drawBitmap(baseBitmap, 0, 0, 20);
            canvasDrawer2.paint.setColorFilter(null);
            return createBitmap2;
        } else {
            return super.loadCardBitmap(key);
        }
    }

    @Override
    public synchronized void clearCache(boolean all) {
        // Forces cardHeight to read the sheet again after any clear, since the cached sheet may be
        // gone.
        this.lastScale = 0;
        super.clearCache(all);
    }

    public int cardHeight(int scaleWidth) {
        // A new size discards the stored height.
        if (scaleWidth != this.lastScale) {
            this.lastScale = scaleWidth;
            this.cachedHeight = 0;
        }
        if (this.cachedHeight <= 0) {
            // Height of one row, read from the sheet of the style in Settings; e.g. a 960-pixel
            // sheet gives 240. A result of 0 is not kept, so it is re-read on each call.
            this.cachedHeight = getBitmap(cardKey(scaleWidth)).getHeight() / 4;
        }
        return this.cachedHeight;
    }

    public int clampSize(int scaleWidth) {
        // Keeps the cell width at least 1, so a size of 0 still steps the sheet by one pixel per
        // column.
        return Math.max(1, scaleWidth);
    }

    public void drawCard(CanvasDrawer canvasDrawer, int card, int x, int y, int style, boolean enabled, int size) {
        // Never highlighted: a disabled card gets the dark sheet and an enabled card gets the
        // plain one.
        drawCardState(canvasDrawer, card, x, y, style, enabled, false, size);
    }

    public void drawCardState(CanvasDrawer canvasDrawer, int card, int x, int y, int style, boolean enabled, boolean highlight, int size) {
        // Highlight counts as active, so a highlighted card is never drawn dark, even when
        // disabled.
        boolean active = enabled || highlight;
        // The current bounds are saved here so they can be restored once the card is drawn.
        int left = canvasDrawer.getLeft();
        int top = canvasDrawer.getTop();
        int width = canvasDrawer.getWidth();
        int height = canvasDrawer.getHeight();
        // Cell position: card 27 is in column 1 (27 % 13) and row 2 (27 / 13).
        int column = card % 13;
        int clampSize = clampSize(size);
        int cardHeight = cardHeight(size);
        // Built from the style argument, unlike cardKey, which reads Settings.
        String cardKey = "cards_" + style + "_" + size;
        // The whole card sheet is drawn offset so that the chosen card lands at (x, y).
        canvasDrawer.setBounds(x, y, clampSize, cardHeight);
        if (!active) {
            // Shifting by column times cell width and row times row height puts that cell at (x,
            // y). For example, card 27 at size 60 draws the sheet starting at x - 60.
            canvasDrawer.drawBitmap(getBitmap("DARK_" + cardKey), x - (column * clampSize), y - ((card / 13) * cardHeight), 20);
        } else if (highlight) {
            canvasDrawer.drawBitmap(getBitmap("HIGHLIGHTED_" + cardKey), x - (column * clampSize), y - ((card / 13) * cardHeight), 20);
        } else {
            Bitmap bitmap = getBitmap(cardKey);
            int drawX = x - (column * clampSize);
            int drawY = y - ((card / 13) * cardHeight);
            canvasDrawer.drawBitmap(bitmap, drawX, drawY, 20);
            if (!active) {
                canvasDrawer.paint.setColorFilter(new PorterDuffColorFilter(1073741824, PorterDuff.Mode.SRC_IN));
                canvasDrawer.drawBitmap(getBitmap(cardKey), drawX, drawY, 20);
                canvasDrawer.paint.setColorFilter(null);
            }
            if (highlight) {
                canvasDrawer.paint.setColorFilter(new PorterDuffColorFilter(822083328, PorterDuff.Mode.SRC_IN));
                canvasDrawer.drawBitmap(getBitmap(cardKey), drawX, drawY, 20);
                canvasDrawer.paint.setColorFilter(null);
            }
        }
        // Restores the bounds saved before drawing.
        canvasDrawer.setBounds(left, top, width, height);
    }
}
