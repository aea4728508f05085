/*
 * Places the adaptive banner at the bottom of the game area and reports the strip it takes, so the
 * board can end above it; it also applies the status and navigation bar settings. The banner stays
 * off until onConsentReady, but a width requested earlier is remembered and shown then. Board
 * geometry reads CanvasFragment's static game bounds, so those bounds must be set before
 * bannerLeft, bannerRight or boardBottom are used.
 */
package com.karmangames.freecell;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.board.AdHost;
import app.board.CanvasFragment;
import app.freecell.screen.Settings;

/**
 * The banner under the board and the system bars. The banner spans bannerLeft() to bannerRight()
 * across, centred in the game area, and the board ends at boardBottom() above it.
 */
public class UiLayout implements AdHost {
    private final MainActivity activity;
    private final FrameLayout holder;
    private AdView banner;
    private AdSize bannerSize;
    /**
     * -1 means no banner is wanted; any other value is the last span asked for, kept for when
     * consent arrives.
     */
    private int requestedWidth = -1;
    private boolean consentReady;

    public UiLayout(MainActivity activity, FrameLayout holder) {
        this.activity = activity;
        this.holder = holder;
    }

    /** The banner's size for a span of the given pixels. */
    public AdSize measure(int widthPx) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Adaptive sizes take dp, so pixels are divided by density; for example, 1080 px at
        // density 2.75 gives 392 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (widthPx / metrics.density));
    }

    /** DISPLAY_AD: the banner is shown for the given span once consent allows. */
    public void showBanner(int widthPx) {
        requestedWidth = widthPx;
        if (!consentReady) {
            return;
        }
        AdSize size = measure(widthPx);
        // A hidden or missing banner counts as a change, so showing it again triggers a redraw.
        boolean changed = !isShown();
        // A new AdView is built and a new ad requested only on first show or when the pixel width
        // differs; the same width just makes the holder visible again.
        if (banner == null || bannerSize.getWidthInPixels(activity) != size.getWidthInPixels(activity)) {
            changed = true;
            bannerSize = size;
            // Removing the old view first keeps at most one banner in the holder.
            holder.removeAllViews();
            banner = new AdView(activity);
            banner.setAdSize(size);
            holder.addView(banner, new FrameLayout.LayoutParams(size.getWidthInPixels(activity), size.getHeightInPixels(activity),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            banner.loadAd(new AdRequest.Builder().build());
        }
        holder.setVisibility(View.VISIBLE);
        // the screen lays out again only for a new banner, since its layout asks for the banner again
        if (changed) {
            redraw();
        }
    }

    /** HIDE_AD, sent as the game screen goes, which lays the next screen out anyway. */
    public void hideBanner() {
        // Clearing the width stops a later onConsentReady from showing a banner for a screen that
        // is gone.
        requestedWidth = -1;
        holder.setVisibility(View.GONE);
    }

    @Override
    public boolean isShown() {
        return banner != null && holder.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onConsentReady() {
        consentReady = true;
        // Only a width requested while consent was pending is shown now; otherwise the next
        // DISPLAY_AD shows the banner.
        if (requestedWidth >= 0) {
            showBanner(requestedWidth);
        }
    }

    private int bannerWidth() {
        // With no banner shown the full game width is used, so bannerLeft and bannerRight equal
        // gameLeft and gameRight.
        return isShown() ? bannerSize.getWidthInPixels(activity) : CanvasFragment.gameRight - CanvasFragment.gameLeft;
    }

    public int bannerLeft() {
        // Centres the banner: gameLeft 0, gameRight 1080 and a 1050 px banner give left 15 and
        // right 1065.
        return (CanvasFragment.gameLeft + CanvasFragment.gameRight - bannerWidth()) / 2;
    }

    public int bannerRight() {
        return bannerLeft() + bannerWidth();
    }

    /** The bottom of the board: the top of the banner while it is shown. */
    public int boardBottom() {
        // For example, gameBottom 2000 with a 150 px banner gives 1850; with the banner hidden,
        // the board reaches 2000.
        return CanvasFragment.gameBottom - (isShown() ? bannerSize.getHeightInPixels(activity) : 0);
    }

    /** Hides the navigation bar while the settings say so. */
    public void hideSystemBars() {
        // Only hides: a shown navigation bar is left as it is, and updateSystemBars does the
        // showing.
        if (!Settings.navigationBarShown) {
            controller().hide(WindowInsetsCompat.Type.navigationBars());
        }
    }

    /** Shows or hides the status and navigation bars as the settings say, in the screen's colours. */
    public void updateSystemBars() {
        WindowInsetsControllerCompat controller = controller();
        // Hidden bars can be swiped in and then return to hidden on their own.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (Settings.statusBarShown) {
            controller.show(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }
        if (Settings.navigationBarShown) {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        }
        CanvasFragment screen = activity.runner.screen;
        if (screen != null) {
            Window window = activity.getWindow();
            // Colours come from the screen shown now; with no screen yet, the window keeps its
            // current colours.
            window.setStatusBarColor(screen.getSystemBarColor(16));
            window.setNavigationBarColor(screen.getSystemBarColor(screen.isPortraitLayout() ? 32 : 8));
        }
    }

    /**
     * force is ignored; this only reapplies the bar settings.
     */
    public void update(boolean force) {
        updateSystemBars();
    }

    /** The screen shown now draws again, after a change of its background or of the banner. */
    public void redraw() {
        CanvasFragment screen = activity.runner.screen;
        if (screen != null && screen.activity != null) {
            screen.requestRedraw();
            updateSystemBars();
        }
    }

    /** The game was replaced (a restored save): the screen lays itself out again. */
    public void refresh() {
        activity.runner.refreshLayout();
    }

    /** The bars' setting changed: the game area follows the new insets. */
    public void updateLayout() {
        updateSystemBars();
        activity.surfaceView.requestApplyInsets();
    }

    private WindowInsetsControllerCompat controller() {
        // A new controller wraps the window on each call; none is cached.
        return new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
    }
}
