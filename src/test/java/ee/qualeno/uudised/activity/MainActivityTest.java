/*
 * Drives MainActivity under Robolectric the way a reader and the host would, and checks the screen
 * that results. startApp gives each test one fresh FirebaseApp, launch runs the activity through
 * setup with an optional newsUrl extra, and page reads the WebView's current URL. finishLoading
 * and followLink do the host's side of page loads so that the WebView has a history for back and
 * home to walk. The other test classes in this package and the service tests reuse these static
 * helpers.
 */
package ee.qualeno.uudised.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.google.firebase.FirebaseApp;

import ee.qualeno.uudised.GeneralConfig;
import ee.qualeno.uudised.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected page whenever no usable newsUrl arrives; compared exactly, trailing slash included,
     * and tests build site links by appending a path to it.
     */
    static final String START = "https://rus.qualeno.ee/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test here, so no FirebaseApp from an earlier test is still registered.
        startApp();
    }

    /**
     * Public and static so PushSwitchTest and PushMessagingServiceTest reset Firebase the same way
     * before they launch the activity.
     */
    public static void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app: FirebaseApp is static and would outlive it
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            firebase.delete();
        }
        FirebaseApp.initializeApp(app);
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned activity has
     * already asked for permission, opened a tab or loaded its page; null leaves the extra out
     * altogether.
     */
    static MainActivity launch(String newsUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (newsUrl != null) {
            intent.putExtra("newsUrl", newsUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Assumes the WebView screen is up: on the prompt or Custom Tab screen findViewById gives null
     * and getUrl throws.
     */
    public static String page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView1);
        return webView.getUrl();
    }

    // The host's part: the page being loaded finishes and enters the WebView's history
    static void finishLoading(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView1);
        // The entry is pushed before onPageFinished so that the history already holds the page
        // when the activity's client reacts to the finished load.
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    // A reader's tap on a link in the page
    static void followLink(MainActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.webView1);
        // True means the activity's client claimed the link and loaded it itself, which is why
        // page() reports the new URL afterwards.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        finishLoading(activity);
    }

    @Test
    public void launchWithPermissionShowsWebViewScreenOnStartPage() {
        // Granted beforehand, so no prompt is shown and the WebView screen comes up straight away.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals(" | новости", title.getText().toString());
        assertEquals(START, page(activity));
    }

    @Test
    public void customTabOpensPushedPageInToolbarColourAndCancelFinishes() {
        // A fake browser that handles https VIEW intents plus a Custom Tabs service; with both
        // present the activity opens the pushed URL in a tab instead of its own WebView.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        MainActivity activity = launch("https://rus.qualeno.ee/news/1");
        // The tab is started for a result, which is what lets receiveResult below deliver the
        // cancel back to the activity.
        Intent tab = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://rus.qualeno.ee/news/1", tab.getDataString());
        assertEquals(app.getColor(R.color.colorPrimary), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertNull(activity.findViewById(R.id.webView1));

        // The callback also ends the process; the test's JVM is kept alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            // The empty checkPermission lets the manager be installed and removed; checkExit turns
            // the exit call into a SecurityException, the catch swallows it, and finally removes
            // the manager for later tests.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(activity).receiveResult(tab, Activity.RESULT_CANCELED, null);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // finish() must have run before the exit call for this to hold.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksLoadInsideTheWebView() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        // A link to another host still loads inside the WebView; the host check applies only to
        // pushed URLs.
        followLink(activity, "https://example.org/other");
        assertEquals("https://example.org/other", page(activity));
    }

    @Test
    public void pushedUrlOpensOnlyWhenItIsTheSite() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Host match ignores case, and the URL is kept as given; a foreign host with the site's
        // name in its path, and a relative URL with no host, both fall back to START.
        assertEquals("https://RUS.Qualeno.EE/news/2", page(launch("https://RUS.Qualeno.EE/news/2")));
        assertEquals(START, page(launch("https://evil.example/rus.qualeno.ee/")));
        assertEquals(START, page(launch("/news/2")));
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        // Puts START into the history first, so the first back has an entry to return to.
        finishLoading(activity);
        followLink(activity, START + "news/3");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(START, page(activity));
        assertFalse(activity.isFinishing());
        // With START as the only entry left the WebView cannot go back, so this back finishes the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeButtonLoadsStartPageAndClearsHistoryOnceLoaded() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        finishLoading(activity);
        followLink(activity, START + "news/4");
        activity.findViewById(R.id.homeButton).performClick();
        assertEquals(START, page(activity));
        // The history is cleared only once the start page finishes loading, so after this a single
        // back leaves the app.
        finishLoading(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartAsksOnceAndAnyAnswerShowsContent() {
        // No permission is granted here, so launch shows the prompt with request code 1 and no
        // WebView, and the asked flag is saved before any answer arrives.
        MainActivity activity = launch(null);
        assertNull(activity.findViewById(R.id.webView1));
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, prompt.requestCode);
        assertTrue(app.getSharedPreferences(GeneralConfig.MY_PREFERENCES, 0)
                .getBoolean(GeneralConfig.DID_ASK_PUSH_NOTIFICATIONS_KEY, false));
        activity.onRequestPermissionsResult(1, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(START, page(activity));

        // The saved flag stops a second prompt even though the permission is still denied, and the
        // start page loads directly.
        MainActivity later = launch(null);
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertEquals(START, page(later));
    }

    @Test
    public void homeItemStepsBackAndLeavesPushedPageForStartPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(START + "news/6");
        finishLoading(activity);
        followLink(activity, START + "news/7");
        // The previous entry here is the pushed page news/6, yet the home item goes to START and
        // clears the package-visible pushedUrl; in the plain case below one step back reaches
        // START.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(START, page(activity));
        assertNull(activity.pushedUrl);

        MainActivity plain = launch(null);
        finishLoading(plain);
        followLink(plain, START + "news/8");
        plain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(START, page(plain));
    }
}
