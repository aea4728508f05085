/*
 * Lays out, draws and handles taps on a menu screen built on CanvasFragment: large labelled
 * buttons, round buttons, and a bar of other-game icons along the bottom in portrait or the right
 * edge in landscape. Item indices below 7 map to menuActions, while higher ones map to other
 * games. Every position, size and hit test is derived from the index through getItemX, getItemY,
 * getItemWidth and getItemHeight. onLayoutCompleted must run before drawing, because it loads the
 * bar backgrounds that layoutButtons and the size methods read. onFrame scrolls the bar by itself
 * until the user drags it, and on release it dispatches the command of the first enabled item
 * under the touch.
 */
package app.board;

import app.freecell.screen.GameConfig;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.CanvasDrawer;
import com.karmangames.freecell.utils.NinePatchUtils;

public class MenuBoardLayout extends CanvasFragment {

    // actions of the first seven menu items
    protected UiCommand[] menuActions = { UiCommand.GAME,
            UiCommand.DIALOG_ASK_NEW_GAME, UiCommand.STATS, UiCommand.HELP, UiCommand.SETTINGS,
            UiCommand.DIALOG_SUPPORT, UiCommand.BUY };

    // number of large buttons with a text label
    protected int primaryCount = 3;

    // seven menu items followed by the other games
    protected int itemCount = 7 + GameConfig.gamePackages.length;

    /**
     * Bitmap keys by item index: the first three are large button icons, the next four go to
     * drawRoundButtonLabel, and entry i from 7 on is the icon of the game whose label is
     * other_games[i - 7].
     */
    protected String itemKeys[] = { "icons_menu_continue", "icons_menu_new_game", "icons_menu_statistics",
            "key_help", "key_options", "key_support", "key_dollar",
            // other games
            "menu_spider", "menu_solitaire", "menu_hearts", "menu_spades", "menu_canasta",
            "menu_euchre", "menu_pinochle" };

    // labels of the large buttons
    protected int labelResIds[] = { R.string.menu_continue, R.string.menu_new_game, R.string.menu_statistics };

    // largest text size that fits into the button background
    protected int fontSize;

    // vertical offset of the button label from the top of its icon
    private int labelY;

    // half the difference between the top and bottom padding of the bar background
    protected int offsetY;

    // width taken up by the left and right padding of the button background
    private int paddingSum;

    /**
     * Nine-patch behind the large buttons' labels, rebuilt by layoutButtons from the menu_button
     * bitmap.
     */
    protected NinePatchDrawable buttonBackground;
    // background of the bar with the other games in portrait layout
    private NinePatchDrawable topBackground;
    // background of the bar with the other games in landscape layout
    private NinePatchDrawable sideBackground;
    private NinePatchDrawable headerBackground;
    // whether the bar with the other games still scrolls by itself
    private boolean scrollable;
    // scroll position of the bar with the other games in pixels
    private double scrollOffset;

    /**
     * While true, a released touch dispatches nothing.
     */
    public boolean finished;

    @Override
    public void requestRedraw() {
        super.requestRedraw();

        // Button metrics depend on bitmaps and screen size, so each redraw request recomputes
        // them.
        layoutButtons();
    }

    /**
     * Zero unless hasExtraRow; otherwise the larger of the header's padded text height at
     * iconSizeLarge and the nine-patch's minimum height.
     */
    private int computeHeaderHeight() {
        if (!hasExtraRow())
            return 0;

        Rect r = new Rect();
        headerBackground.getPadding(r);
        return Math.max(getTextHeight(iconSizeLarge) + r.top + r.bottom, headerBackground.getMinimumHeight());
    }

