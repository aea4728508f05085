/*
 * The single activity builds its collaborators in dependency order and restores or shows the first
 * screen. It then routes UI commands from any thread through a main-thread handler into one
 * switch. Lifecycle callbacks start and stop the frame loop and save settings on pause. It also
 * tracks the plain dialogs it shows, so a later command can dismiss them all, and it opens store
 * pages with a web fallback.
 */
package com.karmangames.freecell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karmangames.freecell.utils.AssetLoader;
import com.karmangames.freecell.utils.BackListener;
import com.karmangames.freecell.utils.BoardSizes;
import com.karmangames.freecell.utils.FontHolder;
import com.karmangames.freecell.utils.ThemeSetup;

import java.util.ArrayList;
import java.util.List;

import app.board.AdManager;
import app.board.AgeSignalChecker;
import app.board.FrameRunner;
import app.board.GameSurfaceView;
import app.board.MenuBoardLayout;
import app.board.MessageSink;
import app.board.UiCommand;
import app.freecell.screen.CardRenderer;
import app.freecell.screen.GameConfig;
import app.freecell.screen.GameController;
import app.freecell.screen.GameInfoFragment;
import app.freecell.screen.GameScreen;
import app.freecell.screen.GameStats;
import app.freecell.screen.PrivacyPolicyFragment;
import app.freecell.screen.Settings;
import app.freecell.screen.SettingsFragment;
import app.savedgames.AutosaveManager;
import billing.PurchaseState;

