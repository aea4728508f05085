/*
 * Builds a settings screen whose collapsible sections hold two-entry spinners, a background grid
 * and two sliders, and marks settings as changed through the activity on each edit. The inflated
 * view is kept in rootView and reused on later onCreateView calls, so listeners and initial
 * selections are set up only on the first inflation. Spinners use position 0 for true and 1 for
 * false, both when reading in restoreSelections and when writing in onItemSelected. Pressing back
 * saves the settings and dispatches the MENU command.
 */
package app.freecell.screen;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.board.UiCommand;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BackListener;
import com.karmangames.freecell.utils.BaseDialogFragment;
import com.karmangames.freecell.utils.BoardSizes;
import com.karmangames.freecell.utils.ThemeSpinnerAdapter;

import multiwindow.FeatureCheck;
import multiwindow.FeatureHelper;

/**
 * Settings screen built from collapsible sections. Every control writes its value straight into
 * the static Settings fields as soon as it changes.
 */
public class SettingsFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, BackListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {

    /**
     * Each pair holds a clickable header id and the id of the container it shows or hides.
     * onCreateView hides every container, and onClick toggles the one that matches the clicked
     * header.
     */
    public int[][] sectionIds = {
            {R.id.theme_section, R.id.theme_settings},
            {R.id.gameplay_section, R.id.gameplay_settings},
            {R.id.cloud_section, R.id.cloud_settings}};

