/*
 * Reuses the help layout to show the privacy policy. It finds the innermost text view, turns its
 * current text into HTML, appends a filled-in policy line, and shows the result with clickable
 * links. Back returns to the menu.
 */
package app.freecell.screen;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BackListener;
import com.karmangames.freecell.utils.BaseDialogFragment;
import com.karmangames.freecell.utils.HtmlUtils;

import app.board.UiCommand;

public class PrivacyPolicyFragment extends BaseDialogFragment implements BackListener
{
	@Override
    public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle savedInstanceState)
	{
		View v = inf.inflate(R.layout.screen_help, cont, false);

		// The text view is the last child at the deepest level
		View sv = v;
		// Follows the last child of each ViewGroup down to the first view that is not a group; the
		// cast that follows needs that view to be a TextView.
		while (sv instanceof ViewGroup)
			sv = ((ViewGroup)sv).getChildAt(((ViewGroup)sv).getChildCount() - 1);
		
		TextView tv = ((TextView)sv);
		String prev = HtmlUtils.toHtml(tv.getText().toString());
		String next = getString(R.string.privacy_policy_line, getString(R.string.privacy_policy), "http://cardgames.example/solitaire-policy.html");
		// Newlines become HTML breaks, because HTML rendering ignores plain line breaks.
		String text = (prev + "\n\n" + next).replaceAll("\n", "<br/>");
		// The flag form of fromHtml exists from API level 24 on; older devices use the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			tv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
		else
			tv.setText(Html.fromHtml(text));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		return v;
	}

	@Override
	public boolean onBackPressed()
	{
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null)
			activity.dispatch(UiCommand.MENU);
		// Returning true marks the back press as handled after the menu command.
		return true;
	}
}
