/*
 * Shows a popup that cannot be cancelled, where the user picks one of two conflicting snapshots,
 * and settles a TaskCompletionSource with the choice. onCreateView labels the first two buttons
 * with each snapshot's description, or with the current game's status when a snapshot is null. It
 * shows a third button only after the dialog has been built four times since the last reset.
 * onClick discards the unchosen snapshot and completes the callback with the kept one, or fails it
 * with UserCancelledException; onDestroy fails it if no button was used. The static shownCount and
 * resolving are shared by all instances, and openSnapshot zeroes the count through
 * resetCountIfIdle when no discard is pending.
 */
package app.savedgames;

import com.google.android.gms.tasks.TaskCompletionSource;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.games.snapshot.Snapshot;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.PopupFragment;

import app.freecell.screen.SaveManager;

public class ConflictDialogFragment extends PopupFragment implements View.OnClickListener
{
  /**
   * Either snapshot may be null; that side's button then shows the current game's state instead of
   * a snapshot description.
   */
  private final Snapshot localSnapshot, remoteSnapshot;
  /**
   * Completed by onClick with the kept snapshot or with UserCancelledException, or failed by
   * onDestroy when no button was pressed.
   */
  private final TaskCompletionSource callback;
  /**
   * Every button sets this before dismiss, so onDestroy leaves the callback to the button's own
   * path.
   */
  private boolean resolved = false;  
  /**
   * Counts onCreateView calls across all instances until resetCountIfIdle zeroes it.
   */
  private static int shownCount = 0;
  /**
   * True while a discard started by a button is pending, so openSnapshot calls made meanwhile do
   * not zero the count.
   */
  private static boolean resolving = false;
  
  public ConflictDialogFragment(TaskCompletionSource completionSource, Snapshot local, Snapshot remote)
  {
    localSnapshot = local;
    remoteSnapshot = remote; 
    callback = completionSource;
  }

  // resets the shown count unless a conflict is being resolved
  public static void resetCountIfIdle()
  {
    // Only snapshot loads (open without create) call this, so each fresh load starts counting
    // again from zero.
    if(!resolving) shownCount = 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    View view = inflater.inflate(R.layout.message_with_options, container, false);
    ((TextView)view.findViewById(R.id.MSG_text)).setMovementMethod(new ScrollingMovementMethod());
    MainActivity activity = (MainActivity)getActivity();
    ((TextView)view.findViewById(R.id.MSG_text)).setText(R.string.saved_conflict_info);
    if (activity != null)
    {
      int[] btnIds = new int[] { R.id.MSG_button1, R.id.MSG_button2 };
      Snapshot[] snaps = new Snapshot[] { localSnapshot, remoteSnapshot };
      for (int i = 0; i < 2; i++)
      {
        // For a null snapshot the label is the earlier-win text if SaveManager reports the game
        // won, otherwise the incomplete-game text followed by a status line.
        String option = snaps[i] != null ? snaps[i].getMetadata().getDescription() : 
          SaveManager.isGameWon(activity) ? getString(R.string.saved_earlier_win) : getString(R.string.saved_incomplete_game) + "\n" + SaveManager.getStatusText(activity);
        ((Button)view.findViewById(btnIds[i])).setText(option);
      }

    }
    view.findViewById(R.id.MSG_button1).setOnClickListener(this);
    view.findViewById(R.id.MSG_button2).setOnClickListener(this);
    view.findViewById(R.id.MSG_button3).setOnClickListener(this);
    // the third button appears only once the dialog has been shown four times
    if(shownCount < 4) view.findViewById(R.id.MSG_button3).setVisibility(View.GONE);
    // Incremented after the check, so the first build sees 0 and hides the third button, and the
    // fifth build sees 4 and shows it.
    shownCount++;

    // Back presses and outside taps cannot close it, so only a button or destruction settles the
    // callback.
    setCancelable(false);
    return view;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // A button sets resolved before dismissing; any other destruction fails the pending task so
    // its caller is not left waiting.
    if (!resolved)
      callback.setException(new Exception("Resolve conflict dialog was closed"));
  }

  public void onClick(View view)
  {
    MainActivity activity = (MainActivity)getActivity();
    // With no attached activity a click does nothing, and the callback stays open until onDestroy
    // fails it.
    if (activity != null)
    {
      activity.sounds.play(R.raw.guide); // button sound
      switch (view.getId())
      {
        case R.id.MSG_button1:
          resolved = true;
          resolving = true;
          // Keeps local: the remote snapshot is discarded, and once that finishes, whether or not
          // it succeeded, resolving is cleared and the callback receives localSnapshot.
          activity.savedGames.discardSnapshot(remoteSnapshot).addOnCompleteListener(x -> { resolving = false; callback.setResult(localSnapshot); });
          dismiss();
          break;         
        case R.id.MSG_button2:
          resolved = true;
          resolving = true;
          // Mirror of the first button: local is discarded and the callback gets remoteSnapshot
          // after the discard completes.
          activity.savedGames.discardSnapshot(localSnapshot).addOnCompleteListener(x -> { resolving = false; callback.setResult(remoteSnapshot); });
          dismiss();      
          break;
        case R.id.MSG_button3:
          resolved = true;
          // Gives up at once: neither snapshot is discarded and the callback fails with
          // UserCancelledException.
          callback.setException(new UserCancelledException());
          dismiss();
          break;
      }
    }
  }
}
