package app.savedgames;

import K1.j_2;
import K1.k_2;
import K1.m_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.activity.result.c_2;

import app.variants.g_2;

import c1.b_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;

import java.util.HashMap;

import n1.d_2;
import n1.o_2;

import app.board.CanvasFragment;
import app.board.UiCommand;

/**
 * Base for saved-game handling. It keeps the signed-in account, the sign-in options and one chain
 * of pending work; subclasses supply opening, loading and creating of snapshots.
 */
public abstract class SavedGamesBase
{
  protected MainActivity activity;
  private j_2 pendingTask;
  protected GoogleSignInAccount account;
  private c_2 signInLauncher;
  private c_2 snapshotLauncher;
  protected boolean autoSignIn = true;
  private boolean previouslyEnabled;
  /**
   * Every account check compares against the current value, and handleSnapshotError may replace it
   * with options that request only the first scope.
   */
  private GoogleSignInOptions signInOptions = new GoogleSignInOptions.a_2(GoogleSignInOptions.C).d(d_2.b, d_2.c).a();

  public SavedGamesBase(MainActivity act)
  {
    activity = act;
    // Seeds the chain so the first chainTask has a task to build on.
    pendingTask = m_2.e(null);
    registerSignInLauncher();
    registerSnapshotLauncher();
  }

  // Called before saving a game
  private void onPrepare() { }
  
  private void handleSignInError(Exception error)
  {
    if (error instanceof b_2 && ((b_2)error).b() == 4) // SIGN_IN_REQUIRED
    {
      // Acts only when the stored account still holds the requested scopes: the account is dropped
      // before signing in again.
      if (account != null && a_2.d(account, signInOptions.u0()))
      {
        // the account is no longer valid: sign out and go through sign-in again
        account = null;
        // Sign in again only when the sign-out task reports back.
        signOut().b(x -> signIn());
      }
    }
  }

