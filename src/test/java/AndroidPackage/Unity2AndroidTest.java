/*
 * Checks the Unity2Android plug-in under Robolectric. Before every test, an activity is launched
 * with a deep link and an extra, published through UnityPlayer.currentActivity, and a new plug-in
 * is built. The tests cover reading the link's query and the intent's extras. They also cover
 * saving and loading string preferences, either in the game's own package or in another installed
 * one, and opening a URL only when some activity resolves it.
 */
package AndroidPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Unity2AndroidTest {
    private Activity activity;
    private Unity2Android plugin;

    /**
     * The activity is set before the plug-in is made, as a Unity game would have it when its
     * scripts first call the plug-in.
     */
    @Before
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("megaspin2://open?room=7"));
        launch.putExtra("from", "mail");
        activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = new Unity2Android();
    }

    @Test
    public void readsTheDeepLinkAndTheExtras() {
        assertEquals("7", plugin.getQueryParameter("room"));
        // A query name or an extra that the launch intent lacks gives null, not an empty string.
        assertNull(plugin.getQueryParameter("seat"));
        assertEquals("mail", plugin.getStringExtra("from"));
        assertNull(plugin.getStringExtra("to"));
    }

    @Test
    public void queryParameterWithoutADeepLinkIsEmpty() {
        // This activity is launched with no data URI, and the test expects an empty string for the
        // query, unlike the null given for a missing name when a link is present.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("", new Unity2Android().getQueryParameter("room"));
    }

    @Test
    public void savesAndLoadsInTheGamesOwnPreferences() {
        // A key never saved loads as the supplied default, here 0 for gems.
        plugin.save(null, "game", "coins", "120");
        assertEquals("120", plugin.load(null, "game", "coins", "0"));
        assertEquals("0", plugin.load(null, "game", "gems", "0"));

        // The package named here is not installed, and the test expects the value to land in the
        // game's own preferences: a null package reads back the same 3.
        plugin.save("com.not.installed", "game", "level", "3");
        assertEquals("3", plugin.load(null, "game", "level", "1"));
        assertEquals("3", plugin.load("com.not.installed", "game", "level", "1"));
    }

    @Test
    public void savesInAnotherInstalledPackagesPreferences() {
        // The fake package is installed with a data directory beside the game's own, so a save
        // addressed to it has somewhere to go.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.galradex.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.dataDir = activity.getDataDir() + "/../other";
        shadowOf(activity.getPackageManager()).installPackage(other);

        plugin.save("com.galradex.other", "shared", "token", "abc");
        assertEquals("abc", plugin.load("com.galradex.other", "shared", "token", "none"));
        // The value saved for the other package is not visible in the game's own preferences,
        // which still give the default none.
        assertEquals("none", plugin.load(null, "shared", "token", "none"));
    }

    @Test
    public void opensTheUrlOnlyWhenAnActivityResolvesIt() {
        String url = "https://example.com/offer";
        plugin.startActivity(url);
        // No activity resolves the URL yet, so nothing is started and the call does not throw.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Once a browser is registered for exactly this VIEW intent, the same call starts a VIEW
        // intent whose data is the URL.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

        plugin.startActivity(url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }
}
