/*
 * Persists every user setting, plus stats, game and saved-game state, in one versioned binary blob
 * in app-private storage. load reads s.dat, or temp.dat if s.dat gave nothing, and decodes the
 * fields with version checks for older layouts. save always writes the newest layout to temp.dat
 * and renames it over s.dat. The loaded and needsSave flags gate save, and markChanged sets
 * needsSave. The constructor needs the activity's gameController and savedGames and the stats
 * ready, because load reads through them.
 */
package app.freecell.screen;

import android.content.Context;
import android.os.Build;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.utils.BoardSizes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import backup.CloudBackup;

/**
 * All settings live in static fields and are stored in one stream. load and save must read and
 * write the fields in the same order.
 */
public class Settings
{
	private final MainActivity activity;
	/**
	 * Set by load when the stored version is older, and by markChanged; cleared only after a
	 * successful save.
	 */
	private static boolean needsSave;
	/**
	 * Becomes true once load has run, whether it succeeded or not.
	 */
	private static boolean loaded;
	private static boolean hasBackup;

	public static int gamesPlayed, background, cardsStyle, cardSpeed, soundVolume, saveVersion;
	public static boolean boardOnUsualSide, autoComplete, statusBarShown, navigationBarShown, highlightLowCards, dimUnmovableCards, showMoves, showScore, showTimer;
	public static Persistable extraState;

	/**
	 * Registers itself on the activity before loading. load is skipped without a gameController
	 * because load reads the game state through it.
	 */
	public Settings(MainActivity a)
	{
		activity = a;
		activity.settings = this;
		// Defaults come first so every field has a value even when load is skipped.
		resetDefaults();
		if (activity.gameController != null)
			load();
	}
	
