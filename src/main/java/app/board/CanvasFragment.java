/*
 * Base fragment for canvas-drawn screens. It hosts the activity's shared surface view, follows one
 * touch pointer through per-frame flags, and offers drawing, sizing and text-wrapping helpers.
 * Screen and game-area bounds are static and shared by every screen, and loadDimensions and
 * computeGridStep size icons from them, so the bounds have to be set first. onResume makes this
 * fragment the runner's screen and unpauses the runner, and onPause pauses it again. Subclasses
 * override the empty hooks onDraw, onFrame, onMotionEvent and onLayoutCompleted, and bitmaps are
 * fetched from activity.cardRenderer by string key.
 */
package app.board;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.freecell.screen.BitmapCache;
import app.freecell.screen.GameConfig;
import app.freecell.screen.GameScreen;
import app.freecell.screen.Settings;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BackListener;
import com.karmangames.freecell.utils.CanvasDrawer;
import com.karmangames.freecell.utils.ScreenListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CanvasFragment extends Fragment implements BackListener, ScreenListener {
    public MainActivity activity;
    public int currentX;
    public int currentY;
    /**
     * These are static, so every screen reads the same values. computeGridStep and
     * isPortraitLayout compute their results from the game-area bounds.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int gameLeft;
    public static int gameRight;
    public static int gameTop;
    public static int gameBottom;
    /**
     * Pixel sizes written by loadDimensions.
     */
    public static int iconSizeLarge;
    public static int iconSizeMedium;
    public static int iconSizeSmall;
    /**
     * prev holds the point from the last frame and down holds the point where the press began, so
     * a screen can get both the movement per frame and the total drag.
     */
    public int prevX;
    public int prevY;
    public int downX;
    public int downY;
    /**
     * pressed, released and longPressed last for a single frame. held lasts from onTouchDown until
     * onTouchUp.
     */
    public boolean pressed;
    public boolean released;
    public boolean longPressed;
    public boolean held;
    public long lastFrameTime;
    /**
     * Bottom padding of the nine-patch button background, read from it in onResume.
     */
    public int paddingBottom;
    public boolean needsRedraw;
    private NinePatchDrawable messageBackground;

    /**
     * If ContextCompat throws, the deprecated Resources lookup is used instead.
     */
    public static Drawable getDrawableCompat(Activity activity, int resId) {
        try {
            return ContextCompat.getDrawable(activity, resId);
        } catch (Exception e) {
            //noinspection deprecation
            return activity.getResources().getDrawable(resId);
        }
    }

    /**
     * Each size is the larger of the computed grid step and the dimension resource, so the
     * resource acts as a minimum. This reads the game bounds through computeGridStep.
     */
    static void loadDimensions(Resources resources) {
        int largeDefault = computeGridStep(14, 320);
        iconSizeLarge = Math.max(largeDefault, resources.getDimensionPixelSize(R.dimen.icon_size_large));
        int menuDefault = computeGridStep(17, 320);
        iconSizeMedium = Math.max(menuDefault, resources.getDimensionPixelSize(R.dimen.icon_size_medium));
        int smallDefault = computeGridStep(19, 320);
        iconSizeSmall = Math.max(smallDefault, resources.getDimensionPixelSize(R.dimen.icon_size_small));
    }

    // Scales gridSize/referenceSize to the game area, rounding as on the closest preset screen size.
    public static int computeGridStep(int gridSize, int referenceSize) {
        // maxDim is the shorter side, capped at two thirds of the longer one. A 480x800 area gives
        // min(480, 533) = 480, and a 480x600 area gives min(480, 400) = 400.
        int maxDim = Math.min(Math.min(gameRight - gameLeft, gameBottom - gameTop), Math.max(gameRight - gameLeft, gameBottom - gameTop) * 2 / 3);
        int bestIdx = 0;
        // Because the comparison is a strict >, a tie keeps the earlier preset.
        for (int i = 1; i < GameConfig.screenSizes.length; i++) {
            if (MathUtil.distance(maxDim, GameConfig.screenSizes[bestIdx]) > MathUtil.distance(maxDim, GameConfig.screenSizes[i])) {
                bestIdx = i;
            }
        }
        int baseSize = GameConfig.screenSizes[bestIdx];
        // The inner term rounds baseSize*gridSize/referenceSize to the nearest integer, and the
        // outer term scales it to maxDim, also rounded. With maxDim 480, a nearest preset of 480
        // and gridSize 14, the inner term is (6720+160)/320 = 21 and the result is (10080+240)/480
        // = 21.
        return (maxDim * ((baseSize * gridSize + referenceSize / 2) / referenceSize) + baseSize / 2) / baseSize;
    }

    public boolean isPortraitLayout() {
        // A square game area counts as portrait.
        return (gameRight - gameLeft) <= (gameBottom - gameTop);
    }

    /**
     * Uses the view from getView() once its layout direction is resolved, otherwise the activity's
     * surfaceView. With neither available it returns true.
     */
    public boolean isRtl() {
        View view = getView();
        if (view != null && view.isLayoutDirectionResolved()) {
            return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            view = activity.surfaceView;
        }
        if (view != null) {
            return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void setCurrentPosition(int x, int y) {
        currentX = x;
        currentY = y;
    }

    /**
     * Called once per frame. If any one-shot flag was set, one more redraw is requested so the
     * cleared state gets drawn. held persists until onTouchUp, and prev takes the current point
     * so the next delta starts here.
     */
    public void updateTouchState() {
        if (pressed || released || held || longPressed) {
            needsRedraw = true;
        }
        pressed = false;
        released = false;
        longPressed = false;
        prevX = currentX;
        prevY = currentY;
    }

    /**
     * prev and down both take the touch point, so the first frame's movement delta is zero.
     */
    public void onTouchDown(int x, int y) {
        pressed = true;
        held = true;
        currentX = x;
        currentY = y;
        prevX = x;
        prevY = y;
        downX = x;
        downY = y;
    }

    /**
     * prev is left unchanged, so the frame of the release still sees the last movement.
     */
    public void onTouchUp(int x, int y) {
        released = true;
        held = false;
        currentX = x;
        currentY = y;
    }

    @Override
    public boolean onLongPress() {
        longPressed = true;
        return true;
    }

    public void requestRedraw() {
        needsRedraw = true;
    }

    public void onMotionEvent(MotionEvent event) {
    }

    public void onDraw(CanvasDrawer canvas) {
    }

    public void onFrame(int elapsedMillis) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // A view can have only one parent. If the shared surface view is still attached, it is
        // detached and replaced by a new GameSurfaceView, so the returned view has no parent.
        if (activity.surfaceView.getParent() != null) {
            ((ViewGroup) activity.surfaceView.getParent()).removeView(activity.surfaceView);
            activity.surfaceView = new GameSurfaceView(activity);
        }
        return activity.surfaceView;
    }

    public void drawBackground(CanvasDrawer canvas) {
        // A non-negative Settings.background is used as an RGB color, forced opaque with
        // 0xFF000000. A negative value selects the saved bitmap background instead.
        if (Settings.background >= 0) {
            Shader shader = new LinearGradient(0, 0, 0, screenHeight, BitmapCache.lighten(Settings.background) | 0xFF000000, Settings.background | 0xFF000000, android.graphics.Shader.TileMode.CLAMP);
            canvas.paint.setShader(shader);
            canvas.canvas.drawPaint(canvas.paint);
            // Screens other than the game draw the "intro" image faintly over the gradient at
            // alpha 50. Alpha is set back to 255 afterwards.
            if (!(this instanceof GameScreen)) {
                canvas.paint.setAlpha(50);
                drawImage(canvas, "intro", (gameLeft + gameRight) / 2, (gameTop + gameBottom) / 2, 3);
                canvas.paint.setAlpha(255);
            }
            // The shader is cleared so that later draws on the shared paint are not filled with
            // the gradient.
            canvas.paint.setShader(null);
        } else {
            Bitmap bgBitmap = activity.cardRenderer.getBitmap(screenWidth < screenHeight ? "portrate_bg_saved" : "landscape_bg_saved");
            if (bgBitmap != null) {
                // When the cached bitmap is smaller than the screen in either dimension, its cache
                // entry is dropped and the bitmap is fetched again.
                if (bgBitmap.getWidth() < screenWidth || bgBitmap.getHeight() < screenHeight) {
                    String bgKey = screenWidth < screenHeight ? "portrate_bg_saved" : "landscape_bg_saved";
                    activity.cardRenderer.removeCache(bgKey);
                    bgBitmap = activity.cardRenderer.getBitmap(bgKey);
                }
                canvas.drawBitmap(bgBitmap, screenWidth / 2, screenHeight / 2, 3);
            }
        }
    }

    // Key 16 asks for the lighter shade of the background color.
    @Override
    public int getSystemBarColor(int key) {
        int bg = Settings.background;
        // A negative background, meaning a bitmap background, gives black bars.
        return bg < 0 ? Color.BLACK : (key != 16 ? bg : BitmapCache.lighten(bg)) | 0xFF000000;
    }

    public boolean isInsideRoundButton(int x, int y) {
        // The point (x, y) is taken as the top-left corner of the button image, and the touch
        // point is tested against the circle inscribed in it, edge included. With width 40 the
        // radius is 20, and a touch at (x+20, y+35) gives dx 0 and dy 15, so 225 <= 400 and it is
        // inside.
        double radius = getImageWidth("round_button") / 2.0;
        double dx = (currentX - x) - radius;
        double dy = (currentY - y) - radius;
        return ((dx * dx) + (dy * dy)) <= radius * radius;
    }

    public void drawRoundButtonLabel(CanvasDrawer canvas, String resId, int cx, int cy) {
        drawImage(canvas, "round_button", cx, cy, 20);
        // This centers the label on the button. For a width of 41, (41+1)/2 = 21 is added to cx.
        int lx = cx + ((getImageWidth("round_button") + 1) / 2);
        int ly = cy + (getImageHeight("round_button") / 2);
        drawImage(canvas, resId, lx, ly, 3);
        // The highlight is drawn only while a touch is held and the current point lies inside the
        // button.
        if (held) {
            if (isInsideRoundButton(cx, cy)) {
                drawImage(canvas, "round_button_light", cx, cy, 20);
            }
        }
    }

    public void drawBackgroundPatch(CanvasDrawer canvas, int left, int top, int width, int height) {
        // messageBackground is loaded in onResume and stays null until then.
        canvas.drawDrawable(messageBackground, left, top, width, height);
    }

    public void drawDimOverlay(CanvasDrawer canvas) {
        // Both ends of the gradient have the same color, so the result is an even tint over the
        // whole canvas.
        int dimColor = 0x88000000;
        Shader shader = new LinearGradient(0, 0, screenWidth, screenHeight, dimColor, dimColor, android.graphics.Shader.TileMode.CLAMP);
        canvas.paint.setShader(shader);
        canvas.canvas.drawPaint(canvas.paint);
        canvas.paint.setShader(null);
    }

    public void drawImage(CanvasDrawer canvas, String resKey, int x, int y, int align) {
        canvas.drawBitmap(activity.cardRenderer.getBitmap(resKey), x, y, align);
    }

    public Drawable getDrawable(int resId) {
        return getDrawableCompat(activity, resId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resource has to be a nine-patch, or this cast throws.
        messageBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.button_background);
        Rect rect = new Rect();
        messageBackground.getPadding(rect);
        paddingBottom = rect.bottom;
        lastFrameTime = 0L;
        // onLayoutCompleted runs first. updateTouchState then clears one-shot touch flags left
        // from before the pause, and only after that is the runner pointed at this screen and
        // unpaused.
        onLayoutCompleted();
        updateTouchState();
        activity.runner.screen = this;
        activity.runner.paused = false;
        requestRedraw();
        activity.surfaceView.resume();
        onScreenResumed();
    }

    public void onLayoutCompleted() {
    }

    /**
     * Splits at newlines and at spaces so that each line fits maxWidth as measured by
     * measureTextWidth. A word too long for a line is broken after the last '-', '.' or '@' that
     * fits, or otherwise at the last character that fits. Empty text returns null. Each line has
     * '\r' turned into a space and is trimmed.
     */
    public String[] wrapText(String text, int maxWidth, int textSize) {
        String[] lines = null;
        int lineStart = 0;
        char[] breakChars = new char[]{'-', '.', '@'};
        while (lineStart < text.length()) {
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            int lineWidth = measureTextWidth(text.substring(lineStart, lineEnd), textSize);
            if (lineWidth > maxWidth) {
                // Walks the space positions from lineStart and measures through each one, until
                // the text through a space overflows or no space remains.
                int wordEnd = lineStart;
                while (wordEnd >= 0) {
                    int nextWordIndex = text.indexOf(' ', wordEnd + 1);
                    lineWidth = measureTextWidth(text.substring(lineStart, wordEnd + 1), textSize);
                    if (lineWidth > maxWidth) {
                        break;
                    }
                    wordEnd = nextWordIndex;
                }
                // The break goes just after the space before the word that overflowed. For "hello
                // world foo" where "hello world " overflows, the scan stops at wordEnd 11,
                // lastIndexOf(' ', 10) gives 5, lineEnd becomes 6 and the line is "hello".
                if (wordEnd < 0) {
                    lineEnd = text.lastIndexOf(' ');
                } else {
                    lineEnd = text.lastIndexOf(' ', wordEnd - 1);
                }
                // With no usable space after lineStart, the line grows one character at a time. At
                // least one character is always taken, even if it does not fit.
                if (++lineEnd <= lineStart) {
                    lineEnd = lineStart + 1;
                    int breakIndex = -1;
                    while (true) {
                        if (lineEnd + 1 > text.length()) {
                            break;
                        }
                        int candidateWidth = measureTextWidth(text.substring(lineStart, lineEnd + 1), textSize);
                        if (candidateWidth > maxWidth) {
                            break;
                        }
                        for (char value : breakChars) {
                            if (text.charAt(lineEnd) == value) {
                                breakIndex = lineEnd;
                                break;
                            }
                        }
                        lineEnd++;
                    }
                    // This cuts just after the last break character found. If none was found,
                    // lineEnd stays at the first character that did not fit.
                    if (breakIndex > 0) {
                        lineEnd = breakIndex + 1;
                    }
                }
            }
            lines = appendString(lines, text.substring(lineStart, lineEnd).replace('\r', ' ').trim());
            // The newline is consumed and the leading spaces of the next line are skipped.
            if (lineEnd < text.length() && text.charAt(lineEnd) == '\n') {
                lineEnd++;
            }
            lineStart = lineEnd;
            while (lineStart < text.length() && text.charAt(lineStart) == ' ') {
                lineStart++;
            }
        }
        return lines;
    }

    public static String[] appendString(String[] list, String newItem) {
        // Every call builds a new array one element longer, and a null list gives a one-element
        // array.
        int newLen = list == null ? 1 : list.length + 1;
        String[] result = new String[newLen];
        if (list != null) {
            System.arraycopy(list, 0, result, 0, list.length);
        }
        result[result.length - 1] = newItem;
        return result;
    }

    public static String[][] appendStringRow(String[][] list, String[] newRow) {
        int newLen = list == null ? 1 : list.length + 1;
        String[][] result = new String[newLen][];
        if (list != null) {
            System.arraycopy(list, 0, result, 0, list.length);
        }
        result[result.length - 1] = newRow;
        return result;
    }

    /**
     * insertIdx must be from 0 to list.length, and rows at insertIdx and after it move up by one.
     * Rows [a, b] with insertIdx 1 give [a, new, b]. With a null list only index 0 fits.
     */
    public static int[][] insertIntRow(int[][] list, int insertIdx, int[] newRow) {
        int newLen = list == null ? 1 : list.length + 1;
        int[][] result = new int[newLen][];
        if (list != null) {
            System.arraycopy(list, 0, result, 0, insertIdx);
            System.arraycopy(list, insertIdx, result, insertIdx + 1, list.length - insertIdx);
        }
        result[insertIdx] = newRow;
        return result;
    }

    public static String replaceWithInt(String template, String placeholder, int value) {
        return replaceAllOccurrences(template, placeholder, Integer.toString(value));
    }

    /**
     * Replaces the leftmost occurrence again and again until none is left. ("%d of %d", "%d", "3")
     * gives "3 of 3".
     */
    public static String replaceAllOccurrences(String text, String placeholder, String replacement) {
        while (text.contains(placeholder)) {
            int placeholderIndex = text.indexOf(placeholder);
            String prefix = placeholderIndex > 0 ? text.substring(0, placeholderIndex) : "";
            String replaced = prefix + replacement;
            int suffixStart = placeholderIndex + placeholder.length();
            if (suffixStart < text.length()) {
                text = replaced + text.substring(suffixStart);
            } else {
                text = replaced;
            }
        }
        return text;
    }

    public static int[] readIntArray(DataInputStream stream) throws Exception {
        return Settings.readIntArray(stream);
    }

    public static void writeIntArray(DataOutputStream stream, int[] values) throws IOException {
        Settings.writeIntArray(stream, values);
    }

    public int getImageHeight(String resKey) {
        return activity.cardRenderer.getBitmap(resKey).getHeight();
    }

    public int getImageWidth(String resKey) {
        return activity.cardRenderer.getBitmap(resKey).getWidth();
    }

    public int getRoundButtonHeight() {
        return getImageHeight("round_button");
    }

    public int getRoundButtonWidth() {
        return getImageWidth("round_button");
    }

    public int getTextHeight(int textSize) {
        activity.cardRenderer.paint.setTextSize(textSize);
        // The font-metrics top is negative, so this is bottom minus top. The text size stays set
        // on the shared paint for later users.
        return (int) (-activity.cardRenderer.paint.getFontMetrics().top + activity.cardRenderer.paint.getFontMetrics().bottom);
    }

    public int measureTextWidth(String text, int textSize) {
        activity.cardRenderer.paint.setTextSize(textSize);
        // The measured width is truncated to an int.
        return (int) activity.cardRenderer.paint.measureText(text);
    }

    public static void drawTextWithSize(CanvasDrawer canvas, String text, int x, float y, int anchor, int textSize) {
        canvas.paint.setTextSize(textSize);
        canvas.drawText(text, x, y, anchor);
    }

    // Shades the areas under the system bars when a background image is used.
    protected void drawSystemBarInsets(CanvasDrawer canvas) {
        if (Settings.background >= 0) {
            return;
        }
        // The bottom strip covers the full width, the top strip stops short of the right inset,
        // the left strip runs between the top and bottom strips, and the right strip runs from the
        // top to just above the bottom strip. Each corner is therefore filled only once.
        Insets insets = WindowInsetsCompat.toWindowInsetsCompat(activity.surfaceView.getRootWindowInsets(), activity.surfaceView)
                .getInsets(WindowInsetsCompat.Type.systemBars());
        canvas.paint.setColor(1073741824);
        if (insets.bottom > 0) {
            canvas.fillRect(0, screenHeight - insets.bottom, screenWidth, insets.bottom);
        }
        if (insets.top > 0) {
            canvas.fillRect(0, 0, screenWidth - insets.right, insets.top);
        }
        if (insets.left > 0) {
            canvas.fillRect(0, insets.top, insets.left, (screenHeight - insets.top) - insets.bottom);
        }
        if (insets.right > 0) {
            canvas.fillRect(screenWidth - insets.right, 0, insets.right, screenHeight - insets.bottom);
        }
        // The paint color is set back to black for later draws.
        canvas.paint.setColor(Color.BLACK);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The runner is paused before the subclass hook runs.
        activity.runner.paused = true;
        onScreenPaused();
    }
}
