/*
 * Lays out, animates, hit-tests and paints a solitaire board on a canvas fragment, and turns
 * touches into moves, undo, hints and menu commands. Each frame, onFrame handles touch input, lets
 * the controller tick, then calls layoutCards, which rebuilds one row per card in cardSlots from
 * the game's piles and moves rows toward their targets with advanceCards. onDraw then paints pile
 * outlines, cards, round buttons, the status labels and any tutorial text from that same table.
 * Every position comes from one of three layout modes, which getLayoutMode picks as the one giving
 * the largest card. onLayoutCompleted must run before any frame or draw, because it binds state
 * and sets the spacing and padding the geometry uses.
 */
package app.freecell.screen;

import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;

import app.board.CanvasFragment;
import app.board.UiCommand;
import com.google.android.gms.common.util.ArrayUtils;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.CanvasDrawer;
import com.karmangames.freecell.utils.HtmlUtils;
import solitaire.model.CardPile;
import solitaire.model.CardRules;
import solitaire.model.Move;
import solitaire.model.SolitaireGame;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class GameScreen extends CanvasFragment
{
    /**
     * computeCardSize multiplies a height limit by this to get a width limit, and getBannerWidth
     * divides a card width by it to get a card height.
     */
    private final float aspectRatio = 0.7653061f;

    /**
     * Scratch pair filled by findDragSource with a pile array index and a row; both are set to -1
     * before each lookup, so an unmatched card leaves them negative.
     */
    private final int[] dragOrigin = new int[2];
    /**
     * Set in onLayoutCompleted while the controller is dealing and cleared in onFrame once nothing
     * moves in IN_GAME. While set, layoutCards shows every card as movable and skips the low-card
     * mark.
     */
    public boolean animating;
    /**
     * Inclusive slot range of the cards being dragged, rebuilt by each layoutCards pass; both are
     * -1 when no drag. drawCards treats this range as locked, so these cards paint in the later,
     * upper pass.
     */
    private int lockStart, lockEnd;
    public GameController state;
    private long lastSoundTime, keepAwakeStart;
    private boolean isDragging;
    /**
     * One flag per slot, sized for 52 cards and rebuilt by computeLocked before every draw. A card
     * still off its target is flagged, along with every later slot of the same pile.
     */
    private boolean[] lockedFlags;
    // each slot: card, x, y, target x, target y, start x, start y, movable, hinted, delay, locked
    private int[][] cardSlots;
    /**
     * Mode 0, 1 or 2, reassigned from getLayoutMode on every frame and draw. Mode 0 puts the four
     * buttons in a row under the board. Modes 1 and 2 stack them in a side column, and mode 2 also
     * spreads the board over ten card widths, with piles 8 to 11 and 12 to 15 as vertical columns
     * at the sides.
     */
    private int layoutMode;
    /**
     * Nine-patch drawn behind each status label; onLayoutCompleted reads its padding into
     * paddingLeft and paddingBottom2.
     */
    private NinePatchDrawable cardBack;
    /**
     * dragColumn and dragRow hold the pile array index and first row of a pending drag, or -1 for
     * none. dragThreshold is the Manhattan distance in pixels that a held touch must travel before
     * it counts as a drag.
     */
    private int dragRow, dragColumn, dragThreshold;
    /**
     * touchDown is where the press began and touch is the latest held point. Their difference
     * shifts the dragged cards in layoutCards.
     */
    private int touchDownX, touchDownY, touchX, touchY;
    /**
     * gap is the base spacing from computeGridStep and is at least 1; the two paddings come from
     * cardBack.
     */
    private int gap, paddingLeft, paddingBottom2;
    /**
     * When set, the next layoutCards throws cardSlots away. Each card is then re-added with start
     * equal to target, so it appears in place with no slide from its old position.
     */
    public boolean needsLayout;
    public boolean newGame;
    /**
     * Elapsed text drawn last; onFrame redraws only when the game's current text differs from it.
     */
    private String lastDateText;
    /**
     * Counts releases that auto-moved a pile by tap; the tip_tap_card dialog is only offered while
     * this is below 2.
     */
    private int moveCount = 0;
    /**
     * showHintPending is set after a drag move and showRepeatHint after any release on a card.
     * Each one gates one tip dialog in onFrame and is cleared when that dialog is dispatched.
     */
    private boolean showHintPending = false, showRepeatHint = false;
    /**
     * Once a non-portrait layout is seen this stays true, because requestRedraw ORs into it. It
     * then blocks the repeat-move tip.
     */
    private boolean adsDisabled = false;
    /**
     * True while the keep-screen-on flag is not applied. resetKeepAwake applies the flag and
     * clears this, and onFrame's idle timeout and onStop remove the flag and set this again.
     */
    private boolean keepScreenOn = true;
    /**
     * Set by requestHint. The next layoutCards ignores the current hint and advances all cards by
     * 20000 ms, then clears it.
     */
    private boolean hintPending;

    private void setDragOrigin(int column, int row)
    {
        dragColumn = column;
        dragRow = row;
    }

    public static int estimateCardSize()
    {
        // Splits the shorter screen side into eight columns, one pixel off each. Example: 720 by
        // 1280 gives 719 / 8 = 89, minus 1 = 88.
        return (Math.min(screenWidth, screenHeight) - 1) / 8 - 1;
    }

    private int okX()
    {
        // The tutorial OK button sits at the bottom right corner of the board.
        return gameRight - getRoundButtonWidth();
    }

    private int okY()
    {
        return getBoardBottom() - getRoundButtonHeight();
    }

    private boolean isWideLayout()
    {
        // True when a seven-card column still leaves room for two stacked round buttons above the
        // board bottom. The tutorial undo button then stacks above OK on the right instead of
        // sitting at bottom left.
        return columnBottom(getBoardBottom(), getBaseCardSize()) + getRoundButtonHeight() * 2 < getBoardBottom();
    }

    private int undoX()
    {
        return isWideLayout() ? gameRight - getRoundButtonWidth() : gameLeft;
    }

    private int undoY()
    {
        return isWideLayout() ? getBoardBottom() - getRoundButtonHeight() * 2 : getBoardBottom() - getRoundButtonHeight();
    }

    private int undoButtonX()
    {
        // The game's undo button is slot 3 of the button strip; pause uses 0, hint 1 and game
        // actions 2.
        return buttonX(3);
    }

    private int undoButtonY()
    {
        return buttonY(3);
    }

    /**
     * Matches an existing slot by card code. If the target is unchanged, only the locked and
     * movable flags are refreshed, so a card already in motion keeps its path and delay. If the
     * target changed, the card restarts its slide from its current spot. The slot is then moved to
     * index so slot order follows layout order. A card not found is inserted at index, and
     * out-of-range values append.
     */
    private void updateCardSlot(int index, int cardCode, int startX, int startY, int targetX, int targetY, boolean movable, boolean locked, boolean hinted, int delay)
    {
        // Matches the slot layout in the cardSlots comment; the start point is stored both as the
        // current position and as the animation start.
        int[] values = new int[]{cardCode, startX, startY, targetX, targetY, startX, startY, movable ? 1 : 0, hinted ? 1 : 0, delay, locked ? 1 : 0};
        if (cardSlots != null)
        {
            int position;
            // Linear search by card code; position equals length when the card is absent. With
            // duplicate codes the first match wins.
            for (position = 0; position < cardSlots.length && cardSlots[position][0] != cardCode; ++position)
                ;
            if (position < cardSlots.length)
            {
                int[] existing = cardSlots[position];
                // Same target: the card keeps moving from wherever it is now, and the start point,
                // hinted flag and delay stay as they are.
                if (existing[3] == targetX && existing[4] == targetY)
                {
                    if (existing[10] != values[10] || existing[7] != values[7])
                        needsRedraw = true;
                    existing[10] = values[10];
                    existing[7] = values[7];
                }
                else
                {
                    // Copies the new target (fields 3 and 4), then makes the current position the
                    // new start, so advanceCards measures the remaining path from here.
                    System.arraycopy(values, 3, existing, 3, 2);
                    cardSlots[position][5] = cardSlots[position][1];
                    cardSlots[position][6] = cardSlots[position][2];
                    cardSlots[position][7] = movable ? 1 : 0;
                    cardSlots[position][8] = hinted ? 1 : 0;
                    cardSlots[position][10] = locked ? 1 : 0;
                    // A non-positive delay leaves any remaining countdown untouched rather than
                    // clearing it.
                    if (delay > 0)
                        cardSlots[position][9] = delay;
                    needsRedraw = true;
                }
                // An index past the end is clamped to the last slot, and a negative index skips
                // reordering.
                if (index >= cardSlots.length)
                    index = cardSlots.length - 1;
                if (index >= 0 && index != position)
                {
                    needsRedraw = true;
                    int[] row = cardSlots[position];
                    // Shifts the rows between the two positions by one toward the vacated spot.
                    // Example: position 2, index 5 moves rows 3, 4 and 5 down to 2, 3 and 4, and
                    // the old row 2 lands at 5.
                    int step = position < index ? 1 : -1;
                    while (position != index)
                    {
                        cardSlots[position] = cardSlots[position + step];
                        position += step;
                    }
                    cardSlots[index] = row;
                }
                return;
            }
        }
        needsRedraw = true;
        // Null or out-of-range indexes append; a null table starts with this row at 0.
        if (cardSlots == null)
            index = 0;
        else if (index < 0 || index > cardSlots.length)
            index = cardSlots.length;
        cardSlots = insertIntRow(cardSlots, index, values);
    }

    private void addCardSlot(int index, int cardCode, int startX, int startY, boolean movable, boolean locked, boolean hinted, int delay)
    {
        // Start equals target, so a new card appears at its place. An existing card whose target
        // differs gets this point as its new target and slides there.
        updateCardSlot(index, cardCode, startX, startY, startX, startY, movable, locked, hinted, delay);
    }

    private int distance(int dx, int dy)
    {
        // Euclidean length, truncated to int. Example: 3 and 4 give 5.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    private void drawCardSlots(CanvasDrawer painter, int boardBottom, int buttonHeight, int baseSize, int cardSize)
    {
        // Outlines for piles 8 to 11 use getCardX, so they follow any dealing offset in
        // getPileCoord.
        for (int pile = 8; pile <= 11; ++pile)
        {
            int x = getCardX(pile, cardSize);
            int y = getCardY(pile, 0, 0, adjustForWide(pile, x, cardSize, boardBottom), buttonHeight, baseSize);
            drawImage(painter, "cards_foundation_" + cardSize, x, y, 20);
        }
        // Columns 0 to 7 pass alwaysVisible as true, so their outlines stay in place during
        // dealing.
        for (int pile = 0; pile <= 7; ++pile)
        {
            int x = getPileCoord(pile, cardSize, true);
            int y = getCardPos(pile, 0, 0, adjustForWide(pile, x, cardSize, boardBottom), buttonHeight, baseSize, true);
            drawImage(painter, "cards_column_" + cardSize, x, y, 20);
        }
    }

    private void drawCard(CanvasDrawer painter, int cardCode, int x, int y, int cardSize, boolean movable, boolean locked)
    {
        // A negative code has nothing to paint.
        if (cardCode < 0)
            return;
        activity.cardRenderer.drawCardState(painter, cardCode, x, y, Settings.cardsStyle, movable, locked, cardSize);
    }

    /**
     * onDraw calls this for unlocked cards first and then for locked ones, so moving and dragged
     * cards cover resting ones. The extra layer paints only hinted cards, over the dim overlay.
     */
    private void drawCards(CanvasDrawer painter, boolean drawLocked, boolean extraLayer, int cardSize)
    {
        if (cardSlots == null)
            return;
        if (!extraLayer)
        {
            // Cards still waiting on a delay are painted first, in reverse slot order. Cards
            // already free are painted afterward in slot order, so later slots cover earlier ones.
            for (int i = cardSlots.length - 1; i >= 0; --i)
            {
                if (drawLocked == (lockedFlags[i] || i >= lockStart && i <= lockEnd) && cardSlots[i][9] > 0)
                    drawCard(painter, cardSlots[i][0], cardSlots[i][1], cardSlots[i][2], cardSize, cardSlots[i][7] != 0, cardSlots[i][10] != 0);
            }
            for (int i = 0; i < cardSlots.length; ++i)
            {
                if (drawLocked == (lockedFlags[i] || i >= lockStart && i <= lockEnd) && cardSlots[i][9] <= 0)
                    drawCard(painter, cardSlots[i][0], cardSlots[i][1], cardSlots[i][2], cardSize, cardSlots[i][7] != 0, cardSlots[i][10] != 0);
            }
        }
        else
        {
            for (int[] slot : cardSlots)
            {
                if (slot[8] > 0)
                    drawCard(painter, slot[0], slot[1], slot[2], cardSize, slot[7] != 0, slot[10] != 0);
            }
        }
    }

    /**
     * Outlines for piles 12 to 15, with alwaysVisible set so they ignore dealing offsets.
     */
    private void drawStock(CanvasDrawer painter, int boardBottom, int buttonHeight, int baseSize, int cardSize)
    {
        for (int pile = 12; pile <= 15; ++pile)
        {
            int x = getPileCoord(pile, cardSize, true);
            int y = getCardPos(pile, 0, 0, adjustForWide(pile, x, cardSize, boardBottom), buttonHeight, baseSize, true);
            drawImage(painter, "cards_stock_" + cardSize, x, y, 20);
        }
    }

    /**
     * Builds up to three labels from the move, score and timer settings. Label one sits at the
     * left edge of the columns, label two at the right edge, and label three midway between them.
     * The placeholder texts, filled with 999 or "9:00", reserve space so labels do not shift as
     * the values grow.
     */
    private void drawStatusLine(CanvasDrawer painter, int cardSize)
    {
        String[] labels = new String[0];
        String[] widthLabels = new String[0];
        if (Settings.showMoves)
        {
            labels = appendString(labels, String.format(activity.getString(R.string.text_moves), state.getGame().getMoveCount()));
            widthLabels = appendString(widthLabels, String.format(activity.getString(R.string.text_moves), 999));
        }
        if (Settings.showScore)
        {
            labels = appendString(labels, String.format(activity.getString(R.string.text_score), state.getGame().computeScore()));
            widthLabels = appendString(widthLabels, String.format(activity.getString(R.string.text_score), 999));
        }
        if (Settings.showTimer)
        {
            lastDateText = state.getGame().getElapsedText();
            labels = appendString(labels, lastDateText);
            widthLabels = appendString(widthLabels, "9:00");
        }
        int iconSize = iconSizeLarge;
        int iconHeight = getTextHeight(iconSize);
        // Paint mode is set before the empty check, so it changes even when no label is drawn.
        painter.setPaintMode(0);
        if (labels.length <= 0)
            return;
        int leftPile = getPileCoord(0, cardSize, true);
        int rightPile = getPileCoord(7, cardSize, true);
        // Min and max are used because a mirrored board puts pile 0 on the right.
        int leftEdge = Math.min(leftPile, rightPile);
        int rightEdge = Math.max(leftPile, rightPile) + cardSize;
        int statusX = leftEdge + paddingLeft;
        // In mode 0 the labels rise above the button row under the board; other modes only leave a
        // gap.
        int statusY = getBoardBottom() - iconHeight - paddingBottom2 - (layoutMode == 0 ? gap + getRoundButtonHeight() : gap);
        int widthLeft = measureTextWidth(labels[0], iconSize);
        int widthLeftPlaceholder = measureTextWidth(widthLabels[0], iconSize);
        // The left label's reserved width is the larger of the real text and its placeholder.
        int statusRight = Math.max(widthLeft, widthLeftPlaceholder);
        painter.drawNinePatch(cardBack, statusX, statusY, widthLeft, iconHeight);
        drawTextWithSize(painter, labels[0], statusX + widthLeft / 2, statusY + iconHeight / 2, 3, iconSize);
        int startX = statusX + statusRight + paddingLeft;
        if (labels.length > 1)
        {
            int widthRight = measureTextWidth(labels[1], iconSize);
            int widthRightPlaceholder = measureTextWidth(widthLabels[1], iconSize);
            widthRightPlaceholder = Math.max(widthRightPlaceholder, widthRight);
            statusX = rightEdge - widthRight - paddingLeft;
            painter.drawNinePatch(cardBack, statusX, statusY, widthRight, iconHeight);
            // Left end of the space reserved by the right label, using the wider of its text and
            // placeholder.
            int pad = rightEdge - widthRightPlaceholder - paddingLeft - paddingLeft;
            drawTextWithSize(painter, labels[1], statusX + widthRight / 2, statusY + iconHeight / 2, 3, iconSize);
            if (labels.length > 2)
            {
                int widthCenter = measureTextWidth(labels[2], iconSize);
                // Centers the middle label between the two reserved ends. Example: startX 200, pad
                // 600 and width 100 give 400 - 50 = 350.
                statusX = (pad + startX) / 2 - widthCenter / 2;
                // The middle label moves only when its start would fall within one paddingLeft of
                // the left label's reserved end.
                if (startX + paddingLeft > statusX)
                {
                    // no room between the side labels: move the middle one up a row
                    Rect padding = new Rect();
                    cardBack.getPadding(padding);
                    // Raises by one label box height, taken as the text plus nine-patch padding or
                    // the patch's minimum height if larger, plus gap. The label then restarts at
                    // the left edge.
                    statusY -= Math.max(iconHeight + padding.top + padding.bottom, cardBack.getMinimumHeight()) + gap;
                    statusX = leftEdge + paddingLeft;
                }
                painter.drawNinePatch(cardBack, statusX, statusY, widthCenter, iconHeight);
                drawTextWithSize(painter, labels[2], statusX + widthCenter / 2, statusY + iconHeight / 2, 3, iconSize);
            }
        }
    }

    /**
     * Draws the current tutorial stage text between the tutorial buttons. The left bound clears
     * the tutorial undo button when it sits bottom left, which is when the layout is not wide and
     * the stage index is not 0.
     */
    private void drawMessage(CanvasDrawer painter, int cardSize)
    {
        int left = !isWideLayout() && state.getGame().stageIndex != 0 ? undoX() + getRoundButtonWidth() : gameLeft;
        int right = okX();
        // The message area starts below a seven-card column, but never lower than two medium text
        // lines above the board bottom.
        int top = Math.min(columnBottom(getBoardBottom(), cardSize) + paddingBottom, getBoardBottom() - getTextHeight(iconSizeMedium) * 2);
        int available = getBoardBottom() - top;
        // Starts one size above medium because the loop decrements before its first try. It gives
        // up at size 3 even if the text still does not fit.
        int textSize = iconSizeMedium + 1;
        int textHeight = 0;
        int boxHeight = 0;
        boolean fits = false;
        String[] wrappedLines = new String[0];
        int boxWidth = 0;
        // shrink the text until it fits above the board bottom
        while (!fits && textSize > 3)
        {
            --textSize;
            int maxWidth = right - left - paddingBottom * 2;
            wrappedLines = wrapText(HtmlUtils.toPlainText(activity.getString(state.getGame().getStageTextId())), maxWidth, textSize);
            boxWidth = 0;
            for (String line : wrappedLines)
                boxWidth = Math.max(boxWidth, measureTextWidth(line, textSize));
            textHeight = getTextHeight(textSize);
            boxHeight = wrappedLines.length * textHeight;
            fits = boxHeight < available;
        }
        // Takes the higher of two spots, flush above the board bottom or centered on the OK and
        // undo button band, then clamps it so it never sits above top.
        int y = Math.min(getBoardBottom() - paddingBottom - boxHeight, (okY() + undoY() + getRoundButtonHeight()) / 2 - boxHeight / 2);
        y = Math.max(y, top);
        drawBackgroundPatch(painter, left + (right - left - boxWidth) / 2, y, boxWidth, boxHeight);
        painter.setPaintMode(0);
        for (int i = 0; i < wrappedLines.length; ++i)
            drawTextWithSize(painter, wrappedLines[i], left + (right - left) / 2, i * textHeight + y, 17, textSize);
    }

    /**
     * Returns the getIndex value of the pile under the point, or -1. Piles are checked from the
     * last array entry down. A pile's box spans from its first card's top to below its last card.
     * A pile where isCompactPile holds accepts any point below its top within its width.
     */
    private int findPileAt(int x, int y, int boardBottom, int buttonHeight, int baseSize, int cardSize)
    {
        SolitaireGame game = state.getGame();
        if (game == null)
            return -1;
        CardPile[] piles = game.getPiles();
        for (int i = piles.length - 1; i >= 0; --i)
        {
            CardPile pile = piles[i];
            int index = pile.getIndex();
            int count = pile.getCount();
            int left = getCardX(index, cardSize);
            int top = getCardY(index, 0, count, adjustForWide(index, left, cardSize, boardBottom), buttonHeight, baseSize);
            int right = getCardX(index, cardSize) + cardSize;
            int bottom = getCardY(index, count, count, adjustForWide(index, right, cardSize, boardBottom), buttonHeight, baseSize) + baseSize;
            if (CardRules.isCompactPile(index))
            {
                if (x >= left && x <= right && y >= top)
                    return index;
            }
            else if (x >= left && x <= right && y >= top && y <= bottom)
                return index;
        }
        return -1;
    }

    /**
     * Relies on layoutCards' slot order: piles from the last array entry to the first, and each
     * pile's cards bottom to top. A card off its target locks itself and every later slot of its
     * pile. Example: if the last pile holds 3 cards in slots 0 to 2 and slot 1 is moving, slots 1
     * and 2 are flagged.
     */
    private void computeLocked()
    {
        if (lockedFlags == null)
            lockedFlags = new boolean[52];
        else
            Arrays.fill(lockedFlags, false);
        for (int i = 0; i < cardSlots.length; ++i)
        {
            // Slots already flagged by an earlier card in the same pile are skipped.
            if (!lockedFlags[i] && (cardSlots[i][1] != cardSlots[i][3] || cardSlots[i][2] != cardSlots[i][4]))
            {
                lockedFlags[i] = true;
                CardPile[] piles = state.getGame().getPiles();
                int index = piles.length - 1;
                int total = 0;
                // Walks piles in slot order, summing counts until the pile holding slot i is
                // found.
                while (index >= 0 && total + piles[index].getCount() <= i)
                {
                    total += piles[index].getCount();
                    --index;
                }
                if (index >= 0)
                    for (int j = total + piles[index].getCount() - 1; j > i; --j)
                        lockedFlags[j] = true;
            }
        }
    }

    /**
     * Maps a slot index back to the pile array index, in slot 0, and the row in that pile, in slot
     * 1. A row below the pile's run start is raised to it, so touching a deeper card drags from
     * the start of the movable run. The output is left unchanged when no pile holds the index.
     */
    private void findDragSource(int cardIndex, int[] outCoordinates)
    {
        if (outCoordinates == null || outCoordinates.length <= 1)
            return;
        SolitaireGame game = state.getGame();
        if (game == null)
            return;
        CardPile[] piles = game.getPiles();
        int i = piles.length - 1;
        int total = 0;
        while (i >= 0 && total + piles[i].getCount() <= cardIndex)
        {
            total += piles[i].getCount();
            --i;
        }
        if (i >= 0)
        {
            outCoordinates[0] = i;
            outCoordinates[1] = Math.max(cardIndex - total, piles[i].getRunStart());
        }
    }

    private int columnBottom(int boardBottom, int cardSize)
    {
        // Bottom edge of the seventh card in a seven-card fan of column 0, used as the reference
        // column height.
        return getCardY(0, 6, 7, boardBottom, getRoundButtonHeight(), cardSize) + cardSize;
    }

    private int buttonX(int indexValue)
    {
        // A mirrored board reverses the slot order.
        int index = Settings.boardOnUsualSide ? indexValue : 3 - indexValue;
        int buttonWidth = getRoundButtonWidth();
        if (layoutMode == 0)
        {
            // Mode 0 spaces four buttons with five equal gaps. Example: width 1000 and button
            // width 100 give delta 120, so slot 1 sits at gameLeft + 220 + 120 = 340.
            int delta = (gameRight - gameLeft - buttonWidth * 4) / 5;
            return gameLeft + index * (buttonWidth + delta) + delta;
        }
        else
            return Settings.boardOnUsualSide ? gameLeft + gap : gameRight - gap - getRoundButtonWidth();
    }

    private int buttonY(int index)
    {
        int btnHeight = getRoundButtonHeight();
        if (layoutMode == 0)
            return getBoardBottom() - getRoundButtonHeight();
        else
        {
            // The column may use the full game height when it lies clear of the banner's
            // horizontal span.
            boolean roomBeside = Settings.boardOnUsualSide && gameLeft + getRoundButtonWidth() + gap <= getBannerLeft()
                    || !Settings.boardOnUsualSide && gameRight - getRoundButtonWidth() - gap >= getBannerRight();
            int delta = ((roomBeside ? gameBottom : getBoardBottom()) - gameTop - btnHeight * 4) / 5;
            // With no room the gaps drop to zero and the buttons pack together from gameTop.
            delta = Math.max(0, delta);
            return gameTop + index * (btnHeight + delta) + delta;
        }
    }

    /**
     * The result is used as a start delay in the same units advanceCards subtracts, only while
     * gameState is DEALING. For example, pile 3, card 2 waits 230, which staggers cards across
     * piles and down each pile.
     */
    private int cardTypeValue(int pile, int cardIndex)
    {
        // Returns 0 outside dealing and for piles outside 0 to 7, so updateCardSlot keeps any
        // delay already running.
        if (state.gameState == GameController.DEALING && pile >= 0 && pile <= 7)
            return pile * 10 + cardIndex * 100;
        else
            return 0;
    }

    /**
     * In layout 2, a card lying wholly outside the horizontal span from getBannerLeft() to
     * getBannerRight() may use the full gameBottom. Only the span between those limits is
     * shortened by the board bottom.
     */
    private int adjustForWide(int pile, int cardX, int cardSize, int orig)
    {
        // Columns 0 to 7 outside dealing always keep orig.
        if (layoutMode == 2 && (pile > 7 || state.gameState == GameController.DEALING) && (cardSize + cardX < getBannerLeft() || cardX > getBannerRight()))
            return gameBottom;
        return orig;
    }

    private int getCardX(int pile, int cardSize)
    {
        return getPileCoord(pile, cardSize, false);
    }

    private int getPileCoord(int pile, int cardSize, boolean alwaysVisible)
    {
        // Set while dealing, when non-fixed, non-held piles are drawn at a single stack position
        // unless alwaysVisible is passed.
        int leftPanel = state.gameState == GameController.DEALING ? 1 : 0;
        if (layoutMode == 0 || layoutMode == 1)
        {
            int width = gameRight - gameLeft - (layoutMode == 1 ? getRoundButtonWidth() + gap : 0);
            int cardsWidth = cardSize * 8;
            int free = width - cardsWidth;
            // Splits the free width into nine gaps, including the two edges. Example: width 1000
            // and card 110 give free 120, spacing 124 / 9 = 13, row width 971, and left = gameLeft
            // + 14.
            int spacing = (free + 4) / 9;
            // Below 3 pixels the edges get no gap, and the space minus 2 is split into the seven
            // inner gaps.
            if (spacing < 3)
            {
                free -= 2;
                spacing = free / 7;
            }
            int rowWidth = cardsWidth + 7 * spacing;
            int left = gameLeft + (width - rowWidth) / 2;
            // With Settings.boardOnUsualSide false the board is mirrored: pile 0 is drawn
            // rightmost and the button column sits on the right.
            if (layoutMode == 1 && Settings.boardOnUsualSide)
                left += gap + getRoundButtonWidth();
            int right = rowWidth + left;
            // During dealing these piles share the rightmost column position, or the leftmost when
            // mirrored.
            if (leftPanel != 0 && !CardRules.isFixedPile(pile) && !CardRules.isHeldPile(pile) && !alwaysVisible)
                return Settings.boardOnUsualSide ? left + (cardSize + spacing) * 7 : left;
            else if (pile >= 8 && pile <= 11)
                return Settings.boardOnUsualSide ? left + (Math.min(gap, spacing) + cardSize) * (pile - 8) : right - (Math.min(gap, spacing) + cardSize) * (pile - 8) - cardSize;
            else if (pile >= 12 && pile <= 15)
                return Settings.boardOnUsualSide ? right - (Math.min(gap, spacing) + cardSize - 1) * (pile - 12) - cardSize : left + (Math.min(gap, spacing) + cardSize - 1) * (pile - 12);
            else if (pile >= 0 && pile <= 7)
                return left + (cardSize + spacing) * (!Settings.boardOnUsualSide ? 7 - pile : pile);
        }
        else
        {
            // Mode 2 uses ten card widths: columns 0 to 7 fill positions 1 to 8, with the side
            // columns at positions 0 and 9.
            int left = gameLeft + (Settings.boardOnUsualSide ? getRoundButtonWidth() + gap : 0);
            int width = gameRight - gameLeft - getRoundButtonWidth() - gap;
            int cardsWidth = cardSize * 10;
            int spacing = Math.max(1, (width - cardsWidth - 1) / 10);
            // Centers ten cards and nine gaps in the width.
            int margin = (width - (cardsWidth + 9 * spacing)) / 2;
            if (leftPanel != 0 && !alwaysVisible && !CardRules.isFixedPile(pile))
                if (Settings.boardOnUsualSide)
                    return gameRight - margin - cardSize;
                else
                    return left + margin;
            else if (pile >= 0 && pile <= 7)
                if (Settings.boardOnUsualSide)
                    return left + margin + (cardSize + spacing) * (pile + 1);
                else
                    return left + margin + (cardSize + spacing) * (8 - pile);
            else if (pile >= 8 && pile <= 11)
                if (Settings.boardOnUsualSide)
                    return margin + left;
                else
                    return gameRight - getRoundButtonWidth() - gap - margin - cardSize;
            else if (pile >= 12 && pile <= 15)
                if (Settings.boardOnUsualSide)
                    return gameRight - margin - cardSize;
                else
                    return gameLeft + margin;
        }
        // Reached for piles outside 0 to 15.
        return 0;
    }

    private int getCardY(int pile, int cardIndex, int count, int boardBottom, int buttonHeight, int cardSize)
    {
        return getCardPos(pile, cardIndex, count, boardBottom, buttonHeight, cardSize, false);
    }

    /**
     * The cardSize argument is the card height, since callers pass baseSize. While dealing, mode 2
     * puts the stack on the fourth side row and other modes use the top row.
     */
    private int getCardPos(int pile, int cardIndex, int count, int boardBottom, int buttonHeight, int cardSize, boolean alwaysVisible)
    {
        int result = gameTop + gap;
        if (state.gameState == GameController.DEALING && !CardRules.isFixedPile(pile) && !CardRules.isHeldPile(pile) && !alwaysVisible)
        {
            if (layoutMode == 2)
            {
                int spacing = Math.max(1, (boardBottom - gameTop - cardSize * 4) / 5);
                return gameTop + spacing + (spacing + cardSize) * 3;
            }
        }
        else if (layoutMode == 2)
        {
            if (pile < 0 || pile > 7)
            {
                // Four side slots share the height equally; piles 8 and 12 each take the first row
                // of their column. Example: pile 10 is on row 2.
                int spacing = Math.max(1, (boardBottom - gameTop - cardSize * 4) / 5);
                int first = pile < 12 ? 8 : 12;
                return gameTop + spacing + (pile - first) * (cardSize + spacing);
            }
            result += getCardSpacing(cardIndex, count, boardBottom - result, cardSize);
        }
        else if (pile < 0 || pile > 7)
            return result;
        else
        {
            int extra1 = cardSize * 2;
            int extra2 = gameTop + extra1 + cardSize / 2;
            // Columns start one and a half card heights down when about 6.4 further card heights
            // still fit below that point; otherwise they start one card height plus gap down.
            if (extra2 + gap + extra1 / 5 * 16 <= boardBottom)
                result += cardSize * 3 / 2;
            else
                result += gap + cardSize;
            // Mode 0 removes the button row from the height the fan may use.
            int available = boardBottom - (layoutMode != 0 ? 0 : buttonHeight) - result;
            result += getCardSpacing(cardIndex, count, available, cardSize);
        }
        return result;
    }

    private int getCardSpacing(int cardIndex, int count, int available, int cardSize)
    {
        // Each row steps down by two fifths of the card, or less if the whole fan must fit in
        // available. Example: card 100, available 800 and count 21 give min(40, 700 / 20) = 35, so
        // row 5 sits 175 down. Row 0 or piles with fewer than 2 cards get 0.
        return cardIndex > 0 && count >= 2 ? cardIndex * Math.min(cardSize * 2 / 5, (available - cardSize) / (count - 1)) : 0;
    }

    private boolean hasDragSource()
    {
        return dragColumn >= 0 && dragRow >= 0;
    }

    /**
     * Only mode 2 narrows the banner. If four rows of cards plus a full-width banner overflow
     * gameBottom, it tries a banner that clears the button column. If that still overflows, it
     * falls back to eight card widths.
     */
    private int getBannerWidth(int layout)
    {
        int width = gameRight - gameLeft;
        if (layout == 2)
        {
            int cardSize = (width - getRoundButtonWidth() - gap - 1) / 10 - 1;
            int cardHeight = (int) (cardSize / aspectRatio);
            int maxWidth = cardSize * 8;
            // Each of the four rows is a card height or a button plus gap, whichever is taller;
            // the banner height comes from the AdSize measured for that width.
            int sr1Height = gameTop + Math.max(cardHeight, getRoundButtonWidth() + gap) * 4 + activity.uiLayout.measure(width).getHeightInPixels(activity);
            if (sr1Height > gameBottom)
            {
                int narrowWidth = width - getRoundButtonWidth() - gap * 2;
                int sr2Height = gameTop + cardHeight * 4 + activity.uiLayout.measure(narrowWidth).getHeightInPixels(activity);
                if (sr2Height <= gameBottom)
                    return narrowWidth;
                return maxWidth;
            }
        }
        return width;
    }

    /**
     * Returns true when any card moved this call; delay countdowns alone do not count.
     */
    private boolean advanceCards(int elapsedMillis)
    {
        boolean changed = false;
        for (int i = 0; i < cardSlots.length; ++i)
        {
            int delay = cardSlots[i][9];
            if (delay > 0)
            {
                // A delayed card only counts down this frame and starts moving on a later frame.
                cardSlots[i][9] = delay - elapsedMillis;
                continue;
            }
            int curX = cardSlots[i][1], curY = cardSlots[i][2];
            int targetX = cardSlots[i][3], targetY = cardSlots[i][4];
            if (curX == targetX && curY == targetY)
                continue;
            // Position is target + (start - target) * remaining / total, so the card stays on the
            // straight start-to-target line and lands exactly when remaining reaches 0.
            int remaining = distance(curX - targetX, curY - targetY);
            int total = distance(cardSlots[i][5] - cardSlots[i][3], cardSlots[i][6] - cardSlots[i][4]);
            int speed = state.getGame().stageActive ? Math.min(40, Settings.cardSpeed) : Settings.cardSpeed;
            // Step is half the longer screen side times elapsed over (100 - speed) * 10 + 1.
            // Example: side 1280, 16 ms and speed 50 give 640 * 16 / 501 = 20 pixels. A tutorial
            // stage caps speed at 40, and the step is at least 1.
            int step = Math.max(1, Math.max(screenWidth, screenHeight) / 2 * elapsedMillis / ((100 - speed) * 10 + 1));
            remaining = Math.max(remaining - step, 0);
            cardSlots[i][1] = targetX + (cardSlots[i][5] - targetX) * remaining / total;
            cardSlots[i][2] = targetY + remaining * (cardSlots[i][6] - targetY) / total;
            changed = true;
        }
        return changed;
    }

    /**
     * Restarts the idle timer on every call but dispatches the keep-screen-on flag only when it is
     * not already applied.
     */
    private void resetKeepAwake()
    {
        keepAwakeStart = System.currentTimeMillis();
        if (keepScreenOn)
        {
            activity.dispatch(UiCommand.SET_FLAG_KEEP_SCREEN_ON);
            keepScreenOn = false;
        }
    }

    private int pauseX()
    {
        return buttonX(0);
    }

    private int pauseY()
    {
        return buttonY(0);
    }

    /**
     * The tutorial branch handles only releases on its OK and back buttons and shows a toast for
     * anything else. The game branch runs card pressing, dragging and tapping first, then checks
     * the four round buttons on release. A long press opens the menu in both branches.
     */
    private void handleTouch(int boardBottom, int buttonHeight, int baseSize, int cardSize)
    {
        if (released)
            resetKeepAwake();
        if (state.getGame().stageActive)
        {
            if (released)
            {
                if (isInsideRoundButton(okX(), okY()))
                {
                    activity.sounds.play(R.raw.tsound10);
                    state.finishTutorialStage();
                    needsRedraw = true;
                    return;
                }
                else if (state.getGame().stageIndex > 0 && isInsideRoundButton(undoX(), undoY()))
                {
                    activity.sounds.play(R.raw.tsound10);
                    state.previousTutorialStage();
                    needsRedraw = true;
                    return;
                }
                else
                    activity.dispatch(UiCommand.SHOW_TOAST, R.string.text_tutorial_move);
            }
            if (longPressed)
                activity.dispatch(UiCommand.MENU);
        }
        else
        {
            // A press while the hint overlay is shown (SHOWING_HINTS) only returns to play. The
            // same touch does not also start a drag.
            if (state.gameState == GameController.SHOWING_HINTS && pressed)
            {
                state.gameState = GameController.IN_GAME;
                return;
            }
            else if (state.gameState == GameController.IN_GAME && (pressed || held || released))
            {
                if (pressed)
                {
                    touchDownX = touchX = currentX;
                    touchDownY = touchY = currentY;
                    isDragging = false;
                }
                else if (held)
                {
                    touchX = currentX;
                    touchY = currentY;
                }
                if (cardSlots != null)
                {
                    // A press turns into a drag only while held, with a source set, once the
                    // Manhattan travel exceeds dragThreshold.
                    if (!isDragging && held && hasDragSource() && Math.abs(touchX - touchDownX) + Math.abs(touchY - touchDownY) > dragThreshold)
                        isDragging = true;
                    int cardIndex;
                    // Searches from the last slot down so the card painted on top wins. The hit
                    // box is cardSize wide and baseSize tall.
                    for (cardIndex = cardSlots.length - 1; cardIndex >= 0; --cardIndex)
                        if (currentX >= cardSlots[cardIndex][1] && currentX < cardSlots[cardIndex][1] + cardSize && currentY >= cardSlots[cardIndex][2] && currentY < cardSlots[cardIndex][2] + baseSize)
                            break;
                    if (pressed && !isDragging)
                        if (cardIndex < 0)
                            resetDrag();
                        else
                        {
                            // Negatives left by findDragSource mean the card maps to no pile, so
                            // the drag is cancelled.
                            dragOrigin[0] = dragOrigin[1] = -1;
                            findDragSource(cardIndex, dragOrigin);
                            if (dragOrigin[0] < 0 || dragOrigin[1] < 0)
                                resetDrag();
                            else
                                setDragOrigin(dragOrigin[0], dragOrigin[1]);
                        }
                    // On release, a drag drops on the pile under the finger, which findPileAt
                    // reports as -1 when there is none. A tap without a drag asks the controller
                    // to auto-move the pile.
                    if (released && hasDragSource())
                    {
                        showRepeatHint = true;
                        if (isDragging)
                        {
                            showHintPending = true;
                            if (state.gameState == GameController.IN_GAME)
                                state.moveCards(dragColumn, dragRow, findPileAt(currentX, currentY, boardBottom, buttonHeight, baseSize, cardSize));
                        }
                        else if (state.gameState == GameController.IN_GAME)
                        {
                            state.autoMoveFromPile(dragColumn);
                            ++moveCount;
                        }
                        resetDrag();
                    }
                }
            }
            else
                resetDrag();
            if (released)
            {
                // Clears the drag again so a release over a button never leaves a source behind.
                resetDrag();
                if (isInsideRoundButton(pauseX(), pauseY()))
                {
                    activity.sounds.play(R.raw.tsound10);
                    activity.dispatch(UiCommand.MENU);
                    return;
                }
                else if (isInsideRoundButton(undoButtonX(), undoButtonY()))
                {
                    activity.sounds.play(R.raw.tsound10);
                    // Undo plays the sound in any state but acts only in IN_GAME.
                    if (state.gameState == GameController.IN_GAME)
                        state.undoMove();
                    return;
                }
                else if (isInsideRoundButton(buttonX(2), buttonY(2)))
                {
                    activity.sounds.play(R.raw.tsound10);
                    activity.dispatch(UiCommand.DIALOG_GAME_ACTIONS);
                    return;
                }
                else if (isInsideRoundButton(buttonX(1), buttonY(1)))
                {
                    // The hint button switches to SHOWING_HINTS, and plays its sound, only from
                    // IN_GAME.
                    if (state.gameState == GameController.IN_GAME)
                    {
                        activity.sounds.play(R.raw.tsound10);
                        state.setState(GameController.SHOWING_HINTS);
                    }
                    return;
                }
            }
            if (longPressed)
                activity.dispatch(UiCommand.MENU);
        }
    }

    @Override
    public void requestRedraw()
    {
        needsRedraw = true;
        // Recomputes gap and marks the layout for a full rebuild, so the next frame re-places
        // every card without sliding.
        gap = Math.max(1, computeGridStep(1, 320));
        adsDisabled = adsDisabled || !isPortraitLayout();
        showAd();
        needsLayout = true;
    }

    @Override
    public void onFrame(int animInterval)
    {
        // Recorded so a state change made anywhere in this frame forces a redraw at the end.
        int initState = state.gameState;
        int boardBottom = getBoardBottom();
        int buttonHeight = getRoundButtonHeight();
        layoutMode = getLayoutMode();
        int cardSize = getCardWidth();
        int baseSize = getBaseCardSize();
        // Touch runs first so layoutCards sees this frame's drag offsets.
        handleTouch(boardBottom, buttonHeight, baseSize, cardSize);
        // let the screen turn off after two idle minutes
        if (!keepScreenOn && !pressed && !held && keepAwakeStart + 120000L < System.currentTimeMillis())
        {
            keepScreenOn = true;
            activity.dispatch(UiCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
        // The controller's state, layout and animation update under one lock on it, so other code
        // synchronizing on that object does not see a half-built frame.
        synchronized (state)
        {
            updateTouchState();
            if (state.tick(animInterval))
                needsRedraw = true;
            boolean moving = layoutCards(animInterval, boardBottom, buttonHeight, baseSize, cardSize);
            // A rebuild or movement forces a redraw only when time has advanced.
            if (animInterval > 0 && moving)
                needsRedraw = true;
            if (!moving && state.gameState == GameController.IN_GAME)
                animating = false;
            state.setCardsMoving(moving);
            if (Settings.showTimer && (lastDateText == null || !lastDateText.equals(state.getGame().getElapsedText())))
                needsRedraw = true;
            // The guide sound plays while the opening animation runs before the first move with
            // fresh hints, at most once per 50 ms.
            if (state.gameState == GameController.IN_GAME && state.getGame().getMoveCount() == 0 && !state.getGame().areHintsStale() && isAnimating() && animating && Math.abs(System.currentTimeMillis() - lastSoundTime) > 50L)
            {
                lastSoundTime = System.currentTimeMillis();
                activity.sounds.play(R.raw.guide);
            }
            // First-game tips appear only when nothing moves. The tap tip appears at the fifth
            // move past lastStageLimit after a drag, and the repeat tip at the tenth.
            if (Settings.gamesPlayed == 1 && state.gameState == GameController.IN_GAME && !isAnimating())
            {
                if (showHintPending && moveCount < 2 && state.getGame().getMoveCount() - state.getGame().lastStageLimit == 5)
                {
                    showHintPending = false;
                    activity.dispatch(UiCommand.DIALOG_TEXT, R.string.tip_tap_card);
                }
                else if (showRepeatHint && !adsDisabled && state.getGame().getMoveCount() - state.getGame().lastStageLimit == 10)
                {
                    showRepeatHint = false;
                    activity.dispatch(UiCommand.DIALOG_TEXT, R.string.tip_repeat_move);
                }
            }
        }
        if (state.gameState != initState)
            needsRedraw = true;
    }

    /**
     * Returns a gravity and an x offset. In mode 2, when the tip fits beside the button column, it
     * is centered in the space beside that column; otherwise it is centered at the bottom.
     */
    public int[] getTipLocation(int measuredWidth, int measuredHeight)
    {
        if (getLayoutMode() == 2 && getRoundButtonWidth() + measuredWidth < gameRight - gameLeft)
            return new int[]{Gravity.LEFT | Gravity.BOTTOM, (gameRight - gameLeft - gap - measuredWidth - getRoundButtonWidth()) / 2 + (Settings.boardOnUsualSide ? getRoundButtonWidth() + gap : 0)};
        return new int[]{Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0};
    }

    public boolean isAnimating()
    {
        // No slots yet counts as animating, so callers wait for the first layout.
        if (cardSlots == null)
            return true;
        for (int[] slot : cardSlots)
        {
            if (slot[9] > 0 || slot[1] != slot[3] || slot[2] != slot[4])
                return true;
        }
        return false;
    }

    public int getLayoutMode()
    {
        int layout = 0;
        int bestSize = 0;
        for (int m = 0; m < 3; ++m)
        {
            int size = computeCardSize(m, false);
            if (size >= bestSize)
            {
                layout = m;
                bestSize = size;
            }
        }
        return layout;
    }

    public int getBaseCardSize()
    {
        // Uses the reference sizing, which ignores the banner, for the current layoutMode.
        return activity.cardRenderer.cardHeight(computeCardSize(layoutMode, true));
    }

    public int getCardWidth()
    {
        return activity.cardRenderer.clampSize(computeCardSize(layoutMode, true));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Removes the keep-screen-on flag only if it is applied.
        if (!keepScreenOn)
        {
            keepScreenOn = true;
            activity.dispatch(UiCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns the straight-line pixel distance between the top-card spots of two piles. It also
     * reassigns layoutMode as a side effect.
     */
    public int distanceBetween(int pileA, int pileB)
    {
        int boardBottom = getBoardBottom();
        int buttonHeight = getRoundButtonHeight();
        layoutMode = getLayoutMode();
        int cardSize = computeCardSize(layoutMode, true);
        int baseSize = getBaseCardSize();
        return distance(getCardX(pileA, cardSize) - getCardX(pileB, cardSize), getCardY(pileA, 0, 0, boardBottom, buttonHeight, baseSize) - getCardY(pileB, 0, 0, boardBottom, buttonHeight, baseSize));
    }

    @Override
    public void onFocusChanged(boolean value)
    {
        // Only acts when the navigation bar is meant to be hidden.
        if (!Settings.navigationBarShown)
            if (value)
                activity.uiLayout.hideSystemBars();
            else
                activity.uiLayout.updateSystemBars();
    }

    @Override
    public void onHide()
    {
        super.onHide();
        if (!Settings.navigationBarShown)
            activity.uiLayout.hideSystemBars();
    }

    public int getBannerLeft()
    {
        return activity.uiLayout.bannerLeft();
    }

    public int getBannerRight()
    {
        return activity.uiLayout.bannerRight();
    }

    @Override
    public void onScreenResumed()
    {
        super.onScreenResumed();
        applyUiMode(activity);
        resetKeepAwake();
        activity.adManager.refresh();
    }

    public int getBoardBottom()
    {
        // The banner layout's board bottom, less one gap.
        return activity.uiLayout.boardBottom() - gap;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onScreenPaused()
    {
        super.onScreenPaused();
        activity.dispatch(UiCommand.HIDE_AD);
    }

    public int getExtraSpace()
    {
        // Height below the board, plus the button row in mode 0.
        return screenHeight - getBoardBottom() + (layoutMode == 0 ? getRoundButtonHeight() : 0);
    }

    public void onLayoutCompleted()
    {
        // Binds state from the activity's controller; every later step here and all later frames
        // read it.
        animating = (state = activity.gameController).gameState == GameController.DEALING;
        cardBack = (NinePatchDrawable) getDrawable(R.drawable.card_back);
        gap = Math.max(1, computeGridStep(1, 320));
        // The drag threshold is ten grid steps at the same 320 reference used for gap.
        dragThreshold = computeGridStep(10, 320);
        lockStart = lockEnd = -1;
        Rect padding = new Rect();
        cardBack.getPadding(padding);
        paddingLeft = padding.left;
        paddingBottom2 = padding.bottom;
        resetDrag();
        layoutMode = getLayoutMode();
        // Runs after gap, padding and layoutMode are set, because the geometry reads them; an
        // interval of 0 places cards without moving them.
        layoutCards(0, getBoardBottom(), getRoundButtonHeight(), getBaseCardSize(), getCardWidth());
        showAd();
        adsDisabled = !isPortraitLayout();
        state.getGame().setListener(this);
        state.scheduleNext(true, true, true);
    }

    /**
     * Builds one slot per card, walking piles from the last array entry to the first.
     * computeLocked and findDragSource depend on that order. It then advances the animation.
     * Returns true if the table was rebuilt or any card moved.
     */
    public boolean layoutCards(int animInterval, int boardBottom, int buttonHeight, int baseSize, int cardSize)
    {
        boolean result = needsLayout;
        if (needsLayout)
        {
            needsLayout = false;
            cardSlots = null;
        }
        if (state.getGame().stageActive && state.gameState != GameController.DEALING)
        {
            // leave room below the columns for the tutorial message
            int minPlayY = Math.max(boardBottom - paddingBottom - getTextHeight(iconSizeMedium) * 2, screenHeight / 5);
            // Lowers the board bottom one pixel at a time. It stops at minPlayY even if the
            // columns still reach below it.
            while (boardBottom > minPlayY && columnBottom(boardBottom, baseSize) > minPlayY)
                --boardBottom;
        }
        SolitaireGame logicGame = state.getGame();
        lockEnd = -1;
        lockStart = -1;
        if (logicGame != null)
        {
            // The hint shows only in SHOWING_HINTS, and a pending hint request hides it for this
            // pass.
            Move hint = state.gameState == GameController.SHOWING_HINTS ? state.getGame().currentHint() : null;
            if (hintPending)
                hint = null;
            CardPile[] piles = logicGame.getPiles();
            // Holds the next card each foundation needs, indexed by code / 13. Example: a
            // foundation topped by 14 sets entry 1 to 15, so card 15 gets the locked mark. A king
            // sets -1, which marks nothing.
            int[] foundationTops = new int[]{0, 13, 26, 39};
            if (Settings.highlightLowCards)
                for (int i = 8; i <= 11; ++i)
                {
                    CardPile pile = piles[i];
                    if (pile.getCount() <= 0)
                        continue;
                    int top = pile.getTopCard();
                    foundationTops[top / 13] = CardPile.isKing(top) ? -1 : top + 1;
                }
            int slotIndex = 0;
            for (int i = piles.length - 1; i >= 0; --i)
            {
                CardPile pile = piles[i];
                int[] pileCards = pile.getCards();
                int count = pile.getCount();
                int pileIndex = pile.getIndex();
                int movableFrom = pile.getRunStart();
                if (count <= 0)
                    continue;
                for (int m = 0; m < count; ++m)
                {
                    int drawX, drawY;
                    boolean hinted = false;
                    // The top getCardCount cards of the hint's source are drawn on the target pile
                    // as if already moved. Example: a 5-card source with a 2-card hint puts rows 3
                    // and 4 on rows 4 and 5 of the target's 6-card fan.
                    if (hint != null && hint.getSource() == pileIndex && m >= count - hint.getCardCount())
                    {
                        hinted = true;
                        int fromIndex = hint.getTarget();
                        CardPile fromPile = piles[fromIndex];
                        int cardOffset = m - (count - hint.getCardCount());
                        int finalCount = fromPile.getCount();
                        drawX = getCardX(fromIndex, cardSize);
                        int bb = adjustForWide(fromIndex, drawX, cardSize, boardBottom);
                        drawY = getCardY(fromIndex, finalCount + cardOffset, finalCount + hint.getCardCount(), bb, buttonHeight, baseSize);
                    }
                    else
                    {
                        drawX = getCardX(pileIndex, cardSize);
                        int bb = adjustForWide(pileIndex, drawX, cardSize, boardBottom);
                        drawY = getCardY(pileIndex, m, count, bb, buttonHeight, baseSize);
                    }
                    // Dragged cards follow the finger and their slot range is kept for the top
                    // paint pass. When a banner is shown, a card dragged over it is lifted above
                    // the board bottom.
                    if (isDragging && hasDragSource() && dragColumn == pileIndex && m >= dragRow)
                    {
                        if (lockStart < 0)
                            lockStart = slotIndex;
                        if (lockEnd < slotIndex)
                            lockEnd = slotIndex;
                        drawX += touchX - touchDownX;
                        drawY += touchY - touchDownY;
                        if (activity.uiLayout.isShown() && drawY + baseSize > boardBottom && drawX + cardSize >= getBannerLeft() && drawX <= getBannerRight())
                            drawY = Math.min(drawY, getBoardBottom() - baseSize - gap);
                    }
                    boolean locked = Settings.highlightLowCards && !animating && ArrayUtils.contains(foundationTops, pileCards[m]);
                    boolean movable = !Settings.dimUnmovableCards || animating || m >= movableFrom;
                    // Slot order here must match layout order, since updateCardSlot reorders rows
                    // to slotIndex.
                    addCardSlot(slotIndex++, pileCards[m], drawX, drawY, movable, locked, hinted, cardTypeValue(pileIndex, m));
                }
            }
        }
        if (hintPending)
        {
            hintPending = false;
            // A 20000 ms step lands every card at once.
            return advanceCards(20000) || result;
        }
        if (animInterval > 0)
            return advanceCards(animInterval) || result;
        return result;
    }

    /**
     * Takes a width limit and a height limit for the layout and returns the smaller of the width
     * limit and the height limit times aspectRatio. Example: mode 0, width 800, height 1000,
     * button 100 and gap 4 give 99 and 197, then min(99, 150) = 99. Without refHeight and with a
     * banner shown, the banner's height is removed first.
     */
    public int computeCardSize(int layout, boolean refHeight)
    {
        int gap = this.gap;
        int gameHeight = gameBottom - gameTop;
        int availHeight;
        int availWidth;
        if (!refHeight && activity.uiLayout.isShown())
        {
            AdSize sp = activity.uiLayout.measure(getBannerWidth(layout));
            availHeight = gameHeight - sp.getHeightInPixels(activity);
            availWidth = sp.getWidthInPixels(activity);
        }
        else
        {
            availHeight = getBoardBottom() - gameTop;
            availWidth = getBannerRight() - getBannerLeft();
        }
        int[] result = new int[2];
        int availWidthLocal = gameRight - gameLeft;
        if (layout == 0)
        {
            result[0] = availWidthLocal / 8 - 1;
            // Mode 0 fits about 4.4 card heights under the button row and three gaps.
            result[1] = (int) ((availHeight - getRoundButtonHeight() - 1 - gap * 3) / 4.4) - gap;
        }
        else if (layout == 1)
        {
            result[0] = (availWidthLocal - gap - getRoundButtonWidth() - 1) / 8 - 1;
            result[1] = (int) ((availHeight - 1 - gap) / 4.4) - gap;
        }
        else if (layout == 2)
        {
            result[0] = (availWidthLocal - getRoundButtonWidth() - gap - 1) / 10 - 1;
            // Mode 2 also caps the card at a quarter of the height for four side rows. That height
            // is the full game height when the banner fits beside the button column and two cards.
            result[1] = Math.min((int) ((availHeight - 1) / 3.4), ((getRoundButtonWidth() + result[0] * 2 + availWidth <= availWidthLocal ? gameBottom - gameTop : availHeight) - 1) / 4) - gap;
        }
        if (refHeight && !isPortraitLayout())
            result[0] -= result[0] / 40;
        return Math.min(result[0], (int) (result[1] * aspectRatio));
    }

    public void requestHint()
    {
        hintPending = true;
    }

    public void applyUiMode(MainActivity activity)
    {
        if (!Settings.navigationBarShown)
            activity.uiLayout.updateSystemBars();
    }

    /**
     * Painting order sets the layering: background, buttons, pile outlines, then unlocked and
     * locked cards, and hinted cards over a dim overlay. The status line and tutorial items come
     * last. computeLocked must run right before drawCards, because it reads the current slot
     * positions.
     */
    @Override
    public void onDraw(CanvasDrawer painter)
    {
        int boardBottom = getBoardBottom();
        int buttonHeight = getRoundButtonHeight();
        layoutMode = getLayoutMode();
        int cardSize = computeCardSize(layoutMode, true);
        int baseSize = getBaseCardSize();
        drawBackground(painter);
        if (!state.getGame().stageActive)
        {
            drawRoundButtonLabel(painter, "key_pause", pauseX(), pauseY());
            drawRoundButtonLabel(painter, "key_hint", buttonX(1), buttonY(1));
            drawRoundButtonLabel(painter, "key_restart", buttonX(2), buttonY(2));
            drawRoundButtonLabel(painter, "key_undo", undoButtonX(), undoButtonY());
        }
        drawCardSlots(painter, boardBottom, buttonHeight, baseSize, cardSize);
        drawStock(painter, boardBottom, buttonHeight, baseSize, cardSize);
        computeLocked();
        drawCards(painter, false, false, cardSize);
        drawCards(painter, true, false, cardSize);
        if (state.gameState == GameController.SHOWING_HINTS)
        {
            drawDimOverlay(painter);
            drawCards(painter, true, true, cardSize);
        }
        if (state.gameState != GameController.YOU_WIN && !state.getGame().stageActive)
            drawStatusLine(painter, cardSize);
        if (state.getGame().stageActive)
        {
            drawRoundButtonLabel(painter, "key_OK", okX(), okY());
            if (state.getGame().stageIndex > 0)
                drawRoundButtonLabel(painter, "key_undo", undoX(), undoY());
            // The message gets the base card height, which drawMessage uses to find the column
            // bottom.
            drawMessage(painter, baseSize);
        }
        drawSystemBarInsets(painter);
    }

    /**
     * Both indexes at -1 make hasDragSource false.
     */
    public void resetDrag()
    {
        dragColumn = -1;
        dragRow = -1;
        isDragging = false;
        touchX = touchY = touchDownY = touchDownX = 0;
    }

    public void showAd()
    {
        // The banner width follows the current best layout.
        activity.dispatch(UiCommand.DISPLAY_AD, getBannerWidth(getLayoutMode()));
    }
}
