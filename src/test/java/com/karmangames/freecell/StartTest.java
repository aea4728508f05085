/*
 * Checks that the app opens on the menu with something drawn, then turns the host's drawing into
 * an image file. The taps property lets the same run capture any later screen.
 */
package com.karmangames.freecell;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.board.MenuBoardLayout;

/**
 * Starts the app and writes what the screen shows to a PNG file (-Dpng=file, default
 * target/screen.png), after the taps given as -Dtaps="x,y x,y ..." are played on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsOnTheMenuAndDrawsIt() throws Exception {
        MainActivity activity = TestHost.start();
        assertTrue(activity.runner.screen instanceof MenuBoardLayout);
        Bitmap menu = TestHost.draw(activity);
        // the bar of other games is drawn over the background at the bottom
        assertNotEquals(menu.getPixel(5, 5), menu.getPixel(5, TestHost.HEIGHT - 5));
        // An unset or blank property splits to a single empty string, which the isEmpty check
        // skips; "100,200 300,400" gives two taps.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                String[] xy = tap.split(",");
                TestHost.tap(activity, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                // Settling after each tap lets its effect finish before the next tap or the final
                // drawing.
                TestHost.settle();
            }
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            TestHost.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
