/*
 * Shows each card style as a small image: getView asks the card renderer for that style's sheet
 * scaled to 40 dp and crops the top-left card from it.
 */
package com.karmangames.freecell.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.karmangames.freecell.MainActivity;

/**
 * The card styles of the options screen, 0 and 1; each is shown by the first card of its sheet
 * cards_<style>.png.
 */
public class ThemeSpinnerAdapter extends BaseAdapter {
    private final MainActivity activity;

    public ThemeSpinnerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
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
        int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
        // The key joins style and size; at density 2 the size is 80, so style 1 asks for
        // cards_1_80.
        Bitmap sheet = activity.cardRenderer.getBitmap("cards_" + position + "_" + size);
        ImageView view = new ImageView(activity);
        view.setPadding(size / 8, size / 8, size / 8, size / 8);
        // With no sheet the view stays empty; a 1040 by 480 sheet gives an 80 by 120 first card.
        if (sheet != null) {
            // The sheet holds 13 columns by 4 rows.
            view.setImageBitmap(Bitmap.createBitmap(sheet, 0, 0, sheet.getWidth() / 13, sheet.getHeight() / 4));
        }
        return view;
    }
}