/** The program's start: creates its parts, loads the save and shows the screens. */
public class MainActivity extends FragmentActivity {
    public Settings settings;
    public GameStats stats;
    public GameController gameController;
    public CardRenderer cardRenderer;
    public MessageSink sounds;
    public AutosaveManager savedGames;
    public AdManager adManager;
    public AgeSignalChecker ageSignalChecker;
    public GameSurfaceView surfaceView;
    public FrameRunner runner;
    public UiLayout uiLayout;
    public AssetLoader assetLoader;
    public FontHolder fonts;
    public PurchaseState purchaseState;
    public FirebaseAnalytics analytics;
    public final ThemeSetup themeSetup = new ThemeSetup();
    /**
     * True from onPause until the next onResume.
     */
    public boolean inBackground;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Plain dialogs shown through show; each removes itself when dismissed, so the list holds only
     * open ones.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fonts = new FontHolder();
        assetLoader = new AssetLoader(this);
        cardRenderer = new CardRenderer(this);
        sounds = new MessageSink(this);
        analytics = FirebaseAnalytics.getInstance(this);
        purchaseState = new PurchaseState();
        runner = new FrameRunner(this);
        uiLayout = new UiLayout(this, findViewById(R.id.banner));
        surfaceView = new GameSurfaceView(this);
        // Stats, saved games and the game controller must exist before Settings, because its
        // constructor loads the save and reads through all three.
        GameStats.createStats(this);
        savedGames = new AutosaveManager(this);
        gameController = new GameController(this);
        // Settings registers itself on the activity, so the new object need not be kept here.
        new Settings(this);
        adManager = new AdManager(this);
        ageSignalChecker = new AgeSignalChecker(this);
        // After a recreation the fragment manager restores the previous screen, so the menu is
        // shown only on a fresh start.
        if (savedInstanceState == null) {
            showScreen(new MenuBoardLayout(), "MENU");
        }
        adManager.initConsent();
        savedGames.checkSignIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
        uiLayout.updateSystemBars();
        // start removes any pending tick first, so returning to the foreground never runs two
        // loops.
        runner.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        runner.stop();
        // markChanged forces needsSave, so every pause writes the file once settings have loaded,
        // and it also flags saved games for upload.
        settings.markChanged();
        settings.save();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The focus change goes only to the screen the frame loop is showing; with none, it is
        // dropped.
        if (runner.screen != null) {
            runner.screen.onFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BoardSizes.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.screen);
        // A screen implementing BackListener gets first refusal. The default back handling runs
        // only when that screen returns false or is not a BackListener.
        if (!(screen instanceof BackListener) || !((BackListener) screen).onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void dispatch(UiCommand command) {
        dispatch(command, 0, null);
    }

    public void dispatch(UiCommand command, int arg) {
        dispatch(command, arg, null);
    }

    public void dispatch(UiCommand command, String text) {
        dispatch(command, 0, text);
    }

    /** Every command runs on the UI thread, after the step or callback that sent it. */
    private void dispatch(UiCommand command, int arg, String text) {
        // All commands go through one handler, so they run in the order they were dispatched.
        handler.post(() -> handleCommand(command, arg, text));
    }

    void handleCommand(UiCommand command, int arg, String text) {
        // Commands queued just before the activity closes are dropped here instead of touching a
        // dying window.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        switch (command) {
            case SHOW_TOAST:
                // text wins over arg; otherwise arg is taken as a string resource id.
                Toast.makeText(this, text != null ? text : getString(arg), Toast.LENGTH_SHORT).show();
                break;
            case MENU:
                removeDialogs();
                showScreen(new MenuBoardLayout(), "MENU");
                break;
            case GAME:
                showScreen(new GameScreen(), "GAME");
                break;
            case DIALOG_ASK_NEW_GAME:
                // Confirmation is asked only mid-game; otherwise the new game starts at once
                // through the same NEW_GAME branch.
                if (gameController.isPlaying()) {
                    ask(getString(R.string.ask_new_game), () -> handleCommand(UiCommand.NEW_GAME, 0, null));
                } else {
                    handleCommand(UiCommand.NEW_GAME, 0, null);
                }
                break;
            case NEW_GAME:
                // The controller receives whether a game was in progress at the moment of the
                // request.
                gameController.startNewLevel(gameController.isPlaying());
                showScreen(new GameScreen(), "GAME");
                break;
            case RESTART_GAME:
                gameController.restartLevel();
                showScreen(new GameScreen(), "GAME");
                break;
            case STATS:
                showScreen(new com.karmangames.freecell.common.StatsFragment(), "STATS");
                break;
            case HELP:
                showScreen(new PrivacyPolicyFragment(), "HELP");
                break;
            case SETTINGS:
                showScreen(new SettingsFragment(), "Settings");
                break;
            case DIALOG_SUPPORT:
                show(new AlertDialog.Builder(this).setMessage(R.string.support_text)
                        .setPositiveButton(R.string.rate, (d, w) -> openStore(getPackageName()))
                        .setNegativeButton(android.R.string.cancel, null).create());
                break;
            case BUY:
                purchaseState.purchase(this);
                break;
            case OTHER_GAME:
                // arg indexes GameConfig.gamePackages; an index outside it throws.
                openStore(GameConfig.gamePackages[arg]);
                break;
            case PICK_COLOR:
                BoardSizes.pickColor(this);
                break;
            case DIALOG_GAME_ACTIONS:
                show(new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.restart_game), getString(R.string.new_game)},
                        (d, which) -> handleCommand(which == 0 ? UiCommand.RESTART_GAME : UiCommand.DIALOG_ASK_NEW_GAME, 0, null)).create());
                break;
            case DIALOG_ASK_AUTOCOMPLETE:
                // The tournament deal mode lets the controller play the cards out by itself.
                ask(getString(R.string.ask_autocomplete), () -> gameController.setDealMode(1));
                break;
            case DIALOG_GAME_OVER:
                showDialog(new GameInfoFragment());
                break;
            case DIALOG_TEXT:
                show(new AlertDialog.Builder(this).setMessage(text != null ? text : getString(arg))
                        .setPositiveButton(android.R.string.ok, null).create());
                break;
            case REMOVE_DIALOGS:
                removeDialogs();
                break;
            case CONNECTING:
            case REMOVE_CONNECTING:
                // One case serves both commands: CONNECTING shows the overlay, and
                // REMOVE_CONNECTING hides it with GONE so it takes no layout space.
                findViewById(R.id.connecting).setVisibility(command == UiCommand.CONNECTING ? android.view.View.VISIBLE : android.view.View.GONE);
                break;
            case SET_FLAG_KEEP_SCREEN_ON:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case REMOVE_FLAG_KEEP_SCREEN_ON:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case DISPLAY_AD:
                uiLayout.showBanner(arg);
                break;
            case HIDE_AD:
                uiLayout.hideBanner();
                break;
            case SWITCH_TO_PAINT_FROM_RUNNER:
                runner.switchToPaint();
                break;
            default:
                break;
        }
    }

    public void showDialog(DialogFragment dialog) {
        // The current screen is told it is hidden before the dialog covers it.
        if (runner.screen != null) {
            runner.screen.onHide();
        }
        dialog.show(getSupportFragmentManager(), "DIALOG");
    }

    public void logEvent(String name, Object... keyValuePairs) {
        Bundle params = new Bundle();
        // Arguments are key-value pairs, and a trailing unpaired key is ignored; for example,
        // three arguments log one parameter. Keys must be Strings, or the cast throws
        // ClassCastException.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            Object value = keyValuePairs[i + 1];
            // Numbers are stored as long, so 2.9 is logged as 2. Anything else is logged in its
            // string form, with null logged as the text null.
            if (value instanceof Number) {
                params.putLong((String) keyValuePairs[i], ((Number) value).longValue());
            } else {
                params.putString((String) keyValuePairs[i], String.valueOf(value));
            }
        }
        analytics.logEvent(name, params);
    }

    private void showScreen(Fragment screen, String tag) {
        // The state-loss-allowing commit lets commands that arrive after onSaveInstanceState still
        // switch screens, though the change is lost if that saved state is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.screen, screen, tag).commitAllowingStateLoss();
    }

    private void ask(String question, Runnable onYes) {
        // No is a plain dismiss; onYes runs only on the positive button.
        show(new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.yes, (d, w) -> onYes.run())
                .setNegativeButton(android.R.string.no, null).create());
    }

    private void show(Dialog dialog) {
        dialogs.add(dialog);
        // The listener keeps the list in step with dialogs the user closes, not only those closed
        // by removeDialogs.
        dialog.setOnDismissListener(d -> dialogs.remove(d));
        dialog.show();
    }

    private void removeDialogs() {
        // Iterates over a copy because each dismiss fires the listener that removes from dialogs.
        for (Dialog dialog : new ArrayList<>(dialogs)) {
            dialog.dismiss();
        }
        // DialogFragments are dismissed separately because they are not in the dialogs list; ones
        // embedded without a dialog window are left alone.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog()) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    private void openStore(String packageName) {
        try {
            // The market scheme opens the store app; when no app handles it,
            // ActivityNotFoundException sends the same id to the store website.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
