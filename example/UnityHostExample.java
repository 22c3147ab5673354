// The start: plays Unity's part under Robolectric, which stands for the device, and sets both plug-ins going
// as the game's C# scripts would. Run it with: mvn -B -q test -Dtest=UnityHostExample
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import AndroidPackage.Unity2Android;
import com.dralanix.uniwebview.GameServer;
import com.dralanix.uniwebview.JfWrap;
import com.dralanix.uniwebview.UniWebViewDialog;
import com.dralanix.uniwebview.UniWebViewManager;
import com.dralanix.uniwebview.WebViewRequest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Robolectric supplies the Android classes, so the game's part is played here by calling the
 * plug-ins in the same order its C# scripts would.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws IOException {
        // The deep link carries room=7 and the extra carries from=mail, which the two getters
        // below print back as 7 and mail.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("megaspin2://open?room=7"));
        launch.putExtra("from", "mail");
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        // Both plug-ins read the game's activity from this static field, so it is set before
        // either of them is called.
        UnityPlayer.currentActivity = activity;

        Unity2Android plugin = new Unity2Android();
        System.out.println("getQueryParameter(room): " + plugin.getQueryParameter("room"));
        System.out.println("getStringExtra(from): " + plugin.getStringExtra("from"));
        // A null package name saves into the game's own preferences, so the load right after it
        // prints 120 rather than the default 0.
        plugin.save(null, "game", "coins", "120");
        System.out.println("load(coins) after save: " + plugin.load(null, "game", "coins", "0"));

        String url = "https://example.com/offer";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Unity2AndroidTest shows that without an activity registered for this VIEW intent
        // startActivity starts nothing, so the browser is registered first, and the printed intent
        // is a VIEW of the URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        plugin.startActivity(url);
        System.out.println("startActivity(" + url + ") started: " + shadowOf(activity).getNextStartedActivity());

        // The cache calls find the view by the name it is registered under, so the dialog is
        // stored as main before them.
        UniWebViewDialog dialog = new UniWebViewDialog(activity);
        UniWebViewManager.getInstance().setUniWebViewDialog("main", dialog);
        // Log lines are sent to the game object WebView, method OnLog, and
        // UnityPlayer.UnitySendMessage prints them to the console.
        JfWrap.SetLogMethod("WebView", "OnLog");
        // The params pick the cache folder type pages, allow at most 100 files and list png in
        // careExtFormat.
        JfWrap.SetCacheParams("{\"type\":\"pages\",\"fileNum\":100,\"careExtFormat\":\"png;\"}");
        // The view must be locked before EnableCache. JfWrapTest shows that enabling a view that
        // does not hold the lock installs no client.
        System.out.println("LockCache(main): " + JfWrap.LockCache("main"));
        JfWrap.EnableCache("main");

        GameServer server = new GameServer();
        // EnableCache set this client on the dialog's web view, so the requests go through it
        // directly, as the web view would send them.
        WebViewClient client = shadowOf(dialog.getWebView()).getWebViewClient();
        // Each file is asked for twice. JfWrapTest expects the second request of each to be
        // answered from the cache, so those lines print false.
        for (String file : new String[] {"logo.png?v=1", "logo.png?v=1", "page.html", "page.html"}) {
            // The count is read before the request, so a higher count afterwards means this
            // request reached the server.
            int asked = server.asked.get();
            WebResourceResponse response = client.shouldInterceptRequest(dialog.getWebView(), new WebViewRequest("GET", server.url(file)));
            String answer = new String(response.getData().readAllBytes(), UTF_8);
            System.out.println(file + " answered \"" + answer + "\", server asked: " + (server.asked.get() > asked));
        }

        // Clearing removes the JinCache/pages folder under the cache directory. Unlocking frees
        // the cache for another view, and the server stops last.
        JfWrap.ClearCache("pages");
        JfWrap.UnlockCache("main");
        server.stop();
    }
}