    private void layoutButtons() {
        Bitmap b = activity.cardRenderer.getBitmap("menu_button");
        int middleW = b.getWidth() / 2;
        int middleH = b.getHeight() / 2;
        int width = b.getWidth();
        int height = b.getHeight();

        Resources r = activity.getResources();
        // Padding is 5/12 of the bitmap width on each side and 3/20 of its height at top and
        // bottom; a 120x40 bitmap gives 50 left and right and 6 top and bottom.
        buttonBackground = NinePatchUtils.build(r, b, middleW, width - middleW - 1, middleH, height - middleH - 1, 5 * width / 12,
                5 * width / 12, 3 * height / 20, 3 * height / 20);
        // build it without resources when the scaled patch gets taller than the bitmap
        if (buttonBackground.getMinimumHeight() > height)
            buttonBackground = NinePatchUtils.build(null, b, middleW, width - middleW - 1, middleH,
                    height - middleH - 1, 5 * width / 12, 5 * width / 12, 3 * height / 20, 3 * height / 20);

        Rect padding = new Rect();
        topBackground.getPadding(padding);
        offsetY = (padding.top - padding.bottom) / 2;

        buttonBackground.getPadding(padding);

        paddingSum = padding.left + padding.right;
        // The label top is the smaller of two offsets into the first icon: 9/10 of its height less
        // half the button's minimum height, or 3/4 of its height. An icon 200 high with a minimum
        // height of 40 gives min(160, 150) = 150.
        labelY = Math.min(getImageHeight(itemKeys[0]) * 9 / 10 - buttonBackground.getMinimumHeight() / 2,
                getImageHeight(itemKeys[0]) * 3 / 4);

        int textHeight = buttonBackground.getMinimumHeight() - padding.bottom - padding.top;
        // Counts down from iconSizeMedium to the first size whose text height fits the button's
        // padded content height; if none fits, fontSize ends at 0.
        for (fontSize = iconSizeMedium; fontSize > 0; fontSize--) {
            if (getTextHeight(fontSize) <= textHeight) {
                break;
            }
        }
    }

    @Override
    public void onLayoutCompleted() {
        activity.dispatch(UiCommand.REMOVE_FLAG_KEEP_SCREEN_ON);

        finished = false;
        // Each new layout lets the bar scroll by itself again, even after an earlier drag stopped
        // it.
        scrollable = true;

        // These must be loaded before layoutButtons, which reads topBackground's padding.
        topBackground = (NinePatchDrawable) getDrawable(R.drawable.menu_bar_portrait);
        sideBackground = (NinePatchDrawable) getDrawable(R.drawable.menu_bar_landscape);

        layoutButtons();
    }

    /**
     * Main drawing handler of the board.
     *
     * @param g
     */
    @Override
    public void onDraw(CanvasDrawer g) {
        drawBackground(g);
        drawSystemBarInsets(g);

        if (isBarVisible()) {
            if (isPortraitLayout()) {
                g.drawNinePatchArea(topBackground, 0, screenHeight - getBarHeight(), screenWidth, getBarHeight());
            } else {
                g.drawNinePatchArea(sideBackground, screenWidth - getBarHeight(), 0, getBarHeight(), screenHeight);
            }
        }

        for (int i = 0; i < itemCount; i++) {
            if (isItemEnabled(i)) {
                drawItem(g, i, getItemX(i), getItemY(i));
            }
        }
    }

    private boolean isBarVisible() {
        return activity.purchaseState.isVisible();
    }

    // logical movement handlers
    @Override
    public void onFrame(int deltaTime) {
        if (isBarVisible()) {
            // A touch on the bar both moves it and turns automatic scrolling off until the next
            // layout.
            if (handleDrag()) {
                scrollable = false;
            } else if (scrollable) {
                // Speed scales with the shorter screen side: 16 ms on a 1080-pixel side moves 16 *
                // 1080 / 30000, about 0.58 pixels. The sign is negative only in portrait with
                // left-to-right text.
                scrollOffset += deltaTime
                        * Math.min(screenWidth, screenHeight)
                        / 30000.0
                        * (isPortraitLayout() && !isRtl() ? -1 : 1);
                needsRedraw = true;
            }
        }

        if (released && !finished) {
            int i;

            // first enabled item under the released touch
            for (i = 0; i < itemCount; i++) {
                if (!isItemEnabled(i) || !isItemHit(i))
                    continue;

                activity.sounds.play(R.raw.guide);

                // Indices below 7 dispatch their fixed action; higher ones dispatch OTHER_GAME
                // with the zero-based game index. Only the first hit item acts.
                if (i < 7) {
                    activity.dispatch(menuActions[i]);
                    return;
                }

                activity.dispatch(UiCommand.OTHER_GAME, i - 7);
                return;
            }
        }
    }

