/*
 * Loads three raw sounds into a SoundPool at construction and plays them by resource id, scaled by
 * the stored volume setting. SoundPool loads asynchronously, so a play call right after
 * construction may be silent.
 */
package app.board;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.karmangames.freecell.R;

import app.freecell.screen.Settings;

/** Plays the game's short sounds at the volume the options screen sets (Settings.soundVolume, 0 to 100). */
public class MessageSink {
    private final SoundPool pool;
    private final SparseIntArray sounds = new SparseIntArray();

    public MessageSink(Context context) {
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        // Maps each resource id to the pool's sample id so that play can look sounds up by
        // resource id; an id not in this list yields 0 from the map.
        for (int id : new int[]{R.raw.disp_transit, R.raw.guide, R.raw.tsound10}) {
            sounds.put(id, pool.load(context, id, 1));
        }
    }

    public void play(int rawId) {
        float volume = volumeFraction(Settings.soundVolume);
        // A volume of 0 skips the call entirely; the default of 20 plays at 0.2 on both channels.
        if (volume > 0) {
            pool.play(sounds.get(rawId), volume, volume, 1, 0, 1f);
        }
    }

    /** The volume setting as a fraction, as the ads SDK takes it. */
    public static float volumeFraction(int volume) {
        return volume / 100f;
    }
}
