/*
 * Robolectric test that a purchase request answered without payment shows the not-completed toast
 * and keeps the purchase both available and visible.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.karmangames.freecell.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    @Test
    public void buyIsAnsweredUnpaidAndStaysOffered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatch(UiCommand.BUY);
        // Idling the main looper lets the purchase answer arrive before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.purchaseState.isAvailable());
        assertTrue(activity.purchaseState.isVisible());
    }
}
