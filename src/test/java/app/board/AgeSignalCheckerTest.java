/*
 * Robolectric tests of the age signal check. Each test sets up, or leaves out, the store app, a
 * location state and the store provider's answer. It then runs checkAgeSignal and reads whether
 * analytics collection ended up enabled. setUp turns collection off first, so a TRUE result shows
 * that the check turned it back on.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.karmangames.freecell.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalCheckerTest {
    /** The store's age-signal provider, answering with the bundle a test gives it. */
    public static class StoreProvider extends ContentProvider {
        /**
         * Static, so a test can set the answer after Robolectric has created the provider
         * instance.
         */
        static Bundle answer;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any other method name gets null.
            return "getAgeSignalResult".equals(method) ? answer : null;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.analytics.setAnalyticsCollectionEnabled(false);
    }

    /** The store app with its age verification provider, the location state and the provider's answer. */
    private void store(String locationState, Bundle answer) {
        // Puts the package with a provider-version metadata entry of 1.0, the secure location
        // setting and the provider under its authority in place, all before the answer is set.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sec.android.app.samsungapps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putFloat("com.sec.android.app.samsungapps.AccountabilityActProvider.version", 1.0f);
        shadowOf(activity.getPackageManager()).installPackage(info);
        Settings.Secure.putString(activity.getContentResolver(), "gs_location_state", locationState);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.sec.android.app.samsungapps.provider.ASAA";
        Robolectric.buildContentProvider(StoreProvider.class).create(provider);
        StoreProvider.answer = answer;
    }

    /**
     * Builds a bundle in the shape the provider returns: a result code, and the upper age as a
     * string.
     */
    private static Bundle answer(int resultCode, String ageUpper) {
        Bundle b = new Bundle();
        b.putInt("result_code", resultCode);
        b.putString("ageUpper", ageUpper);
        return b;
    }

    private Boolean check() {
        // The flag is read right after the call with no looper idling, so the check must finish
        // within checkAgeSignal.
        activity.ageSignalChecker.checkAgeSignal();
        return activity.analytics.collectionEnabled;
    }

    @Test
    public void withoutTheStoreAppCollectionIsAllowed() {
        // With no store package installed, collection is switched back on.
        assertEquals(Boolean.TRUE, check());
    }

    @Test
    public void outsideTexasTheProviderIsNotAsked() {
        // Even with a provider answer of upper age 12 in place, the state CA leaves collection on.
        store("CA", answer(0, "12"));
        assertEquals(Boolean.TRUE, check());
    }

    @Test
    public void anUpperAgeOfThirteenRefusesCollection() {
        store("TX", answer(0, "13"));
        // In TX, an upper age of 13 turns collection off.
        assertEquals(Boolean.FALSE, check());
    }

    @Test
    public void aFailedOrUnreadableAnswerAllowsCollection() {
        // A nonzero result code counts as a failed answer and leaves collection on.
        store("TX", answer(1, "12"));
        assertEquals(Boolean.TRUE, check());
        StoreProvider.answer = answer(0, "");
        // Collection is switched off again, so the second check must turn it on by itself when
        // ageUpper cannot be read.
        activity.analytics.setAnalyticsCollectionEnabled(false);
        assertEquals(Boolean.TRUE, check());
    }
}
