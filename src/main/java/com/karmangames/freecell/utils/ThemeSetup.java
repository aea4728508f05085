/*
 * isAvailable always answers false and start has an empty body, so neither call changes any state.
 */
package com.karmangames.freecell.utils;

/**
 * The theme section's set-up message (msg_setup_theme). This program ships no theme to set up
 * beyond the card styles and backgrounds that the section already offers, so the message stays
 * hidden and starting it does nothing.
 */
public class ThemeSetup {
    public boolean isAvailable() {
        return false;
    }

    public void start() {
    }
}