    /**
     * Picks one text size for all large button labels. The width starts at the shorter screen side
     * and is narrowed to the horizontal step between each enabled pair (i, i + 1) starting at an
     * even index below primaryCount, less the background's horizontal padding. The size then steps
     * down from fontSize until every label fits, ending at 0 if none does.
     */
    public int computeTextSize() {
        int btn = Math.min(screenWidth, screenHeight);
        for (int i = 0; i < primaryCount; i += 2) {
            if (!isItemEnabled(i) || !isItemEnabled(i + 1) || i + 1 >= primaryCount)
                continue;

            btn = Math.min(btn, getItemX(i + 1) - getItemX(i));
        }
        btn -= paddingSum;

        boolean shrinking = true;

        int textSize = fontSize;

        // shrink until every label fits
        while (textSize > 0 && shrinking) {
            int i = 0;
            for (; i < primaryCount; i++) {
                if (measureTextWidth(activity.getString(labelResIds[i]), textSize) > btn)
                    break;
            }

            if (i < primaryCount) {
                textSize--;
            } else {
                break;
            }
        }

        return textSize;
    }

    public void drawItem(CanvasDrawer g, int i, int x, int y) {
        // The item shows pressed while the current touch, held or just released, lies on it.
        boolean press = (held || released) && isItemHit(i);
        if (i >= 7) {
            // Other-game item: the icon is centred in the space above a label row of getRowHeight
            // pixels.
            drawImage(g, itemKeys[i], x + getItemWidth(i) / 2, y
                    + (getItemHeight(i) - getRowHeight()) / 2, 3);

            if (press) {
                // The pressed look draws the icon again with its opaque pixels tinted
                // half-transparent white.
                g.setColor(0);
                g.paint
                        .setColorFilter(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN));
                drawImage(g, itemKeys[i], getItemWidth(i) / 2 + x, (getItemHeight(i) - getRowHeight())
                        / 2 + y, 3);
                g.paint.setColorFilter(null);
            }

            g.setColor(press ? 0xFFFFFF : 0);

            int symbolSize;
            int labelSize;
            if (isPortraitLayout()) {
                // In portrait, the label width comes from the distance back to the previous icon,
                // wrapping to the last icon for the first one. When that neighbour has scrolled
                // round to the far end, the difference is negative, and the distance to the next
                // icon is used instead.
                symbolSize = getItemX(i) - getItemX(i > 7 ? i - 1 : itemCount - 1);
                if (symbolSize < 0) {
                    symbolSize = getItemX(i < itemCount - 1 ? i + 1 : 7) - getItemX(i);
                }
                labelSize = computeGridStep(4, 480);
            } else {
                // In landscape, the width is the part of the bar that lies inside the game area.
                symbolSize = gameRight - screenWidth + getBarHeight();
                labelSize = 2 * offsetY;
            }

            // width available for the label
            int width = symbolSize - labelSize;
            int labelHeight = getRowHeight() - 1;

            int textSize = computeFontSize();

            int textHeight;
            if (isPortraitLayout()) {
                // In portrait, the label may use everything from the label row's top down to
                // gameBottom.
                textHeight = gameBottom - (y + getItemHeight(i) - labelHeight) - 1;
            } else {
                textHeight = labelHeight;
            }

            // try to split into 2 lines
            int splitPos = 0;
            boolean autoRange = true;
            while (autoRange) {
                splitPos = activity.getResources().getStringArray(R.array.other_games)[i - 7].length();

                if (getTextHeight(textSize) * 2 + 1 <= textHeight
                        && activity.getResources().getStringArray(R.array.other_games)[i - 7].length() > 3) {
                    int size = measureTextWidth(activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(
                            0, splitPos), textSize);
                    for (int j = 1; j < activity.getResources().getStringArray(R.array.other_games)[i - 7].length(); j++) {
                        // split only after a space or a hyphen
                        if (activity.getResources().getStringArray(R.array.other_games)[i - 7].charAt(j - 1) != ' '
                                && activity.getResources().getStringArray(R.array.other_games)[i - 7].charAt(j - 1) != '-')
                            continue;

                        int newSize = Math.max(measureTextWidth(activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(0, j).trim(), textSize),
                                measureTextWidth(activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(j), textSize));

                        if (newSize < size) {
                            size = newSize;
                            splitPos = j;
                        }
                    }
                }

                int textWidth = measureTextWidth(
                        activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(0, splitPos).trim(), textSize);
                if (splitPos < activity.getResources().getStringArray(R.array.other_games)[i - 7].length()) {
                    textWidth = Math.max(textWidth, measureTextWidth(activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(splitPos), textSize));
                }
                autoRange = textSize > 1 && textWidth > width;
                if (autoRange) {
                    textSize--;
                }
            }

            // One line is centred in the label row; two lines are stacked as a centred block with
            // one pixel between them.
            if (splitPos >= activity.getResources().getStringArray(R.array.other_games)[i - 7].length()) {
                drawTextWithSize(g, activity.getResources().getStringArray(R.array.other_games)[i - 7],
                        x + getItemWidth(i) / 2, y + getItemHeight(i) - (labelHeight + getTextHeight(textSize)) / 2,
                        17, textSize);
            } else {
                drawTextWithSize(g, activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(0, splitPos)
                                .trim(), x + getItemWidth(i) / 2, y + getItemHeight(i) - labelHeight
                                + (labelHeight - getTextHeight(textSize) * 2 - 1) / 2,
                        17, textSize);
                drawTextWithSize(g, activity.getResources().getStringArray(R.array.other_games)[i - 7].substring(splitPos), x
                                + getItemWidth(i) / 2, y + getItemHeight(i) - labelHeight
                                + (labelHeight - getTextHeight(textSize) * 2 - 1) / 2 + getTextHeight(textSize)
                                + 1, 17,
                        textSize);
            }
        } else if (i < primaryCount) {
            drawImage(g, itemKeys[i], x + getItemWidth(i) / 2, y + getItemHeight(i) / 2,
                    3);

            if (press) {
                g.setColor(0);
                g.paint
                        .setColorFilter(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN));
                drawImage(g, itemKeys[i], getItemWidth(i) / 2 + x, getItemHeight(i) / 2 + y,
                        3);
                g.paint.setColorFilter(null);
            }

