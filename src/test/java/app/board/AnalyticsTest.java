/*
 * Robolectric test that starting a deal and then abandoning it records a level_end event with won
 * set to no. It also checks the user properties for the screen and the display options.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.freecell.screen.Settings;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void aGameEndedByANewDealReportsItsEndAndTheUserProperties() {
        MainActivity a = TestHost.start();
        // The first request ends with level_start as the last logged event, without any dialog
        // being answered.
        Settings.gamesPlayed = 1;
        a.dispatch(UiCommand.DIALOG_ASK_NEW_GAME);
        TestHost.settle();
        FirebaseAnalytics analytics = a.analytics;
        assertEquals("level_start", analytics.eventNames.get(analytics.eventNames.size() - 1));

        a.dispatch(UiCommand.DIALOG_ASK_NEW_GAME);
        // TestHost.frames(2) runs before the dialog is fetched. The latest alert dialog is the one
        // whose positive button confirms the new deal.
        TestHost.frames(2);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();

        int end = analytics.eventNames.indexOf("level_end");
        assertTrue(end >= 0);
        assertEquals("no", analytics.eventParams.get(end).getString("won"));
        // The expected property values follow the live Settings fields, so they hold whatever
        // options earlier code left set.
        assertEquals("vertical", analytics.userProperties.get("screen_orientation"));
        assertEquals("720", analytics.userProperties.get("screen_min_side"));
        assertEquals(String.valueOf(Settings.cardsStyle), analytics.userProperties.get("cards_style"));
        assertEquals(Settings.showScore ? "on" : "off", analytics.userProperties.get("show_score"));
    }
}
