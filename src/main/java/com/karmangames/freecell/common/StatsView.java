/*
 * Paints a summary table row by row: rowCount finds how many rows come before the first null,
 * onMeasure asks for one row height per row plus one, and onDraw puts each baseline one row height
 * below the last.
 */
package com.karmangames.freecell.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the rows of GameStats.buildSummary: a label on the left and its value on the right; a row
 * of one cell is a heading; a null row ends the list.
 */
public class StatsView extends View {
    public String[][] summary;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    private int rowHeight() {
        // Rows are 1.6 text sizes apart; at a scaled density of 2 the text is 36 px and a row is
        // 57 px.
        return (int) (paint.getTextSize() * 1.6f);
    }

    private int rowCount() {
        int n = 0;
        // A null summary, the end of the array or a null entry all stop the count, so a null
        // summary draws nothing.
        while (summary != null && n < summary.length && summary[n] != null) {
            n++;
        }
        return n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The extra row leaves room below the last baseline; five rows of 57 px ask for 342 px
        // plus padding.
        int height = getPaddingTop() + getPaddingBottom() + rowHeight() * (rowCount() + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft() + rowHeight() / 2;
        int right = getWidth() - getPaddingRight() - rowHeight() / 2;
        for (int i = 0; i < rowCount(); i++) {
            int y = getPaddingTop() + rowHeight() * (i + 1);
            String[] row = summary[i];
            // The bold flag is set again for every row, so value rows switch it back off after a
            // heading.
            paint.setFakeBoldText(row.length == 1);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(row[0], left, y, paint);
            if (row.length > 1) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(row[1], right, y, paint);
            }
        }
    }
}
