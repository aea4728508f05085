/*
 * A second conflict popup that cannot be cancelled; it completes its callback with the
 * SnapshotMetadata produced by acting on the chosen side. The two option buttons are labelled as
 * in ConflictDialogFragment, and the third button is always hidden. If the pressed side's snapshot
 * is null, rotateIds(true) runs and the other snapshot goes to overwriteSnapshot. Otherwise the
 * pressed snapshot is loaded through onSnapshotLoaded, after prepareLoad(false) when preferRemote
 * is set. applyResult forwards the outcome of whichever task runs, and onDestroy fails the
 * callback if no button was pressed.
 */
package app.savedgames;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.PopupFragment;

import app.freecell.screen.SaveManager;

import app.board.UiCommand;

public class ConflictResolveFragment extends PopupFragment implements View.OnClickListener
{
  private final Snapshot localSnapshot, remoteSnapshot;
  private final TaskCompletionSource callback;
  private boolean conflictResolved = false;
  /**
   * When true, a non-null choice is loaded only after prepareLoad(false), with the connecting
   * indicator shown during both steps.
   */
  boolean preferRemote;
  
  public ConflictResolveFragment(TaskCompletionSource completionSource, boolean preferRemoteSnap, Snapshot local, Snapshot remote)
  {
    callback = completionSource;
    localSnapshot = local;
    remoteSnapshot = remote;
    preferRemote = preferRemoteSnap;
  }

  /**
   * Bridges an inner task to the callback: success passes its result cast to SnapshotMetadata, and
   * failure uses trySetException so a callback that is already settled is left as it is. A failed
   * task whose getException is null leaves the callback unsettled.
   */
  private void applyResult(Task result)
  {
    result.addOnCompleteListener(task -> 
    {
      if (task.isSuccessful()) callback.setResult((SnapshotMetadata) task.getResult());
      else if (task.getException() != null) callback.trySetException(task.getException());
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    View view = inflater.inflate(R.layout.message_with_options, container, false);
    ((TextView)view.findViewById(R.id.MSG_text)).setMovementMethod(new ScrollingMovementMethod());
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null)
    {
      int[] btnIds = new int[] { R.id.MSG_button1, R.id.MSG_button2 };
      Snapshot[] snaps = new Snapshot[] { localSnapshot, remoteSnapshot };
      for (int i = 0; i < 2; i++)
      {
        String option = snaps[i] != null ? snaps[i].getMetadata().getDescription() : 
          SaveManager.isGameWon(activity) ? getString(R.string.saved_earlier_win) : getString(R.string.saved_incomplete_game) + "\n" + SaveManager.getStatusText(activity);
        ((Button)view.findViewById(btnIds[i])).setText(option);
      }
    }
    view.findViewById(R.id.MSG_button1).setOnClickListener(this);
    view.findViewById(R.id.MSG_button2).setOnClickListener(this);
    // This dialog has only the two snapshot choices, so the third button never appears.
    view.findViewById(R.id.MSG_button3).setVisibility(View.GONE);

    setCancelable(false);
    return view;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Both buttons set conflictResolved before dismiss; any other destruction fails the pending
    // task here.
    if (!conflictResolved) callback.setException(new Exception("Resolve conflict dialog was closed"));
  }

  public void onClick(View view)
  {
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null)
    {
      activity.sounds.play(R.raw.guide); // button sound
      switch (view.getId())
      {
        case R.id.MSG_button1:
          // Set before dismiss so onDestroy does not also fail the callback.
          conflictResolved = true; dismiss();
          // The pressed side has no snapshot, so nothing is loaded: rotateIds(true) is called
          // first and then the remote snapshot is written through overwriteSnapshot.
          if(localSnapshot == null)
          {
            activity.savedGames.rotateIds(true);
            applyResult(activity.savedGames.overwriteSnapshot(remoteSnapshot));
          }
          else if(preferRemote) 
          {         
            // continueWithTask runs onSnapshotLoaded even if prepareLoad failed, and the indicator
            // is removed by a listener that fires on either outcome.
            activity.dispatch(UiCommand.CONNECTING);
            applyResult(activity.savedGames.prepareLoad(false)
              .continueWithTask(x -> activity.savedGames.onSnapshotLoaded(localSnapshot))
              .addOnCompleteListener(e -> activity.dispatch(UiCommand.REMOVE_CONNECTING)));
          }
          else applyResult(activity.savedGames.onSnapshotLoaded(localSnapshot));
          break;         
        case R.id.MSG_button2:
          // Same three cases as the first button, with the roles of the local and remote snapshots
          // swapped.
          conflictResolved = true; dismiss();
          if (remoteSnapshot == null)
          {
            activity.savedGames.rotateIds(true);
            applyResult(activity.savedGames.overwriteSnapshot(localSnapshot));
          }
          else if (preferRemote)
          {
            activity.dispatch(UiCommand.CONNECTING);
            applyResult(activity.savedGames.prepareLoad(false)
            .continueWithTask(x -> activity.savedGames.onSnapshotLoaded(remoteSnapshot))
            .addOnCompleteListener(e -> activity.dispatch(UiCommand.REMOVE_CONNECTING)));
          }
          else applyResult(activity.savedGames.onSnapshotLoaded(remoteSnapshot));
          break;
      }
    }
  }
  
}
