/*
 * Lets MainActivity ask the current screen for bar colours and long-press handling and tell it
 * about resume, pause, hiding and focus changes; most hooks default to doing nothing.
 */
package com.karmangames.freecell.utils;

/** Hooks MainActivity calls on the screen shown now. */
public interface ScreenListener {
    /** Colour of the system bar on the given side (16 top, 32 bottom, 8 right). */
    int getSystemBarColor(int key);

    boolean onLongPress();

    default void onScreenResumed() {
    }

    default void onScreenPaused() {
    }

    /** Called when a dialog is shown over the screen. */
    default void onHide() {
    }

    default void onFocusChanged(boolean hasFocus) {
    }
}
