/*
 * Reads and edits the saved-games state held by activity.savedGames: its buttons call signIn,
 * signOut and saveGame, and its two spinners write autosaveEnabled and conflictPolicy. The view is
 * inflated once and kept in rootView; later onCreateView calls detach it from any old parent and
 * return it. updateButtonVisibility sets each control's visibility from the sign-in state and the
 * autosave setting. It runs after the view is built, after sign-out completes and whenever the
 * autosave spinner changes.
 */
package app.savedgames;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BaseDialogFragment;

/**
 * Settings dialog for saved games: sign in, sign out, save, and the autosave and conflict policy
 * spinners.
 */
public class SettingsFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    if (rootView != null) 
    {
      // A view can have only one parent, so the cached view must leave its old container before it
      // is returned again.
      if(rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
      return rootView;
    }
    rootView = inflater.inflate(R.layout.settings_dialog, container, false);
    setSpinnerEntries(R.id.spinner_file_type, getResources().getStringArray(R.array.save_file_type));
    setSpinnerEntries(R.id.spinner_saved_limit, getResources().getStringArray(R.array.save_game_slots));
    rootView.findViewById(R.id.saved_sign_in).setOnClickListener(this);
    rootView.findViewById(R.id.saved_sign_out).setOnClickListener(this);
    rootView.findViewById(R.id.Save_button).setOnClickListener(this);
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null)
    {
      ((Spinner)rootView.findViewById(R.id.spinner_file_type)).setSelection(activity.savedGames.autosaveEnabled ? 0 : 1);
      ((Spinner)rootView.findViewById(R.id.spinner_saved_limit)).setSelection(activity.savedGames.conflictPolicy);
    }
    updateButtonVisibility();
    return rootView;
  }
  
  public void updateButtonVisibility()
  {
    MainActivity activity = (MainActivity)getActivity();
    // Needs the rootView set by onCreateView; with no activity attached nothing changes.
    if (activity == null) return;
    // Sign-in shows only while signed out; the other controls need a signed-in account, and the
    // conflict policy row also needs autosave to be on.
    rootView.findViewById(R.id.saved_sign_in).setVisibility(activity.savedGames.isSignedOut() ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.saved_sign_out).setVisibility(activity.savedGames.isSignedIn() ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.Save_button).setVisibility(activity.savedGames.isSignedIn() ? View.VISIBLE : View.GONE);
   
    ((View)rootView.findViewById(R.id.spinner_file_type).getParent()).setVisibility(activity.savedGames.isSignedIn() ? View.VISIBLE : View.GONE);
    ((View)rootView.findViewById(R.id.spinner_saved_limit).getParent()).setVisibility((activity.savedGames.isSignedIn() && activity.savedGames.autosaveEnabled) ? View.VISIBLE : View.GONE);
  }
  
  public void onClick(View v)
  {
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null)
    {
      activity.sounds.play(R.raw.guide); // button sound
      if (v.getId() == R.id.saved_sign_in) activity.savedGames.signIn();
      // Visibility is refreshed only once sign-out completes; sign-in and save do not refresh it
      // from here.
      if (v.getId() == R.id.saved_sign_out) activity.savedGames.signOut().addOnCompleteListener(task -> updateButtonVisibility());
      if (v.getId() == R.id.Save_button) activity.savedGames.saveGame();
    }
  }
  
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
  {
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null)
    {
    if(parent.getId() == R.id.spinner_file_type)
    {
        // Any position other than 0 turns autosave off, the same mapping onCreateView uses.
        activity.savedGames.autosaveEnabled = (pos == 0);
        // Autosave decides whether the conflict policy row is shown, so visibility is redone.
        updateButtonVisibility();
    }
    // Stored without mapping, so the spinner's order must match the values conflictPolicy expects.
    if(parent.getId() == R.id.spinner_saved_limit) activity.savedGames.conflictPolicy = pos;
    }
  }

  public void onNothingSelected(AdapterView<?> arg0) { }

}
