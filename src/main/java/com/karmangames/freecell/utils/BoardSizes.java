/*
 * Supplies the background choices of the options screen and applies them. getView builds a fresh
 * cell for each position, and pickColor and onActivityResult gather a new colour or image. Both
 * end in setBackground, which writes the static Settings.background, marks the settings changed,
 * refreshes an open Settings fragment and redraws the board.
 */
package com.karmangames.freecell.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;

import java.io.IOException;
import java.io.InputStream;

import app.freecell.screen.BitmapCache;
import app.freecell.screen.Settings;
import app.freecell.screen.SettingsFragment;

/**
 * The background grid of the options screen: one cell per colour in backgrounds, then a cell that
 * picks a colour and a cell that picks an image. Settings.background holds the chosen colour, or a
 * negative value for the picked image.
 */
public class BoardSizes extends BaseAdapter {
    /** RGB colours; the second-to-last one is the default. */
    public static int[] backgrounds = {0x1d4e89, 0x7b1e1e, 0x5b2c6f, 0x3b3b3b, 0x0f6b35, 0x0a4a4a};

    private final MainActivity activity;

    public BoardSizes(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Six colours plus the two picker cells give 8 positions: 0..5 are colours, 6 picks a
        // colour and 7 picks an image.
        return backgrounds.length + 2;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = new TextView(activity);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        // The cell is 48 dp tall, which is 96 px on a display of density 2.
        cell.setMinHeight((int) (48 * activity.getResources().getDisplayMetrics().density));
        if (position < backgrounds.length) {
            cell.setBackground(BitmapCache.gradientFor(backgrounds[position]));
            // The background in use is ticked.
            cell.setText(backgrounds[position] == Settings.background ? "\u2713" : "");
        } else {
            cell.setBackgroundColor(Color.DKGRAY);
            // Position 6, equal to backgrounds.length, is the colour picker; every later position
            // is the image picker.
            cell.setText(position == backgrounds.length ? R.string.bg_pick_color : R.string.bg_pick_image);
        }
        return cell;
    }

    /** PICK_COLOR: red, green and blue sliders over a preview; OK makes the colour the background. */
    public static void pickColor(final MainActivity activity) {
        // A picked image is stored as a negative value, which has no RGB parts, so the sliders
        // then start from the default colour.
        int start = Settings.background >= 0 ? Settings.background : backgrounds[backgrounds.length - 2];
        final View preview = new View(activity);
        preview.setBackground(BitmapCache.gradientFor(start));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * activity.getResources().getDisplayMetrics().density));
        final SeekBar[] bars = new SeekBar[3];
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // colorOf reads all three bars, so moving any one of them repaints the preview
                // with the full colour.
                preview.setBackground(BitmapCache.gradientFor(colorOf(bars)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            // Bar 0 takes bits 16..23, bar 1 bits 8..15 and bar 2 bits 0..7; for 0x123456 they
            // start at 18, 52 and 86.
            bars[i].setProgress((start >> (16 - 8 * i)) & 255);
            // The listener is attached only after the progress is set, so setup fires no callback
            // while later bars in the array are still null.
            bars[i].setOnSeekBarChangeListener(listener);
            layout.addView(bars[i]);
        }
        // Cancel only closes the dialog; OK passes the slider colour, 0 to 0xFFFFFF with no alpha
        // bits, to setBackground.
        new AlertDialog.Builder(activity).setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> setBackground(activity, colorOf(bars)))
                .show();
    }

    private static int colorOf(SeekBar[] bars) {
        return (bars[0].getProgress() << 16) | (bars[1].getProgress() << 8) | bars[2].getProgress();
    }

    /**
     * From MainActivity.onActivityResult: the image picked under request code 1021 is stored as
     * both saved backgrounds, which BitmapCache reads, and becomes the background.
     */
    public static void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
        // Any other request, a cancelled pick or an intent without a content address leaves
        // everything unchanged.
        if (requestCode != 1021 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            byte[] image = AssetLoader.readAll(in);
            // Both orientations get the same bytes, and each cached copy is dropped so that the
            // next read loads the new file.
            for (String name : new String[]{"portrate_bg_saved", "landscape_bg_saved"}) {
                activity.cardRenderer.writeFile(name, image);
                activity.cardRenderer.removeCache(name);
            }
            // -1 is the negative value that selects the saved image instead of a colour.
            setBackground(activity, -1);
        } catch (IOException e) {
            // An unreadable image leaves the background as it was.
        }
    }

    private static void setBackground(MainActivity activity, int background) {
        Settings.background = background;
        activity.settings.markChanged();
        // The settings screen is refreshed only when a fragment tagged Settings is present and is
        // a SettingsFragment.
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("Settings");
        if (settings instanceof SettingsFragment) {
            ((SettingsFragment) settings).applyChanges();
        }
        activity.uiLayout.redraw();
    }
}
