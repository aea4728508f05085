/*
 * Drives the current screen on the main thread every 16 ms. Each tick computes the elapsed time,
 * steps the screen, clears its one-frame touch flags, and draws only if the screen asked for it.
 * The screen and paused fields are written elsewhere and read once per tick. start and stop must
 * bracket the loop, because run always reschedules itself.
 */
package app.board;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.karmangames.freecell.MainActivity;

/** The frame loop: steps the screen shown now with the elapsed milliseconds and draws it when it asks. */
public class FrameRunner implements Runnable {
    private static final int FRAME_MILLIS = 16;
    public volatile CanvasFragment screen;
    public volatile boolean paused = true;
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FrameRunner(MainActivity activity) {
        this.activity = activity;
    }

    public void start() {
        // Removing first means repeated start calls never stack two loops.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        CanvasFragment current = screen;
        if (!paused && current != null && CanvasFragment.screenWidth > 0) {
            long now = SystemClock.uptimeMillis();
            // Elapsed time is 0 on the screen's first frame and capped at 1000 ms, so a tick after
            // a 5-second stall steps by 1000 rather than 5000.
            int elapsed = current.lastFrameTime > 0 ? (int) Math.min(now - current.lastFrameTime, 1000) : 0;
            current.lastFrameTime = now;
            current.onFrame(elapsed);
            // the one-shot touch flags last for one frame
            current.updateTouchState();
            if (current.needsRedraw) {
                current.needsRedraw = false;
                // When the surface cannot draw directly, the view is asked to repaint through the
                // normal invalidate path instead.
                if (!activity.surfaceView.drawFrame()) {
                    activity.surfaceView.postInvalidate();
                }
            }
        }
        // Rescheduled even while paused or with no screen, so polling goes on until stop removes
        // it.
        handler.postDelayed(this, FRAME_MILLIS);
    }

    /** Lays the screen out again for a new game area, with its images loaded again at the new scale. */
    public void refreshLayout() {
        activity.cardRenderer.clearCache(true);
        CanvasFragment.loadDimensions(activity.getResources());
        CanvasFragment current = screen;
        if (current != null && current.activity != null) {
            current.onLayoutCompleted();
            current.requestRedraw();
        }
    }

    /** The view draws the frames itself from now on (SWITCH_TO_PAINT_FROM_RUNNER). */
    public void switchToPaint() {
        activity.surfaceView.resume();
        activity.surfaceView.invalidate();
    }
}
