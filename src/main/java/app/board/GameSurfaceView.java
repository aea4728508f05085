/*
 * Hosts the game's drawing surface and routes input to whichever fragment activity.runner.screen
 * currently holds. A frame comes either from the view system calling onDraw or from drawFrame,
 * which locks the holder's canvas and calls onDraw itself. The viewDraws flag, switched by pause
 * and resume, picks which of the two paths draws, and ready must also be true before drawFrame
 * draws. updateInsets writes the playable rectangle into CanvasFragment's static bounds before
 * asking the runner to refresh its layout. Touches reach the fragment first as down, move and up
 * calls, then as raw events, and a gesture detector reports long presses.
 */
package app.board;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.utils.CanvasDrawer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Surface the game is drawn on; passes touch events to the current fragment.
 */
public class GameSurfaceView extends SurfaceView implements View.OnKeyListener {
    private final MainActivity activity;
    // wrapper around the canvas, reused between frames
    private CanvasDrawer canvasWrapper;

    // while true, drawFrame() does nothing
    private boolean viewDraws = true;

    // set once the surface can be drawn on
    protected boolean ready = false;

    // tells the current fragment of a long press
    private final GestureDetector longPress;

    public GameSurfaceView(MainActivity activity) {
        super(activity);

        this.activity = activity;
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setOnKeyListener(this);
        getHolder().addCallback(new SurfaceCallback(activity, this));
        setFocusable(true);
        setFocusableInTouchMode(true);
        // SurfaceView normally skips onDraw, so this is needed for the view-system drawing path to
        // reach the fragment at all.
        setWillNotDraw(false);
        longPress = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (activity.runner.screen != null) {
                    activity.runner.screen.onLongPress();
                }
            }
        });
    }

    /**
     * Synchronized on the view, the same monitor onDraw draws under, so the static bounds are not
     * rewritten halfway through a frame. With no root insets, as when the view is not attached,
     * the bounds become the whole screen. Otherwise the combined system-bar and cutout insets are
     * cut off each edge: a 1080-wide screen with a right inset of 40 gives gameRight 1040.
     * screenWidth and screenHeight must already hold the current size.
     */
    public synchronized void updateInsets() {
        WindowInsets insets = getRootWindowInsets();

        // insets of the system bars and the display cutout
        Insets compat = insets != null
                ? WindowInsetsCompat.toWindowInsetsCompat(insets, this).getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout())
                : null;
        CanvasFragment.gameLeft = (compat == null ? 0 : compat.left);
        CanvasFragment.gameRight = CanvasFragment.screenWidth - (compat == null ? 0 : compat.right);
        CanvasFragment.gameTop = (compat == null ? 0 : compat.top);
        CanvasFragment.gameBottom = CanvasFragment.screenHeight - (compat == null ? 0 : compat.bottom);

        // The runner relayouts only after all four bounds are updated, so positions are computed
        // from the new values.
        activity.runner.refreshLayout();

        invalidate();
    }

    /**
     * Lets drawFrame() draw again.
     */
    protected void pause() {
        viewDraws = false;
    }

    private boolean drawn;
    ReentrantLock drawLock = new ReentrantLock();

    /**
     * Draws one frame directly on the surface holder's canvas.
     *
     * @return whether the current fragment was drawn
     */
    public boolean drawFrame() {
        // This check runs before taking the lock, so a frame requested while the view system owns
        // drawing, or before the surface exists, costs nothing.
        if (viewDraws || !ready)
            return false;

        // onDraw sets drawn only when a fragment actually draws, so the return value describes
        // this frame alone.
        drawn = false;

        drawLock.lock();
        // ready is checked again under the lock because it can change between the first check and
        // acquiring the lock.
        if (!ready) {
            drawLock.unlock();
            return false;
        }

        try {
            SurfaceHolder holder = getHolder();
            // lockCanvas can return null when the surface is not available; then nothing is posted
            // and false is returned.
            Canvas canvas = holder.lockCanvas(null);
            if (canvas != null) {
                try {
                    onDraw(canvas);
                } catch (Throwable e) {
                }

                // The canvas is posted even when onDraw threw, so the holder gets back the canvas
                // it handed out.
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable e) {
        }

        drawLock.unlock();

        return drawn;
    }

    /**
     * Called after the fragment has drawn, it leaves the shared paint with text size 25; frameTime
     * is not read.
     */
    public void setupPaint(CanvasDrawer canvas, long frameTime) {
        canvas.paint.setTextSize(25.0f);
    }

    /**
     * Stops drawFrame() from drawing and lets the view draw itself.
     */
    protected void resume() {
        viewDraws = true;
        setWillNotDraw(false);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        updateInsets();

        return super.onApplyWindowInsets(insets);
    }

    /**
     * The method used for drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // When drawFrame is supposed to own drawing but the view system called onDraw, and the
        // fragment has already produced a frame (lastFrameTime above 0), the activity is sent
        // SWITCH_TO_PAINT_FROM_RUNNER.
        if (!viewDraws && ready && activity.runner.screen != null
                && (!willNotDraw() || isDrawingCacheEnabled())
        ) {
            if (activity.runner.screen.lastFrameTime > 0) {
                activity.dispatch(UiCommand.SWITCH_TO_PAINT_FROM_RUNNER);
            }
        }

        synchronized (this) {
            try {
                if (canvasWrapper == null) {
                    // The wrapper is built once around the card renderer's paint and afterwards
                    // only pointed at each new canvas.
                    canvasWrapper = new CanvasDrawer(canvas, activity.cardRenderer.paint);
                } else {
                    canvasWrapper.setCanvas(canvas);
                }

                canvas.save();
                CanvasFragment fragment = activity.runner.screen;
                if (fragment != null) {
                    fragment.onDraw(canvasWrapper);

                    drawn = true;
                }
                setupPaint(canvasWrapper, 0L);

                // Restoring to count 1 discards the save above together with any save the fragment
                // left unbalanced.
                if (canvas.getSaveCount() > 0) {
                    canvas.restoreToCount(1);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Main mouse event handler
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Events are consumed even with no fragment, so the view keeps receiving the rest of the
        // gesture.
        if (activity.runner.screen == null) {
            return true;
        }

        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.runner.screen.onTouchDown(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                activity.runner.screen.setCurrentPosition(x, y);
                break;

            case MotionEvent.ACTION_UP:
                activity.runner.screen.onTouchUp(x, y);
                break;
        }
        // Each event, including ones not handled above such as a cancel, also goes raw to the
        // fragment and to the long-press detector.
        activity.runner.screen.onMotionEvent(e);
        longPress.onTouchEvent(e);

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

}
