/*
 * Robolectric tests of the ad consent flow. Each test seeds the stored consent status and builds
 * the activity. It then checks analytics collection, what requestConsent returns for a host,
 * whether the consent form dialog appears and how often the host hears onConsentReady. Idling the
 * main looper is what delivers the consent answer, so the order of requests and idle calls in each
 * test is part of what it checks.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.karmangames.freecell.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Host that lets a test choose whether it counts as on screen, and that counts its
     * onConsentReady calls in ready.
     */
    static class Host implements AdHost {
        boolean shown;
        int ready;

        Host(boolean shown) {
            this.shown = shown;
        }

        public boolean isShown() {
            return shown;
        }

        public void onConsentReady() {
            ready++;
        }
    }

    /** The consent state that the consent platform answers with on this machine. */
    private MainActivity start(int consentStatus) {
        // commit writes synchronously, so the activity built next reads this status.
        RuntimeEnvironment.getApplication().getSharedPreferences("ump_consent", 0).edit()
                .putInt("consent_status", consentStatus).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued consent answer before the test looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog consentForm() {
        // Returns null when no dialog has been shown, which is how the tests tell that no form was
        // offered.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void consentNotRequiredAllowsCollectionAndAds() {
        MainActivity activity = start(1);
        assertEquals(Boolean.TRUE, activity.analytics.collectionEnabled);
        Host host = new Host(true);
        // Under status 1 no form is needed, so the request is granted at once.
        assertTrue(activity.adManager.requestConsent(host));
        assertNull(consentForm());
    }

    @Test
    public void consentRequiredThenObtainedThroughTheForm() {
        MainActivity activity = start(2);
        assertEquals(Boolean.FALSE, activity.analytics.collectionEnabled);
        Host host = new Host(true);
        assertFalse(activity.adManager.requestConsent(host));
        // Accepting the form and idling delivers the answer: collection turns on, the host is told
        // once and a new request is granted.
        consentForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, activity.analytics.collectionEnabled);
        assertEquals(1, host.ready);
        assertTrue(activity.adManager.requestConsent(host));
    }

    @Test
    public void failedConsentUpdateRefusesCollectionAndStopsAsking() {
        MainActivity activity = start(0);
        assertEquals(Boolean.FALSE, activity.analytics.collectionEnabled);
        Host host = new Host(true);
        // The privacy options form is not available: the error blocks further requests.
        assertFalse(activity.adManager.requestConsent(host));
        // The failed update still reaches the host exactly once.
        assertEquals(1, host.ready);
        assertNull(consentForm());
        assertTrue(activity.adManager.requestConsent(new Host(true)));
    }

    @Test
    public void loadsAreHeldBackUntilTheFirstConsentAnswer() {
        MainActivity activity = start(2);
        AdManager ads = new AdManager(activity);
        ads.initConsent();
        // Before the looper runs, the first answer has not arrived, so showing the form does
        // nothing.
        ads.showConsentForm();
        assertNull(consentForm());
        shadowOf(Looper.getMainLooper()).idle();
        ads.showConsentForm();
        assertNotNull(consentForm());
    }

    @Test
    public void requestWhileTheAnswerIsPendingShowsTheFormOnlyToAShownHost() {
        MainActivity activity = start(2);
        AdManager ads = new AdManager(activity);
        ads.initConsent();
        // A shown host whose answer is still pending gets false and waits.
        assertFalse(ads.requestConsent(new Host(true)));
        // A repeat request replaces the waiting host; the answer finds it hidden.
        Host hidden = new Host(false);
        assertFalse(ads.requestConsent(hidden));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(consentForm());
        // The retry slot was released: the next request asks at once.
        hidden.shown = true;
        assertFalse(ads.requestConsent(hidden));
        assertNotNull(consentForm());
    }
}
