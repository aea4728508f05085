/*
 * The single hook through which a screen can claim the Back key.
 */
package com.karmangames.freecell.utils;

/** A screen that handles the Back key itself returns true. */
public interface BackListener {
    boolean onBackPressed();
}
