/*
 * Shows the game-over dialog, which cannot be cancelled: the controller's status text in a
 * scrolling view, plus play-again and menu buttons. Each button plays a sound, dispatches its
 * command and closes the dialog. A win streak that is a multiple of 100, including zero, also
 * saves the games at once.
 */
package app.freecell.screen;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BaseFragment;

import app.board.UiCommand;

public class GameInfoFragment extends BaseFragment implements View.OnClickListener
{
	@Override
    public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle savedInstanceState)
	{
		setCancelable(false);
		View v = inf.inflate(R.layout.dialog_game_over, cont, false);

		MainActivity activity = (MainActivity)getActivity();
		// Without an activity, the view is returned unfilled and no buttons are wired.
		if (activity == null)
			return v;
		
		((TextView)v.findViewById(R.id.textView1)).setMovementMethod(new ScrollingMovementMethod());
		((TextView)v.findViewById(R.id.textView1)).setText(activity.gameController.buildStatusText());
		v.findViewById(R.id.btnAgain).setOnClickListener(this);
		v.findViewById(R.id.btnMenu).setOnClickListener(this);
		v.findViewById(R.id.btnFB).setVisibility(View.GONE);
		
		// Once every 100 wins in a row
		if (activity.gameController.currentRecord.currentStreak >= 0 && (activity.gameController.currentRecord.currentStreak % 100) == 0)
			activity.savedGames.saveNow();

		return v;
	}

	@Override
	public void onClick(View v)
	{
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null)
		{	
			// The sound plays for any click that reaches this method, before the button is
			// checked.
			activity.sounds.play(R.raw.guide);
			switch (v.getId())
			{
				case R.id.btnMenu:
					activity.dispatch(UiCommand.MENU);
					dismiss();
					break;

				case R.id.btnAgain:
					activity.dispatch(UiCommand.RESTART_GAME);
					dismiss();
					break;
			}
		}
	}
}
