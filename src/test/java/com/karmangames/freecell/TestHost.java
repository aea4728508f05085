/*
 * start must come first. It builds and sets up the activity, and the size it gives the surface is
 * what every later frame, tap and drawing is laid out against. frames advance the main looper by
 * simulated time, and taps and drags space their touch events out across frames.
 */
package com.karmangames.freecell;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Plays the host's part for tests: starts MainActivity on a surface of a given size, runs frames, taps, draws. */
public final class TestHost {
    public static final int WIDTH = 720, HEIGHT = 1280;

    private TestHost() {
    }

    public static MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public static MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // Without this surface-changed callback the surface view has no size; it also fixes the
        // 720 by 1280 size all test coordinates assume.
        shadowOf(activity.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        frames(5);
        return activity;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each step idles the main looper by 16 ms, about one 60 Hz frame, so frames(5) is 80
            // ms of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Runs frames until the game has dealt and its cards have settled. */
    public static void settle() {
        // 400 frames are 6.4 seconds of simulated time.
        frames(400);
    }

    public static void tap(MainActivity activity, int x, int y) {
        drag(activity, x, y, x, y);
    }

    public static void drag(MainActivity activity, int fromX, int fromY, int toX, int toY) {
        long time = SystemClock.uptimeMillis();
        // Event times step by 50 ms and frames run between events, so the down, move and up reach
        // the game in separate frames.
        touch(activity, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        frames(2);
        touch(activity, MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        frames(2);
        touch(activity, MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        frames(3);
    }

    private static void touch(MainActivity activity, MotionEvent event) {
        activity.surfaceView.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so each call needs a freshly obtained one.
        event.recycle();
    }

    /** What the activity's window shows now. */
    public static Bitmap draw(MainActivity activity) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        return bitmap;
    }
}