            String continueText = activity.getString(labelResIds[i]);
            int sharedTextSize = computeTextSize();
            // The label box is at least the item width less the background's minimum width, and
            // widens when the text is longer.
            int boxSize = Math
                    .max(getItemWidth(i) - buttonBackground.getMinimumWidth(), measureTextWidth(
                            continueText, sharedTextSize));
            g.drawNinePatch(buttonBackground, x + getItemWidth(i) / 2 - boxSize / 2, y + labelY, boxSize,
                    0);
            g.setColor(0);

            drawTextWithSize(g, activity.getString(labelResIds[i]), x + getItemWidth(i) / 2, y
                    + labelY, 3, sharedTextSize);

            // When pressed, the tinted box is drawn over the label just drawn.
            if (press) {
                buttonBackground.setColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN);
                g.drawNinePatch(buttonBackground, x + getItemWidth(i) / 2 - boxSize / 2, y + labelY,
                        boxSize, 0);
                buttonBackground.clearColorFilter();
            }
        } else {
            drawRoundButtonLabel(g, itemKeys[i], x, y);
        }
    }

    public boolean hasExtraRow() {
        return false;
    }

    /**
     * Indices past menuActions show only while the bar is visible. The GAME entry shows only while
     * a game is being played, and BUY only when a purchase is available.
     */
    protected boolean isItemEnabled(int i) {
        if (i >= menuActions.length)
            return isBarVisible();

        if (menuActions[i] == UiCommand.GAME)
            return activity.gameController.isPlaying();

        if (menuActions[i] == UiCommand.BUY) {
            return activity.purchaseState.isAvailable();
        }

        return true;
    }

    public int getItemHeight(int i) {
        if (i < primaryCount)
            return getImageHeight(itemKeys[i]);

        if (i < 7)
            return getImageHeight("round_button");

        int result = 0;

        // Every other-game item gets the same size: the tallest icon plus a label row, so the
        // bar's spacing is uniform.
        for (int j = 7; j < itemCount; j++) {
            result = Math.max(result, getImageHeight(itemKeys[j]));
        }

        return result + getRowHeight();
    }

    public int getItemWidth(int i) {
        if (i < primaryCount)
            return getImageWidth(itemKeys[i]);

        if (i < 7)
            return getImageWidth("round_button");

        int result = 0;

        for (int j = 7; j < itemCount; j++) {
            result = Math.max(result, getImageWidth(itemKeys[j]));
        }

        return result;
    }

    public int getItemX(int i) {
        return getItemXAt(i, gameLeft);
    }

    /**
     * left is used only for large and round buttons; bar items take their position from the scroll
     * or from the bar's own edge.
     */
    public int getItemXAt(int i, int left) {
        int width = getItemWidth(i);
        if (i >= 7) {
            if (isPortraitLayout()) {
                return computeScrollOffset(i, width, gameLeft, gameRight, screenWidth);
            } else {
                return (screenWidth - getBarHeight() + offsetY + gameRight - width) / 2;
            }
        }

        // Large buttons sit in rows of two: with primaryCount 3, indices 0 and 1 share a row and 2
        // sits alone. Round buttons form one group from primaryCount up to index 6.
        int minx = i - i % 2;
        int maxx = Math.min(minx + 2, primaryCount);

        if (i >= primaryCount) {
            minx = primaryCount;
            maxx = Math.min(itemCount, 7);
        }

        int right = gameRight;

        int count = 0;
        int index = 0;

        if (!isPortraitLayout()) {
            // In landscape, the round buttons stand in a column right of the large buttons. gap is
            // a quarter of the width left after two large buttons and one round button, and the
            // column is set back from the bar by the smaller of gap and a quarter of a round
            // button.
            int gap = (Math.min(gameRight, screenWidth - getBarHeight()) - gameLeft - getItemWidth(0) * 2 - getItemWidth(primaryCount)) / 4;
            right = Math.min(gameRight, screenWidth - getBarHeight()) - getItemWidth(primaryCount)
                    - Math.min(gap, getItemWidth(primaryCount) / 4);

            if (i >= primaryCount)
                return right;
        }

        for (int j = minx; j < maxx; j++) {
            if (isItemEnabled(j)) {
                count++;
                if (j < i)
                    index++;
            }
        }

        // Enabled items in a group split the span evenly, each with a margin sep on either side.
        // Example: a span of 1000 with two 300-wide items gives sep 100, so the items start at
        // left+100 and left+600. Disabled items take no space.
        float sep = ((float) right - left - count * width) / 2 / count;

        return (int) (left + sep + (sep * 2 + width) * index);
    }

    public int getItemY(int i) {
        return getItemYAt(i, gameTop);
    }

    public int getItemYAt(int i, int top) {
        int height = getItemHeight(i);

        if (i >= 7) {
            if (isPortraitLayout()) {
                Rect r = new Rect();
                topBackground.getPadding(r);

                // Portrait bar items are centred in the bar, shifted by half the difference
                // between its top padding and the larger of its bottom padding and the bottom
                // inset.
                return screenHeight - (getBarHeight() + getItemHeight(i)) / 2 + (r.top -
                        Math.max(r.bottom, screenHeight - gameBottom)) / 2;
            }

            return computeScrollOffset(i, height, top, gameBottom, screenHeight);
        }

        // Vertical gap between rows. Landscape splits the height left after two large-button rows
        // and the header into 3 gaps, or 4 with an extra row. Portrait also subtracts a
        // round-button row and the bar, splitting into 4 or 5. If that gap exceeds a quarter of a
        // round button's width, the quarter is set aside and the rest is split into one gap fewer.
        int button = 0;

        if (!isPortraitLayout()) {
            button = (gameBottom - top - getItemHeight(0) * 2 - computeHeaderHeight()) / (hasExtraRow() ? 4 : 3);
        } else {
            button = (Math.min(gameBottom, screenHeight - getBarHeight()) - top - getItemHeight(0) * 2 - getItemHeight(primaryCount) - computeHeaderHeight()) / (hasExtraRow() ? 5 : 4);

            int answer = getItemWidth(primaryCount) / 4;
            if (button > answer) {
                button = (Math.min(gameBottom, screenHeight - getBarHeight()) - top - getItemHeight(0) * 2 - getItemHeight(primaryCount) - computeHeaderHeight() - answer) / (hasExtraRow() ? 4 : 3);
            }
        }

        int count = 0;
        int index = 0;

        if (!isPortraitLayout()) {
            for (int j = primaryCount; j < Math.min(itemCount, 7); j++) {
                if (isItemEnabled(j)) {
                    count++;
                    if (j < i)
                        index++;
                }
            }

            if (i >= primaryCount) {
                // Landscape round buttons are spread evenly down the column: height 600 with four
                // 100-high buttons gives an interval of 40.
                int interval = (gameBottom - top - count * height) / (count + 1);
                return top + interval + (interval + height) * index;
            }
        }

        // Large buttons go in row i / 2, and round buttons in the third row, pushed down by the
        // header when there is an extra row.
        return top + button + (button + getItemHeight(0)) * (i < primaryCount ? i / 2 : 2)
                + (hasExtraRow() && i >= primaryCount ? button + computeHeaderHeight() : 0);
    }

    public boolean isItemHit(int i) {
        if (i < primaryCount || i >= 7) {
            int deltaX = currentX - downX;
            int deltaY = currentY - downY;

            // a drag on the game bar is not a tap
            if (i >= 7 && Math.sqrt(deltaX * deltaX + deltaY * deltaY) > Math.min(screenWidth, screenHeight) / 8)
                return false;

            return currentX >= getItemX(i) && currentX < getItemX(i) + getItemWidth(i) && currentY >= getItemY(i)
                    && currentY < getItemY(i) + getItemHeight(i);
        }

        // Round buttons use a round hit area instead of their bounding rectangle.
        return isInsideRoundButton(getItemX(i), getItemY(i));
    }

    /**
     * Zero while the bar is hidden. In portrait it is the top padding, 1.5 times the menu_spider
     * icon height, and the larger of the bottom padding and the bottom inset. Landscape uses 5/4
     * of a bar item's width and the right inset instead. It is never less than the nine-patch's
     * intrinsic height or a fifth of the longer screen side.
     */
    public int getBarHeight() {
        Rect padding = new Rect();
        topBackground.getPadding(padding);
        if (!isBarVisible())
            return 0;

        int result;

        if (isPortraitLayout()) {
            result = padding.top + getImageHeight("menu_spider") * 3 / 2
                    + Math.max(padding.bottom, screenHeight - gameBottom);
        } else {
            result = padding.top + getItemWidth(7)
                    * 5 / 4 + Math.max(padding.bottom, screenWidth - gameRight);
        }

        return Math.max(result, Math.max(topBackground.getIntrinsicHeight(), Math.max(screenWidth, screenHeight) / 5));
    }

    public int getRowHeight() {
        return getTextHeight(computeFontSize()) + 1 + 1;
    }

    /**
     * In portrait, the size steps down from iconSizeMedium until the text fits below the widest
     * bar icon inside the bar's padding and inset. It never goes below 2 when it starts above
     * that.
     */
    public int computeFontSize() {
        if (!isPortraitLayout()) {
            return iconSizeMedium;
        } else {
            Rect r = new Rect();
            topBackground.getPadding(r);
            int iconH = 0;
            for (int i = 7; i < itemCount; i++) {
                iconH = Math.max(iconH, getImageWidth(itemKeys[i]));
            }

            int textH = iconSizeMedium;

            // space left in the bar below the icons
            int remain = getBarHeight() - iconH - r.top - Math.max(r.bottom, screenHeight - gameBottom);
            while (textH >= 3 && getTextHeight(textH) > remain) {
                textH--;
            }

            return textH;
        }
    }

    /**
     * Moves the scroll by the pointer's movement since the previous event with the sign reversed,
     * so the icons follow the finger; returns whether the touch is on the bar.
     */
    public boolean handleDrag() {
        if (!held && !released)
            return false;

        if (isPortraitLayout()) {
            if (currentY >= screenHeight - getBarHeight()) {
                scrollOffset -= currentX - prevX;
                return true;
            }
        } else if (currentX >= screenWidth - getBarHeight()) {
            scrollOffset -= currentY - prevY;
            return true;
        }

        return false;
    }

    /**
     * Places bar item i along the bar's axis and keeps scrollOffset in range. visible counts how
     * many items fit with at least the grid step between them. When all fit, scrollOffset is
     * pinned to -left, so items start at left + gap / 2 with even gaps. Otherwise the step is
     * raised to at least the screen length divided by count - 1, rounded up (1080 over 6 items
     * gives 180). total is one full cycle, and scrollOffset wraps into [0, total).
     */
    public int computeScrollOffset(int i, int width, int left, int right, int screen) {
        int count = itemCount - 7;
        int spacing = computeGridStep(4, 480);
        int span = right - left;

        int visible = Math.min(count, span / (spacing + width));
        int gap = (span - visible * width) / visible;
        int total;

        if (visible >= count) {
            // everything fits, no scrolling
            scrollOffset = -left;
            total = 0;
        } else {
            gap = Math.max(gap, (screen + count - 2) / (itemCount - 8) - width);
            total = (gap + width) * count;

            // wrap around
            scrollOffset %= total;
            if (scrollOffset < 0)
                scrollOffset += total;
        }

        int offset = (i - 7) * (gap + width) + gap / 2 - (int) scrollOffset;
        // An item that has slid off the start by more than its width plus half a gap moves to the
        // far end, so the bar loops endlessly.
        if (offset <= -gap / 2 - width) {
            offset += total;
        }

        return offset;
    }

    @Override
    public boolean onLongPress() {
        return false;
    }

    @Override
    public int getSystemBarColor(int i) {
        if ((i == 32 && isPortraitLayout()) || (i == 8 && !isPortraitLayout())) {
            return 0xFFECBA00;
        }

        return super.getSystemBarColor(i);
    }

}