	/**
	 * Keeps the last four decimal digits, so 1000024 gives 24. If the package lookup fails, it
	 * uses the second-to-last versionCodes entry, which is 24 with the current table.
	 */
	public int getVersionCode()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				long l = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
				int v = (int)l;
				return v % 10000;
			}
			int v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			return v % 10000;
		}
		catch (Exception e)
		{
			return GameConfig.versionCodes.length >= 2 ? GameConfig.versionCodes[GameConfig.versionCodes.length - 2] : 1;
		}
	}

	/**
	 * Any negative length reads back as null, matching the -1 that writeIntArray writes. The
	 * 2,000,000 cap stops a corrupt length before it allocates a huge array.
	 */
	public static int[] readIntArray(DataInputStream s) throws Exception
	{
		int n = s.readInt();
		if (n < 0)
			return null;
		if (n > 2000000)
			throw new Exception("Wrong save");
		
		int d[] = new int[n];
		for (int i = 0; i < n; i++)
			d[i] = s.readInt();
		return d;
	}

	public static void writeIntArray(DataOutputStream s, int[] d) throws IOException
	{
		// null is written as length -1, which readIntArray turns back into null; an empty array
		// writes 0 and reads back as empty.
		if (d == null)
		{
			s.writeInt(-1);
			return;
		}

		s.writeInt(d.length);
		for (int i = 0; i < d.length; i++)
			s.writeInt(d[i]);
	}

	// Cloud backup is disabled
	private boolean hasCloudBackup()
	{
		return false;
	}

	/**
	 * save writes temp.dat whole and only then renames it over s.dat, so s.dat is always one
	 * complete copy and a leftover temp.dat may be cut short. s.dat is read first.
	 */
	public void load()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			synchronized (this)
			{
				// Read s.dat first, then temp.dat when nothing was read
				for (boolean first = true, end = false; !end; first = false)
				{
					try
					{
						String fn = (first ? "s.dat" : "temp.dat");
						FileInputStream fis = activity.openFileInput(fn);
						byte[] buf = new byte[4096];
						int n = 1;
						while (n > 0)
						{
							n = fis.read(buf);
							if (n > 0)
							{
								bos.write(buf, 0, n);
								end = true;
							}
						}
						fis.close();
					}
					catch (Exception e)
					{
					}
					// A missing file throws from openFileInput and is swallowed, leaving the
					// buffer as it was.
					if (!first)
						end = true;
				}
			}
			
			byte[] data = bos.toByteArray();
			if (hasCloudBackup() && (data == null || data.length == 0))
			{
				data = CloudBackup.getInstance(activity).restore();
				hasBackup = (data != null && data.length > 0);
			}
			
			// With no bytes at all, the first readInt throws EOFException and the catch below
			// installs defaults.
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
			
			// Reduced modulo 10000 to match getVersionCode.
			saveVersion = (s.readInt() % 10000);
			gamesPlayed = s.readInt();
			background = s.readInt();
			cardsStyle = s.readInt();
			// Saves up to version 17 hold two extra ints at this point. Skipping them keeps every
			// later field aligned.
			if (saveVersion <= 17)
			{
				// Values of old saves that are no longer used
				s.readInt();
				s.readInt();
			}
			cardSpeed = s.readInt();
			soundVolume = s.readInt();
			statusBarShown = s.readBoolean();
			boardOnUsualSide = s.readBoolean();
			autoComplete = s.readBoolean();
			highlightLowCards = s.readBoolean();
			// The four flags exist only from version 21. For older saves, showMoves, showScore and
			// showTimer keep their current values.
			if (saveVersion >= 21)
			{
				dimUnmovableCards = s.readBoolean();
				showMoves = s.readBoolean();
				showScore = s.readBoolean();
				showTimer = s.readBoolean();
			}
			else
				dimUnmovableCards = false;
			
			// This block must stay in the same order as in save.
			extraState.readState(s);
			
			// Stats, game and saved-games state consume the rest of the stream in this fixed
			// order. Each reader must take exactly what its writer wrote, or every later field
			// shifts.
			GameStats.loadStats(activity, s);
			activity.gameController.readState(s);
			activity.savedGames.readState(s);
			
			// Appended last in version 24, so older saves simply end before it.
			if (saveVersion >= 24)
				navigationBarShown = s.readBoolean();

			s.close();
		}
		catch (Exception e)
		{
			// Any read error, including a truncated file, falls back to defaults. This also wipes
			// fields that were already read.
			resetDefaults();
			// The game is marked not started and saved games and stats are cleared, so a half-read
			// stream never leaves a mix of old and default state.
			activity.gameController.gameState = GameController.NOT_STARTED;
			activity.savedGames.resetState();
			GameStats.resetStats(activity);
		}

		// loaded is set even after a failure, which lets save replace an unreadable file with the
		// default values.
		loaded = true;
		// A save older than the running version is flagged to be rewritten in the current layout.
		// After a failed load, saveVersion is -1, so it always saves.
		needsSave = (saveVersion < getVersionCode());
	}

	public void markChanged()
	{
		markChangedAndRefresh(false);
	}

	/**
	 * Passing true marks the save without flagging a services upload.
	 */
	public void markChangedAndRefresh(boolean m)
	{
		// Only marks the in-memory state dirty; nothing is written until save runs.
		needsSave = true;
		if (!m)
			if (activity.savedGames != null)
				activity.savedGames.markNeedsUpload();
	}

	/**
	 * Does nothing before load, so defaults never overwrite a stored file, and nothing when
	 * unchanged. The write order mirrors load.
	 */
	public void save()
	{
		if (!loaded || !needsSave)
			return;
		
		try
		{
			// Saved-game ids are rotated before their state is serialized below.
			activity.savedGames.rotateIds(false);
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(os);

			// Always writes the running version and every field of the newest layout, so the next
			// load of this file takes every version branch as current.
			s.writeInt(getVersionCode());
			s.writeInt(gamesPlayed);
			s.writeInt(background);
			s.writeInt(cardsStyle);
			s.writeInt(cardSpeed);
			s.writeInt(soundVolume);
			s.writeBoolean(statusBarShown);
			s.writeBoolean(boardOnUsualSide);
			s.writeBoolean(autoComplete);
			s.writeBoolean(highlightLowCards);
			s.writeBoolean(dimUnmovableCards);
			s.writeBoolean(showMoves);
			s.writeBoolean(showScore);
			s.writeBoolean(showTimer);
			
			extraState.writeState(s);
			
			GameStats.saveStats(activity, s);
			activity.gameController.writeState(s);
			activity.savedGames.writeState(s);
			
			// Added in version 24
			s.writeBoolean(navigationBarShown);
			
			s.close();
			
			byte[] data = os.toByteArray();
			
			// temp.dat replaces s.dat in one rename once it is complete, so an interrupted write
			// still leaves the last complete s.dat for load.
			synchronized (this)
			{
				try (FileOutputStream fos = activity.openFileOutput("temp.dat", Context.MODE_PRIVATE))
				{
					fos.write(data);
				}
				
				// A failed rename throws, so needsSave stays set, and load reads temp.dat only if
				// s.dat is missing or empty.
				if (!activity.getFileStreamPath("temp.dat").renameTo(activity.getFileStreamPath("s.dat")))
					throw new IOException("s.dat not replaced");
			}
			
			if (hasCloudBackup() && hasBackup)
			{
				Thread t = new Thread(() ->
				{
					CloudBackup.getInstance(activity).backup(null);
				});
				t.start();
			}

			// Cleared only after s.dat is replaced. Any exception skips this line, so the
			// next save retries.
			needsSave = false;
			activity.savedGames.flushPendingSave();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * saveVersion -1 marks the values as unloaded.
	 */
	public void resetDefaults()
	{
		// -1 is below any real version, so after a reset, load's version check marks the settings
		// to be saved.
		saveVersion = -1;
		gamesPlayed = 0;
		// A negative background is reported as a photo background in GameController.
		background = BoardSizes.backgrounds[BoardSizes.backgrounds.length - 2];
		cardsStyle = 1;
		// soundVolume is a 0 to 100 percentage, which the sound player divides by 100.
		cardSpeed = 70;
		soundVolume = 20;
		statusBarShown = true;
		navigationBarShown = false;
		boardOnUsualSide = true;
		showScore = true;
		showMoves = true;
		showTimer = true;
		autoComplete = true;
		highlightLowCards = true;
		dimUnmovableCards = true;
		
		// A fresh Persistable replaces any earlier one, so state from a failed read is dropped.
		extraState = new Persistable();
	}
}
