/*
 * Shows the statistics screen: onCreateView inflates screen_stats and gives its StatsView the rows
 * that the activity's stats object builds, and the Back key returns to the menu.
 */
package com.karmangames.freecell.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BackListener;
import com.karmangames.freecell.utils.BaseDialogFragment;

import app.board.UiCommand;

/** The statistics screen: GameStats.buildSummary in a StatsView. */
public class StatsFragment extends BaseDialogFragment implements BackListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_stats, container, false);
        ((StatsView) view.findViewById(R.id.about_page)).summary = ((MainActivity) getActivity()).stats.buildSummary();
        return view;
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).dispatch(UiCommand.MENU);
        // Returning true marks Back as handled here, after MENU has been dispatched.
        return true;
    }
}
