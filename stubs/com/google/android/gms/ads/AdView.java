// Stand-in for the Google Mobile Ads SDK's AdView (com.google.android.gms.ads), which is not served here:
// a view of the banner's size that shows a plain placeholder once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private AdRequest request;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /**
     * Sends no request and needs no ad unit ID, which the SDK's loadAd requires; it only redraws
     * the placeholder.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (request == null) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