    /**
     * The picker is started from the activity, so its result goes to the activity's
     * onActivityResult under requestCode rather than to this fragment.
     */
    private void openImagePicker(int requestCode) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Intent chooser = Intent.createChooser(intent, null);
        mainActivity.startActivityForResult(chooser, requestCode);
    }

    /**
     * On Android 7.0 and later the platform answers directly. Earlier releases ask FeatureHelper
     * only when FeatureCheck reports feature 1 enabled, and any Throwable on that path yields
     * false.
     */
    private boolean isSplitScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mainActivity.isInMultiWindowMode();
        }
        FeatureCheck check = new FeatureCheck();
        try {
            check.init(mainActivity.getApplicationContext());
            if (check.isFeatureEnabled(1)) {
                return new FeatureHelper(mainActivity).isMultiWindow();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * viewId names a row container that holds a slider and a value label. The progress is set
     * before the listener is attached, and onProgressChanged ignores non-user changes, so
     * restoring a value never marks settings as changed.
     */
    private void setSeekBarValue(int viewId, int value) {
        ((SeekBar) rootView.findViewById(viewId).findViewById(R.id.slider)).setProgress(value);
        ((SeekBar) rootView.findViewById(viewId).findViewById(R.id.slider)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(viewId).findViewById(R.id.value)).setText(String.format("%d", value));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation the child fragment manager already holds the restored cloud fragment,
        // so adding one only when none is found avoids a second copy.
        if (fragmentManager.findFragmentById(R.id.cloud_settings) == null) {
            fragmentManager.beginTransaction().replace(R.id.cloud_settings, new app.savedgames.SettingsFragment(), "Cloud Settings").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained view still attached to the previous container must be detached first, because
        // adding a view that already has a parent throws IllegalStateException.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.screen_settings, container, false);

            // Every section starts collapsed.
            for (int[] ids : sectionIds) {
                rootView.findViewById(ids[0]).setOnClickListener(this);
                rootView.findViewById(ids[1]).setVisibility(View.GONE);
            }

            // Below Android 7.0 this hide is skipped, and the row is adjusted only later by
            // refreshVisibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((View) rootView.findViewById(R.id.status_bar_shown).getParent()).setVisibility(isSplitScreen() ? View.GONE : View.VISIBLE);
            }
            setSpinnerEntries(R.id.status_bar_shown, getResources().getStringArray(R.array.entries_yes_no));

            setSpinnerEntries(R.id.navigation_bar_shown, getResources().getStringArray(R.array.entries_yes_no));

            // The navigation bar row is hidden in split screen, or when the device has both a
            // hardware back key and a hardware home key.
            if (isSplitScreen() || (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME))) {
                rootView.findViewById(R.id.show_navigation_bar).setVisibility(View.GONE);
            }

            setSpinnerEntries(R.id.animations_enabled, getResources().getStringArray(R.array.entries_on_off));

            setSpinnerEntries(R.id.highlight_low_cards, getResources().getStringArray(R.array.entries_on_off));

            setSpinnerEntries(R.id.dim_unmovable_cards, getResources().getStringArray(R.array.entries_on_off));

            setSpinnerEntries(R.id.show_moves, getResources().getStringArray(R.array.entries_yes_no));

            setSpinnerEntries(R.id.show_score, getResources().getStringArray(R.array.entries_yes_no));

            setSpinnerEntries(R.id.show_timer, getResources().getStringArray(R.array.entries_yes_no));

            setSpinnerEntries(R.id.auto_complete, getResources().getStringArray(R.array.entries_on_off));

            ((Spinner) rootView.findViewById(R.id.card_back)).setOnItemSelectedListener(this);

            // Without an activity, the view is returned with only the spinners set up. Because
            // rootView is now set, later calls return it without running the rest of this setup.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return rootView;
            }

            ThemeSpinnerAdapter adapter = new ThemeSpinnerAdapter(mainActivity);
            ((Spinner) rootView.findViewById(R.id.card_back)).setAdapter(adapter);

            ((GridView) rootView.findViewById(R.id.card_width)).setAdapter(new BoardSizes(mainActivity));

            rootView.findViewById(R.id.msg_setup_theme).setOnClickListener(this);

            // The theme setup message appears only when themeSetup reports that it is available,
            // and the cloud header only when Play services are available.
            if (mainActivity.themeSetup.isAvailable()) {
                rootView.findViewById(R.id.msg_setup_theme).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.msg_setup_theme).setVisibility(View.GONE);
            }

            if (mainActivity.savedGames.isPlayServicesAvailable()) {
                rootView.findViewById(R.id.cloud_section).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.cloud_section).setVisibility(View.GONE);
            }

            // Selections are restored before applyChanges, so the grid refresh draws the tick on
            // the restored background.
            restoreSelections();

            refreshVisibility();

            applyChanges();

            FeatureCheck check = new FeatureCheck();
            try {
                check.init(mainActivity.getApplicationContext());
                if (check.isFeatureEnabled(1)) {
                    FeatureHelper helper = new FeatureHelper(mainActivity);
                    helper.setCallback(new FeatureHelper.Callback() {
                    });
                }
            } catch (Throwable ignored) {
            }
        }

        return rootView;
    }

    /**
     * Rechecks the rows whenever the fragment is shown or hidden, because the split-screen state
     * can change in between.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        refreshVisibility();
    }

    /**
     * Runs on every start, not only on the first inflation.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.uiLayout.update(true);
        }
    }

    /**
     * Unlike onCreateView, this sets the status bar row on every release, and it shows the
     * navigation bar row again when neither hiding condition holds.
     */
    public void refreshVisibility() {
        ((View) rootView.findViewById(R.id.status_bar_shown).getParent()).setVisibility(isSplitScreen() ? View.GONE : View.VISIBLE);
        if (isSplitScreen() || (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME))) {
            rootView.findViewById(R.id.show_navigation_bar).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.show_navigation_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * card_back takes Settings.cardsStyle as its position directly. Every other spinner maps true
     * to 0 and false to 1, which is the inverse of onItemSelected.
     */
    public void restoreSelections() {
        ((Spinner) rootView.findViewById(R.id.card_back)).setSelection(Settings.cardsStyle);

        ((Spinner) rootView.findViewById(R.id.auto_complete)).setSelection(Settings.autoComplete ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.status_bar_shown)).setSelection(Settings.statusBarShown ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.navigation_bar_shown)).setSelection(Settings.navigationBarShown ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.animations_enabled)).setSelection(Settings.boardOnUsualSide ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.highlight_low_cards)).setSelection(Settings.highlightLowCards ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.dim_unmovable_cards)).setSelection(Settings.dimUnmovableCards ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.show_moves)).setSelection(Settings.showMoves ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.show_score)).setSelection(Settings.showScore ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.show_timer)).setSelection(Settings.showTimer ? 0 : 1);

        // This selects the cell whose background equals the stored one. If none matches, no cell
        // is selected.
        for (int i = 0; i < BoardSizes.backgrounds.length; ++i) {
            if (BoardSizes.backgrounds[i] == Settings.background) {
                ((GridView) rootView.findViewById(R.id.card_width)).setSelection(i);
            }
        }
        ((GridView) rootView.findViewById(R.id.card_width)).setOnItemClickListener(this);
        // The card_spacing row carries Settings.cardSpeed and the undo_history_size row carries
        // Settings.soundVolume. onProgressChanged writes each value back by the same row id.
        setSeekBarValue(R.id.card_spacing, Settings.cardSpeed);
        setSeekBarValue(R.id.undo_history_size, Settings.soundVolume);

        // Animates the rows of section_settings as sections expand and collapse.
        LayoutTransition layoutTransition = new LayoutTransition();
        ((LinearLayout) rootView.findViewById(R.id.section_settings)).setLayoutTransition(layoutTransition);
    }

    /**
     * Ticks the chosen background in the grid.
     */
    public void applyChanges() {
        ((BoardSizes) ((GridView) rootView.findViewById(R.id.card_width)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * A header click compares its id against each pair. A container that is GONE expands, and its
     * header switches to the section handle and the up arrow. Otherwise the container collapses,
     * and the header shows the action handle and the down arrow.
     */
    @Override
    public void onClick(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.sounds.play(R.raw.disp_transit);

        for (int[] ids : sectionIds) {
            if (view.getId() == ids[0]) {
                boolean expanding = getActivity().findViewById(ids[1]).getVisibility() == View.GONE;

                view.setBackgroundResource(expanding ? R.drawable.menu_section_handle : R.drawable.menu_action_handle);
                ((ImageView) view.findViewById(R.id.arrow)).setImageResource(expanding ? R.drawable.arrow_up : R.drawable.arrow_down);

                ((View) mainActivity.findViewById(ids[1])).setVisibility(expanding ? View.VISIBLE : View.GONE);
            }
        }
        if (view.getId() == R.id.msg_setup_theme) {
            mainActivity.themeSetup.start();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        // Settings are marked changed for any grid click, including the colour and image cells,
        // before the position is examined.
        mainActivity.settings.markChanged();
        if (parent.getId() == R.id.card_width) {
            // The grid has two extra cells after the backgrounds. Position length picks a colour and
            // length + 1 opens the image picker. For example, with 6 backgrounds these are positions 6
            // and 7.
            if (position == BoardSizes.backgrounds.length) {
                mainActivity.dispatch(UiCommand.PICK_COLOR);
            } else if (position == BoardSizes.backgrounds.length + 1) {
                // The chosen image comes back to the activity under request code 1021.
                openImagePicker(1021);
            } else {
                // Every other position is an index into backgrounds.
                Settings.background = BoardSizes.backgrounds[position];
                // Refreshing the adapter moves the tick to the new background, and then the board
                // is redrawn with it.
                applyChanges();
                mainActivity.uiLayout.redraw();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        // Marked changed on every selection callback, even when the chosen position equals the
        // stored value.
        mainActivity.settings.markChanged();
        if (parent.getId() == R.id.card_back) {
            Settings.cardsStyle = position;
        }

        if (parent.getId() == R.id.auto_complete) {
            Settings.autoComplete = position == 0;
        }
        // Only the status bar choice updates the layout immediately, through
        // uiLayout.updateLayout.
        if (parent.getId() == R.id.status_bar_shown) {
            Settings.statusBarShown = position == 0;
            mainActivity.uiLayout.updateLayout();
        }
        if (parent.getId() == R.id.navigation_bar_shown) {
            Settings.navigationBarShown = position == 0;
        }
        if (parent.getId() == R.id.animations_enabled) {
            Settings.boardOnUsualSide = position == 0;
        }
        if (parent.getId() == R.id.highlight_low_cards) {
            Settings.highlightLowCards = position == 0;
        }
        if (parent.getId() == R.id.dim_unmovable_cards) {
            Settings.dimUnmovableCards = position == 0;
        }
        if (parent.getId() == R.id.show_moves) {
            Settings.showMoves = position == 0;
        }
        if (parent.getId() == R.id.show_score) {
            Settings.showScore = position == 0;
        }
        if (parent.getId() == R.id.show_timer) {
            Settings.showTimer = position == 0;
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as setProgress from setSeekBarValue, stop here without
        // touching Settings.
        if (!fromUser) {
            return;
        }

        // The slider sits inside a layout within the row container, so its grandparent's id
        // identifies which setting it drives.
        if (((ViewGroup) seekBar.getParent().getParent()).getId() == R.id.card_spacing) {
            Settings.cardSpeed = progress;
        }
        if (((ViewGroup) seekBar.getParent().getParent()).getId() == R.id.undo_history_size) {
            Settings.soundVolume = progress;
        }
        ((MainActivity) getActivity()).settings.markChanged();

        ((TextView) (((ViewGroup) seekBar.getParent()).findViewById(R.id.value))).setText(String.format("%d", progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the settings, then dispatches MENU. It returns true, consuming the back press even
     * when no activity is attached.
     */
    @Override
    public boolean onBackPressed() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.settings.save();
            mainActivity.dispatch(UiCommand.MENU);
        }
        return true;
    }
}
