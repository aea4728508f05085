/*
 * Gives screen helpers the owning activity for string lookup, a way to flag the fragment tagged
 * "GAME" for relayout, and a row-append helper that passes through to CanvasFragment.
 */
package app.board;

import androidx.fragment.app.Fragment;

import com.karmangames.freecell.MainActivity;

public abstract class BaseScreen {
    protected MainActivity activity;

    protected BaseScreen(MainActivity activity) {
        this.activity = activity;
    }

    public String getText(int resId) {
        return activity.getString(resId);
    }

    protected void markGameChanged() {
        app.freecell.screen.GameScreen screen = findGameFragment();
        if (screen != null) {
            screen.needsLayout = true;
        }
    }

    /**
     * Returns null when no fragment has the tag "GAME" or when that fragment is not a GameScreen,
     * so markGameChanged then does nothing.
     */
    public app.freecell.screen.GameScreen findGameFragment() {
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        return (screen != null && screen instanceof app.freecell.screen.GameScreen)
                ? (app.freecell.screen.GameScreen) screen : null;
    }

    public static String[][] appendStringRow(String[][] list, String[] newRow) {
        return CanvasFragment.appendStringRow(list, newRow);
    }
}