  // handles the result of the sign-in intent
  private void registerSignInLauncher()
  {
    // A cancelled sign-in turns autoSignIn off so later errors don't reopen the prompt; a
    // successful one turns it back on.
    signInLauncher = activity.G(new d.c_2(), result -> {
      if (result.i() == Activity.RESULT_OK)
      { 
        Intent data = result.h();
        // Without data the state-change check below is skipped as well.
        if(data == null) return;
        Y0.b_2 signInResult = W0.a_2.d.a(data);
        if (signInResult != null)
        {
          if (signInResult.b())
          {
            account = signInResult.a();
            autoSignIn = true;
          }
          else activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_sign_in_failed);
        }
      }
      if (result.i() == Activity.RESULT_CANCELED)
        autoSignIn = false;        
      // report when the sign-in state has changed
      if (autoSignIn != previouslyEnabled)
        activity.state.update(true);
    });
  }
  
  private void registerSnapshotLauncher()
  {
    // Result of the saved-games picker: either an existing snapshot was chosen or a new one was
    // requested.
    snapshotLauncher = activity.G(new d.c_2(), result -> {
      // The connecting indicator is removed whatever the picker returned.
      activity.dispatch(UiCommand.REMOVE_CONNECTING);
      if (result.i() == Activity.RESULT_OK)
      { 
        Intent data = result.h();
        if (data != null)
        { 
          if(data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA"))
          {
            SnapshotMetadata meta = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
            loadSnapshotByName(meta.getUniqueName());
          }
          else if(data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW"))
          {
            chainTask(x -> loadSnapshotNames().r(s -> {
              int n = 1;
              while(com.google.android.gms.common.util.b_2.c((String[]) s, "Save_" + n)) n++; // find first unused save name
              // With Save_1 and Save_3 taken, the loop stops at n = 2 and creates Save_2.
              return createSnapshot("Save_" + n, false);
            }));
          }
        }
      }
    });
  }
  
  private void handleSnapshotError(Exception error)
  {
    // Matched by exact message text, so any other wording is not handled here.
    if (error.getMessage() != null && error.getMessage().equals("Must include Drive.SCOPE_APPFOLDER to use snapshots!"))
    {
      activity.dispatch(UiCommand.SHOW_TOAST, R.string.snapshots_not_configured);
      // drop the second scope and sign in again
      if (signInOptions.v0().contains(d_2.c))
      {
        signInOptions = new GoogleSignInOptions.a_2(GoogleSignInOptions.C).d(d_2.b).a();
        signOut().b(x -> signIn());
      }
    }
  }

  /**
   * Each call builds on the task stored by the previous call and stores the result, so all calls
   * form one chain.
   */
  protected j_2 chainTask(K1.b_2 task)
  {
    return pendingTask = pendingTask.k(task);
  }

  protected j_2 getSnapshotMetadata(Snapshot snapshot)
  {
    // commits the snapshot, then returns its metadata
    return d_2.b(activity, account).h(snapshot).r(committed -> m_2.e(snapshot.getMetadata()));
  }

  protected j_2 loadSnapshot(String deviceUniqueName, Snapshot localSnapshot)
  {
    byte localSnapshotContent[];
    // A read failure is returned as a failed task rather than thrown.
    try { localSnapshotContent = localSnapshot.getSnapshotContents().readFully(); }
    catch (Exception e) { return m_2.d(e); }
    String descrip = localSnapshot.getMetadata().getDescription();
    if (descrip == null) descrip = ""; // no description set
    // Keeps the text after the first line break, because commitSnapshot puts the unique name on
    // the first line: "Save_2\nWon" gives "Won". With no break the whole text is kept.
    String status = descrip.contains("\n") ? descrip.substring(descrip.indexOf("\n") + 1) : descrip;
    Uri cover = localSnapshot.getMetadata().getCoverImageUri();
    long playedTime = localSnapshot.getMetadata().getPlayedTime();
    
    // When image.q() is false the snapshot is still written, just without a cover.
    return loadCoverImage(cover).k(image -> openSnapshot(deviceUniqueName, true).r(remoteSnapshot ->
    {
      return commitSnapshot((Snapshot) remoteSnapshot, localSnapshotContent, image.q() ? (Bitmap) image.n() : null, status, playedTime);
    }));
  }

  public boolean isPlayServicesAvailable()
  {
    int status = g_2.m().g(activity);
    if (status == 0) return true; // SUCCESS
    // Other statuses count as available only when j accepts them; 9 is excluded before that check.
    return status != 9 && g_2.m().j(status); // 9: SERVICE_INVALID
  }

  public void signIn()
  {
    // Saved so the sign-in result handler can tell whether autoSignIn changed.
    previouslyEnabled = autoSignIn;
    autoSignIn = false;   // if the user cancels the login, then don't attempt to signin again.
    
    g_2.m().n(activity).g(connectOperation -> {
      Intent signInIntent = a_2.a(activity, signInOptions).B();
      try { signInLauncher.a(signInIntent); }
      catch (Exception e) { activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_sign_in_failed); }
    }).e(e -> activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_sign_in_failed));
  }

  public boolean isSignedIn() { return !isSignedOut(); }
  
  protected j_2 loadCoverImage(Uri uri)
  {
    k_2 tcs = new k_2();
    ImageManager.a(activity).b((uri_, drawable, dbg) -> 
    {
      Bitmap bm = null;
      if (drawable instanceof BitmapDrawable) bm = ((BitmapDrawable) drawable).getBitmap();
      if (bm == null && drawable != null)
      {
        // A drawable without an intrinsic size (0 or -1) is drawn at screen size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : CanvasFragment.screenWidth;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : CanvasFragment.screenHeight;
        bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
      }
      // bm stays null when no drawable arrived, so the result may carry no cover.
      tcs.e(bm);
    }, uri);
    return tcs.a();
  }
  
  // opens and loads the snapshot with the given unique name
  public void loadSnapshotByName(String name)
  { 
    chainTask(x -> openSnapshot(name, false).r(o -> onSnapshotLoaded((Snapshot)o))); 
  }

  public void checkSignIn()
  {
    GoogleSignInAccount lastAccount = a_2.c(activity);
    // The cached account is used only when it has the requested scopes; otherwise the sign-in
    // client is asked, and failure goes to handleFailure.
    if (a_2.d(lastAccount, signInOptions.u0())) { account = lastAccount; setPopupView(); }
    else a_2.a(activity, signInOptions).E().c
    (
      activity,
      task -> { if (task.q()) { account = (GoogleSignInAccount)task.n(); setPopupView(); } else handleFailure(task.m()); }
    );
  }

  protected void setPopupView()
  {
    d_2.a(activity, account).f(activity.findViewById(android.R.id.content));
  }

  protected j_2 openSnapshot(String title, boolean create)
  {
    o_2 oper = d_2.b(activity, account);
    // Plain opens reset the conflict dialog counter unless a conflict is being resolved; creating
    // leaves it.
    if(!create) ConflictDialogFragment.resetCountIfIdle();
    // -1: conflicts are resolved manually
    return oper.i(title, create, -1)
      .e(e -> { handleSnapshotError(e); handleSignInError(e); })
      .r(snapOpenResult -> onSnapshotOpened(title, create, (o_2.a_2) snapOpenResult))
      .g(snap -> {});
  }

  protected abstract j_2 openSavedGames(boolean show);

  abstract j_2 onSnapshotLoaded(Snapshot localSnapshot);

  protected abstract j_2 onSnapshotOpened(String title, boolean create, o_2.a_2 snapOpenResult);

  protected void handleFailure(Exception error) { handleErrorWithRetry(error, false);  }

  protected void handleErrorWithRetry(Exception error, boolean autoRetry)
  {
    // autoRetry forces a sign-in even after the user cancelled one; saveGame passes true.
    if (error instanceof b_2 && ((b_2)error).b() == 4) // SIGN_IN_REQUIRED
      if (autoSignIn || autoRetry)  signIn();
  }

  public boolean isSignedOut()
  {
    // An account lacking the current scopes counts as signed out.
    return account == null || !a_2.d(account, signInOptions.u0());
  }
  
  public j_2 signOut()
  {
    com.google.android.gms.auth.api.signin.b_2 signInClient = a_2.a(activity, signInOptions);
    // Cleared before the sign-out task finishes; autoSignIn is turned off so errors don't prompt
    // again.
    account = null;
    autoSignIn = false;
    return signInClient.D();
  }

  protected j_2 loadSnapshotNames()
  {
    o_2 oper = d_2.b(activity, account);

    return oper.b(true).e(e -> {}).i(task -> {
      // A failed listing yields null, not an empty array.
      if (!task.q()) return null;
      SnapshotMetadataBuffer d = (SnapshotMetadataBuffer)((n1.a_2) task.n()).a();
      String[] names;
      if (d == null || d.getCount() == 0) names = new String[0];
      else
      {
        names = new String[d.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = d.get(i).getUniqueName();
      }
      // Names are copied out before the buffer is released; entries must not be read afterwards.
      if (d != null) d.release();
      return names;
    });
  }

  protected j_2 loadSnapshotTimestamps()
  {
    o_2 oper = d_2.b(activity, account);

    return oper.b(true).e(e -> {}).i(task -> {
      if (!task.q()) return null;
      com.google.android.gms.common.data.a_2 d = (SnapshotMetadataBuffer)((n1.a_2) task.n()).a();
      HashMap<String, Long> ts = new HashMap<String, Long>();
      // Keyed by unique name, so a later entry with the same name replaces an earlier one.
      if (d != null) for (SnapshotMetadata meta : (Iterable<SnapshotMetadata>) d) ts.put(meta.getUniqueName(), meta.getLastModifiedTimestamp());
      if (d != null) d.release();
      return ts;
    });
  }

  // called when the save button is pressed
  public void saveGame()
  {
    // Without an account nothing happens: no indicator and no prompt.
    if (account == null) return;
    activity.dispatch(UiCommand.CONNECTING);
    o_2 oper = d_2.b(activity, account);

    j_2 task = chainTask(x -> openSavedGames(false).k(y -> 
      {
        String prompt = activity.getString(R.string.saved_show_save_game); 
        return oper.d(prompt, true, true, -1); // -1: no limit on shown snapshots
      }));

    onPrepare();

    // On failure the indicator is removed and a sign-in-required error triggers sign-in even when
    // autoSignIn is off.
    task.g(intentObj -> { snapshotLauncher.a((Intent)intentObj); })
    .e(e -> 
    {
      activity.dispatch(UiCommand.REMOVE_CONNECTING);
      this.handleErrorWithRetry(e, true);
      handleSnapshotError(e);
    });
  }
  
  protected j_2 commitSnapshot(Snapshot snapshot, byte[] snapshotContent, Bitmap cover, String status, long playedTime)
  {
    // description: the unique name on the first line, then the status
    String name = snapshot.getMetadata().getUniqueName();
    // loadSnapshot splits at the first break only, so a status containing line breaks survives
    // intact.
    String googleDescrip = name + "\n" + status;

    snapshot.getSnapshotContents().writeBytes(snapshotContent);

    SnapshotMetadataChange meta =
      new SnapshotMetadataChange.Builder()
        .setCoverImage(cover)
        .setDescription(googleDescrip)
        .setPlayedTimeMillis(playedTime)
        .build();
    return d_2.b(activity, account).c(snapshot, meta);
  }

  protected j_2 saveNewSnapshot(String deviceUniqueName, byte[] snapshotContent, Bitmap cover, String status, long playedTime)
  {
    return openSnapshot(deviceUniqueName, true).k(o -> commitSnapshot((Snapshot) o.n(), snapshotContent, cover, status, playedTime))
    .e(e -> {})
    .g(meta -> {});
  }

  protected abstract j_2 createSnapshot(String name, boolean fromSave);
  
}
