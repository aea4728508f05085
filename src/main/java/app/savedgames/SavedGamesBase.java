/*
 * Base of the saved-games layer: it handles Google sign-in for the Games APIs and the snapshot
 * operations that subclasses build on. Snapshot work is serialized through pendingTask: chainTask
 * appends each step, so loads and saves started from saveGame or from launcher results run one
 * after another. Two activity-result launchers, registered in the constructor, receive the sign-in
 * result and the snapshot-selection result. A picked snapshot is opened and handed to
 * onSnapshotLoaded, and a new-save request creates the first free "Save_n". Subclasses supply
 * openSavedGames, onSnapshotOpened, onSnapshotLoaded and createSnapshot. Errors are checked for a
 * required sign-in and for a missing snapshot scope, and both can restart sign-in.
 */
package app.savedgames;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.variants.GoogleApiAvailability;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;

import java.util.HashMap;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;

import app.board.CanvasFragment;
import app.board.UiCommand;

public abstract class SavedGamesBase
{
  protected MainActivity activity;
  /**
   * Tail of the serial queue; each chainTask call replaces it with a continuation of itself, and
   * continueWithTask runs the next step even after a failure, so one failed step does not stall
   * the queue.
   */
  private Task pendingTask;
  protected GoogleSignInAccount account;
  /**
   * Both launchers are registered from the constructor; their results arrive in the callbacks set
   * up by registerSignInLauncher and registerSnapshotLauncher.
   */
  private ActivityResultLauncher signInLauncher;
  private ActivityResultLauncher snapshotLauncher;
  /**
   * Lets handleFailure start interactive sign-in on SIGN_IN_REQUIRED; signIn clears it until a
   * sign-in succeeds, and a cancelled sign-in and signOut clear it too.
   */
  protected boolean autoSignIn = true;
  /**
   * autoSignIn as it was when signIn last started; compared after the sign-in result to tell
   * whether the settings need refreshing.
   */
  private boolean previouslyEnabled;
  /**
   * Asks for the games-lite and snapshots scopes; handleSnapshotError may replace it with a
   * games-lite-only set, which the later hasPermissions and isSignedOut checks then use.
   */
  private GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Games.SCOPE_GAMES_LITE, Games.SCOPE_GAMES_SNAPSHOTS).build();

  public SavedGamesBase(MainActivity act)
  {
    activity = act;
    // The queue starts with a completed task, so the first chained step runs at once.
    pendingTask = Tasks.forResult(null);
    registerSignInLauncher();
    registerSnapshotLauncher();
  }

  // Called before saving a game
  private void onPrepare() { }
  
  private void handleSignInError(Exception error)
  {
    // Acts only on SIGN_IN_REQUIRED while the held account still reports every requested scope:
    // the account is dropped and signIn starts after signOut completes. Without an account, or
    // with scopes missing, nothing happens here.
    if (error instanceof ApiException && ((ApiException)error).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)
    {
      if (account != null && GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray()))
      {
        // the account is no longer valid: sign out and go through sign-in again
        account = null;
        signOut().addOnCompleteListener(x -> signIn());
      }
    }
  }

  // handles the result of the sign-in intent
  private void registerSignInLauncher()
  {
    // RESULT_OK with a successful result stores the account and turns autoSignIn back on;
    // RESULT_OK with no data returns early and skips the change check below.
    signInLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      if (result.getResultCode() == Activity.RESULT_OK)
      { 
        Intent data = result.getData();
        if(data == null) return;
        GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (signInResult != null)
        {
          if (signInResult.isSuccess())
          {
            account = signInResult.getSignInAccount();
            autoSignIn = true;
            showSavedGamesUi();
          }
          else activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_sign_in_failed);
        }
      }
      if (result.getResultCode() == Activity.RESULT_CANCELED)
        autoSignIn = false;        
      // report when the sign-in state has changed
      if (autoSignIn != previouslyEnabled)
        activity.settings.markChangedAndRefresh(true);
    });
  }
  
  private void registerSnapshotLauncher()
  {
    snapshotLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      // Removes the connecting indicator that saveGame showed, whatever the result, including a
      // cancel.
      activity.dispatch(UiCommand.REMOVE_CONNECTING);
      if (result.getResultCode() == Activity.RESULT_OK)
      { 
        Intent data = result.getData();
        if (data != null)
        { 
          // An existing snapshot was picked in the selection UI: it is opened by its unique name
          // and loaded through the queue.
          if(data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA"))
          {
            SnapshotMetadata meta = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
            loadSnapshotByName(meta.getUniqueName());
          }
          else if(data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW"))
          {
            chainTask(x -> loadSnapshotNames().onSuccessTask(s -> {
              // Searches upward from 1 for the first free name; for example, existing names
              // Save_1, Save_2 and Save_4 give Save_3.
              int n = 1;
              while(com.google.android.gms.common.util.ArrayUtils.contains((String[]) s, "Save_" + n)) n++; // find first unused save name
              return createSnapshot("Save_" + n, false);
            }));
          }
        }
      }
    });
  }
  
  private void handleSnapshotError(Exception error)
  {
    // Matched by exact message text. The toast always shows, but the scopes are cut down and
    // sign-in restarted only while the snapshots scope is still requested, so this happens at most
    // once.
    if (error.getMessage() != null && error.getMessage().equals("Must include Drive.SCOPE_APPFOLDER to use snapshots!"))
    {
      activity.dispatch(UiCommand.SHOW_TOAST, R.string.snapshots_not_configured);
      // drop the second scope and sign in again
      if (signInOptions.getScopes().contains(Games.SCOPE_GAMES_SNAPSHOTS))
      {
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Games.SCOPE_GAMES_LITE).build();
        signOut().addOnCompleteListener(x -> signIn());
      }
    }
  }

  protected Task chainTask(Continuation task)
  {
    // Returns the new tail; the continuation receives the previous task whether it succeeded or
    // failed.
    return pendingTask = pendingTask.continueWithTask(task);
  }

  protected Task getSnapshotMetadata(Snapshot snapshot)
  {
    // closes the snapshot, then returns its metadata
    return Games.getSnapshotsClient(activity, account).discardAndClose(snapshot).onSuccessTask(committed -> Tasks.forResult(snapshot.getMetadata()));
  }

  protected Task copySnapshot(String deviceUniqueName, Snapshot localSnapshot)
  {
    byte localSnapshotContent[];
    // The contents are read first, so a read failure returns a failed task before anything is
    // opened or loaded.
    try { localSnapshotContent = localSnapshot.getSnapshotContents().readFully(); }
    catch (Exception e) { return Tasks.forException(e); }
    String descrip = localSnapshot.getMetadata().getDescription();
    if (descrip == null) descrip = ""; // no description set
    // Drops the first line, which holds the name that commitSnapshot writes; for example
    // "Save_2\nMoves: 40" gives "Moves: 40", and a description without a line break is kept whole.
    String status = descrip.contains("\n") ? descrip.substring(descrip.indexOf("\n") + 1) : descrip;
    Uri cover = localSnapshot.getMetadata().getCoverImageUri();
    long playedTime = localSnapshot.getMetadata().getPlayedTime();
    
    // When image.isSuccessful() is false the snapshot is still written, just without a cover.
    return loadCoverImage(cover).continueWithTask(image -> openSnapshot(deviceUniqueName, true).onSuccessTask(remoteSnapshot ->
    {
      // The target is opened with create set, so a missing snapshot under deviceUniqueName is
      // created before the local bytes, cover, status and played time are committed into it.
      return commitSnapshot((Snapshot) remoteSnapshot, localSnapshotContent, image.isSuccessful() ? (Bitmap) image.getResult() : null, status, playedTime);
    }));
  }

  public boolean isPlayServicesAvailable()
  {
    int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    if (status == ConnectionResult.SUCCESS) return true;
    // Other statuses count as available only when isUserResolvableError accepts them; 9 is excluded before that check.
    return status != ConnectionResult.SERVICE_INVALID && GoogleApiAvailability.getInstance().isUserResolvableError(status);
  }

  public void signIn()
  {
    // Saved before autoSignIn is cleared, so the launcher callback can tell whether the sign-in
    // attempt changed the setting.
    previouslyEnabled = autoSignIn;
    autoSignIn = false;   // if the user cancels the login, then don't attempt to signin again.
    
    // The sign-in intent launches only once Play services are available; a failure there or during
    // launch shows the sign-in-failed toast and leaves autoSignIn off.
    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity).addOnSuccessListener(connectOperation -> {
      Intent signInIntent = GoogleSignIn.getClient(activity, signInOptions).getSignInIntent();
      try { signInLauncher.launch(signInIntent); }
      catch (Exception e) { activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_sign_in_failed); }
    }).addOnFailureListener(e -> activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_sign_in_failed));
  }

  public boolean isSignedIn() { return !isSignedOut(); }
  
  protected Task loadCoverImage(Uri uri)
  {
    // The task completes only when ImageManager calls back; a null drawable gives a null bitmap as
    // the result.
    TaskCompletionSource tcs = new TaskCompletionSource();
    ImageManager.create(activity).loadImage((uri_, drawable, dbg) -> 
    {
      Bitmap bm = null;
      if (drawable instanceof BitmapDrawable) bm = ((BitmapDrawable) drawable).getBitmap();
      if (bm == null && drawable != null)
      {
        // A drawable that is not a bitmap is drawn onto a new bitmap at its intrinsic size, and
        // the screen size is used for any dimension that is zero or negative; for example, a 0x200
        // drawable on a 1080-wide screen gives 1080x200.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : CanvasFragment.screenWidth;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : CanvasFragment.screenHeight;
        bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
      }
      // trySetResult ignores a repeated callback instead of throwing.
      tcs.trySetResult(bm);
    }, uri);
    return tcs.getTask();
  }
  
  // opens and loads the snapshot with the given unique name
  public void loadSnapshotByName(String name)
  { 
    // Queued through chainTask, so it waits for any earlier snapshot work.
    chainTask(x -> openSnapshot(name, false).onSuccessTask(o -> onSnapshotLoaded((Snapshot)o))); 
  }

  public void checkSignIn()
  {
    // Reuses the last account if it already holds every requested scope; otherwise a silent
    // sign-in is tried, and its failure goes to handleFailure, which starts interactive sign-in
    // only for SIGN_IN_REQUIRED while autoSignIn is set.
    GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(activity);
    if (GoogleSignIn.hasPermissions(lastAccount, signInOptions.getScopeArray())) { account = lastAccount; showSavedGamesUi(); }
    else GoogleSignIn.getClient(activity, signInOptions).silentSignIn().addOnCompleteListener
    (
      activity,
      task -> { if (task.isSuccessful()) { account = task.getResult(); showSavedGamesUi(); } else handleFailure(task.getException()); }
    );
  }

  // Called once an account is signed in; subclasses add their own checks.
  protected void showSavedGamesUi() { setPopupView(); }

  protected void setPopupView()
  {
    // Games popups are attached to the activity's content view.
    Games.getGamesClient(activity, account).setViewForPopups(activity.findViewById(android.R.id.content));
  }

  protected Task openSnapshot(String title, boolean create)
  {
    SnapshotsClient oper = Games.getSnapshotsClient(activity, account);
    // Only loads (create false) reset the conflict dialog's count, and only when no resolution is
    // pending. Failures pass through both error handlers, and a successful open result (data or
    // conflict) is turned into the returned task by onSnapshotOpened.
    if(!create) ConflictDialogFragment.resetCountIfIdle();
    // -1: conflicts are resolved manually
    return oper.open(title, create, -1)
      .addOnFailureListener(e -> { handleSnapshotError(e); handleSignInError(e); })
      .onSuccessTask(snapOpenResult -> onSnapshotOpened(title, create, snapOpenResult))
      .addOnSuccessListener(snap -> {});
  }

  /**
   * saveGame calls this with false before asking for the selection UI.
   */
  protected abstract Task openSavedGames(boolean show);

  /**
   * Receives opened snapshots from loadSnapshotByName and from ConflictResolveFragment.
   */
  abstract Task onSnapshotLoaded(Snapshot localSnapshot);

  /**
   * The task returned here becomes the result of openSnapshot.
   */
  protected abstract Task onSnapshotOpened(String title, boolean create, SnapshotsClient.DataOrConflict snapOpenResult);

  /**
   * Passive failures start sign-in only while autoSignIn is set.
   */
  protected void handleFailure(Exception error) { handleErrorWithRetry(error, false);  }

  /**
   * autoRetry starts sign-in on SIGN_IN_REQUIRED even with autoSignIn off, which saveGame relies
   * on; all other errors are ignored.
   */
  protected void handleErrorWithRetry(Exception error, boolean autoRetry)
  {
    if (error instanceof ApiException && ((ApiException)error).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)
      if (autoSignIn || autoRetry)  signIn();
  }

  public boolean isSignedOut()
  {
    // Also true when the account lacks any currently requested scope, so narrowing the scopes in
    // handleSnapshotError can change the answer.
    return account == null || !GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray());
  }
  
  public Task signOut()
  {
    com.google.android.gms.auth.api.signin.GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
    // The account and autoSignIn are cleared at once, before the client sign-out completes, so
    // isSignedOut is already true when this returns.
    account = null;
    autoSignIn = false;
    return signInClient.signOut();
  }

  protected Task loadSnapshotNames()
  {
    SnapshotsClient oper = Games.getSnapshotsClient(activity, account);

    // load(true) forces a fresh fetch. A failure gives a successful task with a null result rather
    // than a failed task, and a missing or empty buffer gives an empty array. The buffer is
    // released after the names are copied out.
    return oper.load(true).addOnFailureListener(e -> {}).continueWith(task -> {
      if (!task.isSuccessful()) return null;
      SnapshotMetadataBuffer d = task.getResult().get();
      String[] names;
      if (d == null || d.getCount() == 0) names = new String[0];
      else
      {
        names = new String[d.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = d.get(i).getUniqueName();
      }
      if (d != null) d.release();
      return names;
    });
  }

  protected Task loadSnapshotTimestamps()
  {
    SnapshotsClient oper = Games.getSnapshotsClient(activity, account);

    return oper.load(true).addOnFailureListener(e -> {}).continueWith(task -> {
      if (!task.isSuccessful()) return null;
      SnapshotMetadataBuffer d = task.getResult().get();
      HashMap<String, Long> ts = new HashMap<String, Long>();
      // Maps each unique name to its last-modified time, with the same null-on-failure rule as
      // loadSnapshotNames; a missing buffer gives an empty map.
      if (d != null) for (SnapshotMetadata meta : d) ts.put(meta.getUniqueName(), meta.getLastModifiedTimestamp());
      if (d != null) d.release();
      return ts;
    });
  }

  // called when the save button is pressed
  public void saveGame()
  {
    // Without an account nothing happens, not even the connecting indicator.
    if (account == null) return;
    activity.dispatch(UiCommand.CONNECTING);
    SnapshotsClient oper = Games.getSnapshotsClient(activity, account);

    // Queued behind earlier snapshot work; the selection intent is requested even if
    // openSavedGames failed, because continueWithTask ignores that outcome.
    Task task = chainTask(x -> openSavedGames(false).continueWithTask(y -> 
      {
        String prompt = activity.getString(R.string.saved_show_save_game); 
        return oper.getSelectSnapshotIntent(prompt, true, true, -1); // -1: no limit on shown snapshots
      }));

    onPrepare();

    // On success the launcher's callback later removes the indicator; on failure it is removed
    // here, and both error paths run with a forced sign-in retry.
    task.addOnSuccessListener(intentObj -> { snapshotLauncher.launch((Intent)intentObj); })
    .addOnFailureListener(e -> 
    {
      activity.dispatch(UiCommand.REMOVE_CONNECTING);
      this.handleErrorWithRetry(e, true);
      handleSnapshotError(e);
    });
  }
  
  protected Task commitSnapshot(Snapshot snapshot, byte[] snapshotContent, Bitmap cover, String status, long playedTime)
  {
    // description: the unique name on the first line, then the status
    String name = snapshot.getMetadata().getUniqueName();
    // copySnapshot splits at the first break only, so a status containing line breaks survives
    // intact.
    String googleDescrip = name + "\n" + status;

    // Contents are written before the metadata change is built; commitAndClose stores both and
    // closes the snapshot, so it cannot be used afterwards.
    snapshot.getSnapshotContents().writeBytes(snapshotContent);

    SnapshotMetadataChange meta =
      new SnapshotMetadataChange.Builder()
        .setCoverImage(cover)
        .setDescription(googleDescrip)
        .setPlayedTimeMillis(playedTime)
        .build();
    return Games.getSnapshotsClient(activity, account).commitAndClose(snapshot, meta);
  }

  protected Task saveNewSnapshot(String deviceUniqueName, byte[] snapshotContent, Bitmap cover, String status, long playedTime)
  {
    // getResult is called on the open task directly, so a failed open throws inside the
    // continuation and the returned task fails.
    return openSnapshot(deviceUniqueName, true).continueWithTask(o -> commitSnapshot((Snapshot) o.getResult(), snapshotContent, cover, status, playedTime))
    .addOnFailureListener(e -> {})
    .addOnSuccessListener(meta -> {});
  }

  /**
   * The new-save path in the snapshot launcher calls this with a free "Save_n" name and fromSave
   * set to false.
   */
  protected abstract Task createSnapshot(String name, boolean fromSave);
  
}
