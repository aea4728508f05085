/*
 * Static helpers that save and restore the game through data streams and produce a preview picture
 * and status text for the current game. saveGame writes the controller state and then the stats.
 * restoreGame reads them back in the same order, building new objects before swapping them into
 * the activity under a lock on the old controller. renderPreview draws the live game screen, or a
 * freshly built game or menu screen, into a bitmap.
 */
package app.freecell.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.common.StatsView;
import com.karmangames.freecell.utils.CanvasDrawer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.board.CanvasFragment;
import app.board.MenuBoardLayout;
import app.board.UiCommand;

public abstract class SaveManager {

    public static Bitmap renderPreview(MainActivity activity) {
        CanvasFragment gameScreen = activity.runner.screen;
        if (gameScreen instanceof GameScreen) {
            // A pending layout is done now so the preview shows placed cards, and needsLayout is
            // left set afterwards.
            if (((GameScreen) gameScreen).needsLayout) {
                ((GameScreen) gameScreen).layoutCards(0, ((GameScreen) gameScreen).getBoardBottom(), gameScreen.getRoundButtonHeight(), ((GameScreen) gameScreen).getBaseCardSize(), ((GameScreen) gameScreen).getCardWidth());
                ((GameScreen) gameScreen).needsLayout = true;
            }
        } else if (activity.gameController.gameState != GameController.NOT_STARTED) {
            // Screens built here are used only for this one preview draw.
            gameScreen = new GameScreen();
            gameScreen.activity = activity;
            gameScreen.onLayoutCompleted();
        } else {
            gameScreen = new MenuBoardLayout();
            gameScreen.activity = activity;
            gameScreen.onLayoutCompleted();
        }

        // Full screen width, with the height capped at 16:9; for example, a 1080x1920 screen gives
        // a 1080x607 bitmap.
        Bitmap createBitmap = Bitmap.createBitmap(CanvasFragment.screenWidth, Math.min(CanvasFragment.screenHeight, (CanvasFragment.screenWidth * 9) / 16), Bitmap.Config.ARGB_8888);
        CanvasDrawer canvasDrawer = new CanvasDrawer(new Canvas(createBitmap), activity.cardRenderer.paint);
        // Locks the screen object so the draw does not interleave with other code holding the same
        // lock.
        synchronized (gameScreen) {
            try {
                gameScreen.onDraw(canvasDrawer);
            } catch (Exception e) {
                // A failed preview draw leaves the bitmap partly drawn.
            }
        }
        return createBitmap;
    }

    public static boolean isGameWon(MainActivity activity) {
        // True exactly when the stats record no games played.
        return activity.stats.gamesPlayed == 0;
    }

    public static String getStatusText(MainActivity activity) {
        // Argument 1 is the current streak floored at 0, argument 2 the games played, and argument
        // 3 the app name. The first line reads "<app name>: <games played>", and the appended
        // resource text is formatted with the same arguments.
        return String.format("%3$s: %2$d\n" + activity.getString(R.string.msg_games_played_count), new Object[]{Integer.valueOf(Math.max(0, activity.stats.currentStreak)), Integer.valueOf(activity.stats.gamesPlayed), activity.getString(R.string.splash_app_name)});
    }

    public static void restoreGame(MainActivity activity, DataInputStream dataInputStream) throws Exception {
        GameController game = new GameController(activity);
        // The read order must match saveGame: controller state, then stats. A read failure throws
        // before anything in the activity is replaced.
        game.readState(dataInputStream);

        GameStats progressRecord = new GameStats(activity);
        progressRecord.readFields(dataInputStream);

        // Locks the old game object; once it is replaced, code locking activity.gameController gets the new
        // one.
        synchronized (activity.gameController) {
            activity.gameController = game;
            activity.stats = progressRecord;
            activity.gameController.currentRecord = activity.gameController.getCurrentRecord();
            if (Settings.gamesPlayed >= 0) {
                // Raises a zero count to 1 and leaves negative values alone.
                Settings.gamesPlayed = Math.max(1, Settings.gamesPlayed);
            }
            CanvasFragment y = activity.runner.screen;
            if (y != null) {
                y.needsRedraw = true;
                if (y instanceof GameScreen) {
                    ((GameScreen) y).state = game;
                    ((GameScreen) y).needsLayout = true;
                    ((GameScreen) y).resetDrag();
                    // A restored game that is already won opens the game-over dialog straight
                    // away.
                    if (activity.gameController.gameState == GameController.YOU_WIN) {
                        activity.dispatch(UiCommand.DIALOG_GAME_OVER);
                    }
                }
            }
        }

        // Runs outside the lock and refreshes the about page's stats view only when that view is
        // present in the layout.
        final StatsView iconMenuLayout = (StatsView) activity.findViewById(R.id.about_page);
        if (iconMenuLayout != null) {
            GameStats progressRecord2 = GameStats.getStats(activity);
            iconMenuLayout.summary = progressRecord2.buildSummary();
            iconMenuLayout.invalidate();
            iconMenuLayout.requestLayout();
        }

    }

    public static long getElapsedTime(MainActivity activity) {
        // A game that has not started reports zero elapsed time.
        if (activity.gameController.gameState == GameController.NOT_STARTED) return 0;
        return activity.gameController.getGame().getElapsedTime();
    }

    public static void saveGame(MainActivity activity, DataOutputStream dataOutputStream) throws IOException {
        // The write order must match restoreGame's read order.
        activity.gameController.writeState(dataOutputStream);
        activity.stats.writeFields(dataOutputStream);
    }

}
