/*
 * Wraps a Canvas with a reusable Paint, a current drawing area and anchor-based placement.
 * setCanvas and setBounds keep left, top, width and height in step with the clip, and drawText and
 * drawBitmap turn the anchor bits into a Paint alignment or a pixel offset.
 */
package com.karmangames.freecell.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

/**
 * Draws on a canvas with anchors: 1 horizontal centre, 2 vertical centre, 4 left, 8 right, 16 top,
 * 32 bottom (3 is the centre, 20 the top-left corner, 17 the middle of the top edge).
 */
public class CanvasDrawer {
    public Canvas canvas;
    public final Paint paint;
    private int left, top, width, height;
    /**
     * True while setBounds has left a save on the canvas stack that the next setBounds must
     * restore.
     */
    private boolean clipped;

    public CanvasDrawer(Canvas canvas) {
        this(canvas, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    public CanvasDrawer(Canvas canvas, Paint paint) {
        this.paint = paint;
        setCanvas(canvas);
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        // A new canvas starts with no clip from this class, so the area is the whole canvas.
        clipped = false;
        left = 0;
        top = 0;
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Limits drawing to the given area, replacing the area set before. */
    public void setBounds(int x, int y, int w, int h) {
        // clipRect only intersects, so without restoring the earlier save a new area could never
        // grow past the old one.
        if (clipped) {
            canvas.restore();
        }
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipped = true;
        left = x;
        top = y;
        width = w;
        height = h;
    }

    /** Sets an opaque RGB colour. */
    public void setColor(int rgb) {
        // The alpha byte is forced to full: 0x336699 becomes 0xFF336699.
        paint.setColor(0xFF000000 | rgb);
    }

    /** 0 is the plain paint for text: opaque black fill; any other mode outlines shapes. */
    public void setPaintMode(int mode) {
        // A nonzero mode keeps the current colour and only switches to outlines.
        paint.setStyle(mode == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
        if (mode == 0) {
            paint.setColor(Color.BLACK);
        }
    }

    public void fillRect(int x, int y, int w, int h) {
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public void drawBitmap(Bitmap bitmap, int x, int y, int anchor) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), paint);
    }

    public void drawText(String text, int x, float y, int anchor) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        paint.setTextAlign((anchor & 1) != 0 ? Paint.Align.CENTER : (anchor & 8) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // The baseline moves by the font metrics; with top -20 and bottom 5, y 100 gives 107.5 for
        // the centre anchor, 95 for bottom and 120 for top.
        float baseline = (anchor & 2) != 0 ? y - (metrics.top + metrics.bottom) / 2 : (anchor & 32) != 0 ? y - metrics.bottom : y - metrics.top;
        canvas.drawText(text, x, baseline, paint);
        // Alignment goes back to left so that later drawing with the shared paint is not shifted.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Draws the nine-patch around the content area, at least at its minimum size. */
    public void drawNinePatch(NinePatchDrawable patch, int x, int y, int w, int h) {
        // Unlike drawNinePatchArea, the given area is the content, and the patch's padding lies
        // outside it.
        drawDrawable(patch, x, y, w, h);
    }

    /** Draws the nine-patch over exactly the given area. */
    public void drawNinePatchArea(NinePatchDrawable patch, int x, int y, int w, int h) {
        patch.setBounds(x, y, x + w, y + h);
        patch.draw(canvas);
    }

    /** Draws the drawable around the content area, its padding outside it, centred on it. */
    public void drawDrawable(Drawable drawable, int x, int y, int w, int h) {
        if (drawable == null) {
            return;
        }
        Rect padding = new Rect();
        drawable.getPadding(padding);
        // For a 100 by 40 area, 10 px of padding on every side and a minimum width of 50, the
        // outer box is 120 by 60 and starts 10 px up and to the left of the area.
        int outerW = Math.max(drawable.getMinimumWidth(), w + padding.left + padding.right);
        int outerH = Math.max(drawable.getMinimumHeight(), h + padding.top + padding.bottom);
        int outerX = x + w / 2 - outerW / 2;
        int outerY = y + h / 2 - outerH / 2;
        drawable.setBounds(outerX, outerY, outerX + outerW, outerY + outerH);
        drawable.draw(canvas);
    }

    private static int anchorX(int x, int w, int anchor) {
        // The centre bit wins over the right bit, and left (4) needs no shift, so anchor 20 leaves
        // x as it is and anchor 3 moves it back by half the width.
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
    }
}
