/*
 * Bridges surface lifecycle events into the static screen size and the view's ready flag. Both are
 * changed under the view's draw lock, so any draw holding that lock sees the size and ready state
 * change together.
 */
package app.board;

import android.view.SurfaceHolder;

import com.karmangames.freecell.MainActivity;

/** Takes the surface's size into the screen fields and lets the view draw once the surface exists. */
public class SurfaceCallback implements SurfaceHolder.Callback {
    private final MainActivity activity;
    private final GameSurfaceView view;

    public SurfaceCallback(MainActivity activity, GameSurfaceView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        view.drawLock.lock();
        CanvasFragment.screenWidth = width;
        CanvasFragment.screenHeight = height;
        view.ready = true;
        view.drawLock.unlock();
        // Called after unlocking, so inset handling does not run while the lock is held.
        view.updateInsets();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        view.drawLock.lock();
        view.ready = false;
        view.drawLock.unlock();
    }
}
