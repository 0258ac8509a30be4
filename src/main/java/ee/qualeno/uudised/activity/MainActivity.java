package ee.qualeno.uudised.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.google.firebase.messaging.FirebaseMessaging;

import ee.qualeno.uudised.Config;
import ee.qualeno.uudised.GeneralConfig;
import ee.qualeno.uudised.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    // Load the webpage for this site
    private final String webViewUrl = Config.WEBVIEW_URL;

    // URL passed in by a push notification, if any
    String pushedUrl = null;
    // Push notification topic of this site
    private static final String pushTopic = "newsn" + "-" + Config.SITE;
    protected WebView wv;
    boolean clearHistory = false;
    // Back handling of the WebView screen; each resume replaces it with an enabled one
    OnBackPressedCallback backCallback;
    // Activity result launcher to return back to the app from Custom Tab
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Returning from the Custom Tab with RESULT_CANCELED ends both the activity and
                // the process, so the user leaves the app instead of landing on this screen.
                if (result.getResultCode() == RESULT_CANCELED) {
                    finish();
                    System.exit(0);
                }
            }
    );
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashScreen.installSplashScreen(this);

        // Handle Firebase Push Notifications
        Bundle extras = getIntent().getExtras();
        // Notification extras are read before a layout is chosen, so both the Custom Tab and the
        // WebView paths can open the pushed page.
        if (extras != null) {
            String newsUrl = extras.getString("newsUrl");
            if (newsUrl != null && isSiteUrl(newsUrl)) {
                pushedUrl = newsUrl;
            }
        }

        subscribeToNotificationsTopic();

        // Show the content right away unless the notification permission prompt is still pending;
        // otherwise it is shown once the user has answered the prompt
        SharedPreferences prefs = getSharedPreferences(GeneralConfig.MY_PREFERENCES, MODE_PRIVATE);
        // Below API 33 there is no runtime prompt, so content is shown at once. Otherwise content
        // waits until the prompt is answered in onRequestPermissionsResult, unless permission is
        // already granted or was asked before. The prompt itself is raised later, in onStart.
        if (isNotificationPermissionGranted()
                || prefs.contains(GeneralConfig.DID_ASK_PUSH_NOTIFICATIONS_KEY)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            chooseWebViewOrCustomTab(savedInstanceState);
        }
    }

    // Only pages of this site are opened from a notification
    private boolean isSiteUrl(String url) {
        // The comparison ignores case. A URL without a scheme or host, such as a relative link,
        // always fails.
        Uri base = Uri.parse(webViewUrl);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme != null && host != null
                && scheme.equalsIgnoreCase(base.getScheme())
                && host.equalsIgnoreCase(base.getHost());
    }

    private boolean isNotificationPermissionGranted() {
        // Returns false below API 33 even though notifications need no runtime permission there,
        // so callers check the SDK level separately.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void chooseWebViewOrCustomTab(Bundle savedInstanceState) {
        // Check whether a browser supporting Custom Tabs is available
        String packageName = getBrowserPackageNameForCustomTab();
        // A null package means no browser that opens the site URL supports Custom Tabs, so the
        // embedded WebView is used instead.
        if (packageName != null) {
            setContentView(R.layout.activity_main_custom_tab);
            initCustomTabSolution(savedInstanceState, packageName);
        } else {
            setContentView(R.layout.activity_main_webview);
            initWebViewSolution();
        }
    }

    private String getBrowserPackageNameForCustomTab() {
        // Collects the packages that can open the site URL. Entries without activityInfo are
        // skipped.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webViewUrl));
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(activityIntent, 0);
        List<String> packageNames = new ArrayList<String>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            if(resolveInfo.activityInfo != null) {
                packageNames.add(resolveInfo.activityInfo.packageName);
            }
        }
        // Passing true skips preferring the default browser. The first listed package supporting
        // Custom Tabs is returned, or null if there is none.
        return CustomTabsClient.getPackageName(this, packageNames, true);
    }

    private void initCustomTabSolution(Bundle savedInstanceState, String packageName) {
        int primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        String urlToLoad = (pushedUrl == null) ? webViewUrl : pushedUrl;

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
                .setExitAnimations(this, android.R.anim.fade_out, android.R.anim.fade_in)
                .setDefaultColorSchemeParams(
                        new CustomTabColorSchemeParams.Builder().setToolbarColor(primaryColor).build()
                )
                .setBookmarksButtonEnabled(false)
                .setUrlBarHidingEnabled(false)
                .setDownloadButtonEnabled(false)
                .build();
        customTabsIntent.intent.setData(Uri.parse(urlToLoad));
        // The browser found to support Custom Tabs opens the tab
        customTabsIntent.intent.setPackage(packageName);
        // The pushed URL is cleared once used, so a later call opens the start page.
        pushedUrl = null;
        // After the activity is recreated (the state is non-null), the tab is not launched a
        // second time.
        if (savedInstanceState == null) {
            mStartForResult.launch(customTabsIntent.intent);
        }
    }

    private void initWebViewSolution() {
        // Handle webView functionality
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar set just above makes the action bar non-null. requireNonNull fails fast if
        // the layout lacks it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Set custom title to the Toolbar
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(Config.TITLE);

        ImageView toolbarHomeButton = findViewById(R.id.homeButton);
        // On Toolbar Home button click, go to main page
        toolbarHomeButton.setOnClickListener(view -> {
            // Disable back to history if press the action Home button
            wv.loadUrl(webViewUrl);
            clearHistory = true;
        });

        // This is null when the layout lacks the view. In that case no page is loaded and onResume
        // installs no back handling.
        wv = findViewById(R.id.webView1);

        if (wv != null) {
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString());
            wv.getSettings().setDomStorageEnabled(true);

            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.getSettings().setSupportMultipleWindows(true);

            // A validated notification URL takes precedence over the start page.
            if (pushedUrl != null) {
                wv.loadUrl(pushedUrl);
            } else {
                wv.loadUrl(webViewUrl);
            }

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link, including those on other hosts, loads inside this WebView rather
                    // than in an external app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Once the page loaded by Home has finished, Back no longer returns before it
                    if (clearHistory) {
                        clearHistory = false;
                        view.clearHistory();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wv != null) {
            if (backCallback != null) {
                backCallback.remove();
            }
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back walks the WebView history first. At the start of the history, the
                    // callback disables itself and dispatches back again so the default behaviour
                    // runs.
                    if (wv.canGoBack()) {
                        wv.goBack();
                    } else {
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(backCallback);
        }
    }

    // Ask for push notification permission for Android 13 and above
    private void askNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences prefs = getSharedPreferences(GeneralConfig.MY_PREFERENCES, MODE_PRIVATE);
                // The flag is written before the dialog opens, so the automatic prompt appears at
                // most once. Later requests come only from the settings toggle.
                boolean didAskPushNotifications = prefs.getBoolean(GeneralConfig.DID_ASK_PUSH_NOTIFICATIONS_KEY, false);
                if (!didAskPushNotifications) {
                    prefs.edit().putBoolean(GeneralConfig.DID_ASK_PUSH_NOTIFICATIONS_KEY, true).apply();
                    // Direct request to the permission dialog window
                    String[] perm = {Manifest.permission.POST_NOTIFICATIONS};
                    // Request code 1 is the one onRequestPermissionsResult matches.
                    NotificationApiHelper.requestPermission(this, perm, 1);
                }
            }
        }
    }

    private void subscribeToNotificationsTopic() {
        prefs = getSharedPreferences(GeneralConfig.MY_PREFERENCES, MODE_PRIVATE);
        editor = getSharedPreferences(GeneralConfig.MY_PREFERENCES, MODE_PRIVATE).edit();
        // Subscribe to default topic if not yet
        if (!prefs.contains(GeneralConfig.PUSH_NOTIFICATIONS_FCM)) {
            // Setting push_FCM to true by default
            editor.putBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, true);
            // commit writes synchronously, so the key exists before subscribing. The topic is
            // subscribed here only on the first run.
            editor.commit();
            FirebaseMessaging.getInstance().subscribeToTopic(pushTopic)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            // On failure the stored flag stays true, so this first-run
                            // subscription is not retried.
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.push_notification_subscription_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer, grant or deny, continues to content. The request from the settings toggle
        // uses code 2, so its answer leaves the content as it is.
        if (requestCode == 1) {
            // Continue once the user has answered the permission request
            chooseWebViewOrCustomTab(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Request push notifications permission
        askNotificationsPermission();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home steps back once. If the page came from a notification, it also returns to the
            // start page.
            if (wv.canGoBack()) {
                wv.goBack();
            }
            if (pushedUrl != null) {
                wv.loadUrl(webViewUrl);
                clearHistory = true;
                pushedUrl = null;
            }
            return true;
        } else if (itemId == R.id.settings) {
            // Calls when the notification setting-button is tapped
            togglePushNotification(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // A failed topic (un)subscription puts back the stored flag and the menu icon it had before
    private void restorePushState(MenuItem item, boolean subscribed) {
        editor.putBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, subscribed).commit();
        if (item != null) {
            item.setIcon(subscribed ? R.drawable.outline_notifications_white_24
                    : R.drawable.outline_notifications_off_white_24);
        }
    }

    private void togglePushNotification(MenuItem item) {
        // If flag is currently true, the press of the button turns it off. If flag is currently false, the push turns it on
        boolean isPushSubscribed = prefs.getBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, true);

        // The stored flag flips before Firebase answers. If the task fails, the flag and the icon
        // go back to their old state.
        editor.putBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, !isPushSubscribed);
        editor.commit();

        if (isPushSubscribed) {
            // Set icon to notifications off icon
            if (item != null) {
                item.setIcon(R.drawable.outline_notifications_off_white_24);
            }

            // Firebase, unsubscribe from regional topic
            FirebaseMessaging.getInstance().unsubscribeFromTopic(pushTopic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.push_notification_off), Toast.LENGTH_SHORT).show();
                        } else {
                            restorePushState(item, true);
                        }
                    });
        } else {
            // Ask for permission for push notifications when turning push on from settings menu
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Turning notifications on asks for permission again, whatever the earlier prompt
                // flag says.
                String[] perm = {Manifest.permission.POST_NOTIFICATIONS};
                NotificationApiHelper.requestPermission(this, perm, 2);
            }
            // Set icon to notifications icon
            if (item != null) {
                item.setIcon(R.drawable.outline_notifications_white_24);
            }

            // Firebase, subscribe to regional topic
            FirebaseMessaging.getInstance().subscribeToTopic(pushTopic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.push_notification_on), Toast.LENGTH_SHORT).show();
                        } else {
                            restorePushState(item, false);
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.push_notification_subscription_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
