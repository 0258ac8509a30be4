package ee.qualeno.uudised;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import ee.qualeno.uudised.activity.MainActivity;
import ee.qualeno.uudised.service.PushMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command, not a test: does the host's part (Firebase's init provider, the
 * phone's launcher, the user's answer to the notification prompt) and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launcher [-DnewsUrl=https://rus.qualeno.ee/...]
 * With -Dtoken=T it also hands T to PushMessagingService as Firebase does with a new token;
 * -Dnewapi.uri=http://127.0.0.1:8080 sends it to the backend stand-in (stubs/Backend.java).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Plays a single cold start of the app as a phone would, then prints what the reader would
     * see. It asserts nothing.
     */
    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Initializes only when no FirebaseApp exists yet, as the init provider would do once per
        // process.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        if (System.getProperty("newsUrl") != null) {
            intent.putExtra("newsUrl", System.getProperty("newsUrl"));
        }
        // setup() carries the activity through create, start and resume, so the screen is what the
        // reader sees first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity screen = shadowOf(activity);
        // Null when the activity asked for no permission on this start.
        ShadowActivity.PermissionsRequest prompt = screen.getLastRequestedPermission();
        if (prompt != null) {
            System.out.println("Notification prompt shown: granted");
            // The grant comes before the callback, so any permission check inside the callback
            // sees it.
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        WebView webView = activity.findViewById(R.id.webView1);
        // No WebView after start means the pushed page went to a Custom Tab instead.
        if (webView != null) {
            TextView title = activity.findViewById(R.id.toolbarTitle);
            System.out.println("WebView screen, title \"" + title.getText() + "\", page "
                    + shadowOf(webView).getLastLoadedUrl());
        } else {
            System.out.println("Custom Tab on " + screen.getNextStartedActivity().getData());
        }
        if (System.getProperty("token") != null) {
            Robolectric.setupService(PushMessagingService.class).onNewToken(System.getProperty("token"));
            // Retrofit posts its callback to the main looper once the backend has answered
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(100);
            }
            // Same property and fallback through which the token's backend is chosen, so the
            // printed address is where the token went.
            System.out.println("Token " + System.getProperty("token") + " handed to PushMessagingService, backend "
                    + System.getProperty("newapi.uri", GeneralConfig.NEWAPI_URI));
        }
    }
}
