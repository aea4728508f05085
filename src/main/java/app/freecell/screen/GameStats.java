/*
 * Keeps cumulative game statistics as public counters. recordResult updates the streak fields from
 * a win or a loss, and buildSummary turns the totals into label and value rows for display. The
 * static helpers all work on the one instance in context.stats, so createStats must run before
 * loadStats, saveStats or resetStats dereference it. Saving writes the fifteen fields in a fixed
 * order followed by the shared static sessionCount, and loading reads them back in that same
 * order.
 */
package app.freecell.screen;

import app.board.BaseScreen;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;

import solitaire.model.SolitaireGame;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class GameStats extends BaseScreen {
    /**
     * Holds the lowest value currentStreak has reached, so four straight losses are stored as -4.
     */
    public int bestLossStreak;
    public int bestWinStreak;
    public long bestTime;
    /**
     * Positive values count consecutive wins and negative values count consecutive losses;
     * recordResult never leaves it at 0.
     */
    public int currentStreak;
    public long totalTime;
    public int totalScore;
    public int totalMoves;
    public int gamesWon;
    public int gamesPlayed;
    public int fewestMoves;
    public int bestScore;

    public int winMoves;
    public int winScore;
    public long winTime;
    public int totalFoundationCards;

    /**
     * Shared by every instance rather than stored per record. It is saved after the per-record
     * fields and reset by clearSession, resetStats, createStats and resetSession.
     */
    public static int sessionCount = 0;

    public GameStats(MainActivity context) {
        super(context);
        // Passing null skips the in-progress check, so a new record starts with every counter at
        // 0.
        resetFields(null);
    }

    /**
     * Both arguments are ignored; only the static session counter is cleared.
     */
    public static void clearSession(MainActivity context, GameStats record) {
        sessionCount = 0;
    }

    public static void resetStats(MainActivity context) {
        sessionCount = 0;
        // Zeroes the existing context.stats in place, so every holder of that reference sees the
        // reset.
        context.stats.resetFields(null);
    }

    public static GameStats getStats(MainActivity context) {
        return context.stats;
    }

    /**
     * Uses the default locale's grouping, so 12345 becomes 12,345 in an English locale.
     */
    private String formatCount(long count) {
        return String.format("%,d", count);
    }

    /**
     * Shows two decimals unless the mean is whole: 10 over 4 gives 2.50, while 8 over 4 gives 2.
     */
    private String formatAverage(long total, int count) {
        float mean = total / (float) count;
        String format = "%,.2f";
        if (mean % 1 == 0) {
            format = "%,.0f";
        }
        return String.format(format, mean);
    }

    /**
     * Starts at five fraction digits and drops one at a time until the text fits in n + 1
     * characters. Rounding down keeps a rate just under 1 from showing as 100%. For 2 of 3 with n
     * = 5, the texts 66.66666% through 66.666% are too long, so 66.66% is returned. If nothing
     * fits, the 0-digit text is returned anyway. A max of 0 or less shows ---.
     */
    private String formatPercent(long count, int max, int n) {
        if (max <= 0) {
            return "---";
        }
        int digits = 5;
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setRoundingMode(RoundingMode.DOWN);
        String text = "";
        while (digits >= 0) {
            format.setMaximumFractionDigits(digits);
            text = format.format(count / (double) max);
            if (text.length() <= n + 1) {
                return text;
            }
            digits--;
        }
        return text;
    }

    public static void createStats(MainActivity context) {
        sessionCount = 0;
        context.stats = new GameStats(context);
    }

    public static void loadStats(MainActivity context, java.io.DataInputStream ds)
            throws IOException {
        // The stream must hold exactly what saveStats wrote: the writeFields data followed by one
        // int for sessionCount.
        context.stats.readFields(ds);
        sessionCount = ds.readInt();
    }

    public static void saveStats(MainActivity context, java.io.DataOutputStream ds)
            throws IOException {
        context.stats.writeFields(ds);
        ds.writeInt(sessionCount);
    }

    public static void resetSession() {
        sessionCount = 0;
    }

    /**
     * A win after losses restarts the count: -3 becomes max(0, -3) + 1 = 1. A loss mirrors this,
     * so 2 becomes min(0, 2) - 1 = -1. The best fields keep the extreme value in each direction.
     */
    public void recordResult(boolean gameWon) {
        if (gameWon) {
            currentStreak = (Math.max(0, currentStreak) + 1);
            bestWinStreak = (Math.max(bestWinStreak, currentStreak));
        } else {
            currentStreak = (Math.min(0, currentStreak) - 1);
            bestLossStreak = (Math.min(bestLossStreak, currentStreak));
        }
    }

    public void resetFields(GameController controller) {
        gamesPlayed = 0;
        gamesWon = 0;
        bestScore = 0;
        fewestMoves = 0;
        winScore = 0;
        winTime = 0L;
        currentStreak = 0;
        bestWinStreak = 0;
        bestLossStreak = 0;
        bestTime = 0L;
        totalTime = 0L;
        totalScore = 0;
        totalMoves = 0;
        totalFoundationCards = 0;
        winMoves = 0;

        // When this record is the controller's current one during play, the game under way stays
        // counted as played after the reset.
        if (controller != null && controller.isPlaying() && controller.getCurrentRecord() == this) {
            ++gamesPlayed;
        }
    }

    /**
     * Reads twelve ints and three longs in the same order as writeFields. A change to the order in
     * one method must be made in the other, or later values load into the wrong fields.
     */
    public void readFields(java.io.DataInputStream dis) throws IOException {
        gamesPlayed = dis.readInt();
        gamesWon = dis.readInt();
        bestScore = dis.readInt();
        totalScore = dis.readInt();
        bestTime = dis.readLong();
        totalTime = dis.readLong();
        currentStreak = dis.readInt();
        bestWinStreak = dis.readInt();
        bestLossStreak = dis.readInt();
        fewestMoves = dis.readInt();
        totalMoves = dis.readInt();
        winMoves = dis.readInt();
        winScore = dis.readInt();
        winTime = dis.readLong();
        totalFoundationCards = dis.readInt();
    }

    public void writeFields(java.io.DataOutputStream dos) throws IOException {
        dos.writeInt(gamesPlayed);
        dos.writeInt(gamesWon);
        dos.writeInt(bestScore);
        dos.writeInt(totalScore);
        dos.writeLong(bestTime);
        dos.writeLong(totalTime);
        dos.writeInt(currentStreak);
        dos.writeInt(bestWinStreak);
        dos.writeInt(bestLossStreak);
        dos.writeInt(fewestMoves);
        dos.writeInt(totalMoves);
        dos.writeInt(winMoves);
        dos.writeInt(winScore);
        dos.writeLong(winTime);
        dos.writeInt(totalFoundationCards);
    }

    /**
     * Builds the rows through the inherited appendStringRow, starting from null. The overall
     * averages always appear. The streak row appears only when bestWinStreak is nonzero, and the
     * block under a one-cell heading row appears only once a game has been won.
     */
    public String[][] buildSummary() {
        String[][] menu = appendStringRow(null, new String[]{getText(R.string.games_played), formatCount(gamesPlayed)});
        // formatPercent fits the rate into at most six characters.
        menu = appendStringRow(menu, new String[]{getText(R.string.win_percent),
                formatPercent(gamesWon, gamesPlayed, 5)});
        // Integer averages truncate, so 25 moves over 4 games shows 6. Math.max(1, ...) avoids
        // dividing by zero when no games were played.
        menu = appendStringRow(menu, new String[]{getText(R.string.avg_undos),
                formatCount(totalMoves / Math.max(1, gamesPlayed))});
        menu = appendStringRow(menu, new String[]{getText(R.string.avg_moves),
                formatCount(totalScore / Math.max(1, gamesPlayed))});
        menu = appendStringRow(menu, new String[]{getText(R.string.avg_time),
                SolitaireGame.formatElapsed(totalTime / Math.max(1, gamesPlayed))});
        // Unlike the other averages, this one can keep two decimals through formatAverage.
        menu = appendStringRow(menu, new String[]{getText(R.string.avg_score),
                formatAverage(totalFoundationCards, Math.max(1, gamesPlayed))});
        // A negative value prints --- instead of the number.
        if (bestWinStreak != 0) {
            menu = appendStringRow(menu, new String[]{getText(R.string.best_win_streak),
                    bestWinStreak > 0 ? formatCount(bestWinStreak) : "---"});
        }
        if (gamesWon > 0) {
            menu = appendStringRow(menu, new String[]{getText(R.string.avg_win)});
            menu = appendStringRow(menu, new String[]{getText(R.string.avg_undos),
                    formatCount(winMoves / Math.max(1, gamesWon))});
            menu = appendStringRow(menu, new String[]{getText(R.string.avg_moves),
                    formatCount(winScore / Math.max(1, gamesWon))});
            menu = appendStringRow(menu, new String[]{getText(R.string.avg_time),
                    SolitaireGame.formatElapsed(winTime / Math.max(1, gamesWon))});
            // Zero is treated as unset and prints ---.
            menu = appendStringRow(menu, new String[]{getText(R.string.hints_used),
                    fewestMoves > 0 ? formatCount(fewestMoves) : "---"});
            menu = appendStringRow(menu, new String[]{getText(R.string.deals_won), formatCount(bestScore)});
            menu = appendStringRow(menu, new String[]{getText(R.string.best_time),
                    bestTime > 0 ? SolitaireGame.formatElapsed(bestTime) : "---"});
        }
        menu = appendStringRow(menu, null);
        return menu;
    }
}
