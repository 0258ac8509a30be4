/*
 * Checks that the toolbar's settings item flips the stored push flag, its icon and the Firebase
 * topic subscription, without moving the reader off the page. Launching uses MainActivityTest's
 * helpers after resetting Firebase with startApp. topicQueueMatches polls the topic queue that
 * Firebase keeps in its own preferences until it reaches the expected text.
 */
package ee.qualeno.uudised.activity;

import static ee.qualeno.uudised.activity.MainActivityTest.START;
import static ee.qualeno.uudised.activity.MainActivityTest.followLink;
import static ee.qualeno.uudised.activity.MainActivityTest.launch;
import static ee.qualeno.uudised.activity.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ee.qualeno.uudised.GeneralConfig;
import ee.qualeno.uudised.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// A class of its own: Firebase keeps its topic store in a static that the first test of a JVM
// binds to its own application, and surefire gives each test class a new JVM.
@RunWith(RobolectricTestRunner.class)
public class PushSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Firebase queues topic requests in its own preferences; they wait there with no Play services
    private boolean topicQueueMatches(String pattern) throws InterruptedException {
        // The empty default makes an absent queue read as "", which none of the patterns below
        // match.
        SharedPreferences firebase = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // Up to 100 rounds of 50 ms, so about 5 seconds at most; each round idles the main looper
        // so posted work can run before the queue is read again.
        for (int i = 0; i < 100 && !firebase.getString("topic_operation_queue", "").matches(pattern); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A timeout falls through to this final check, which returns false, so the caller's
        // assertTrue fails.
        return firebase.getString("topic_operation_queue", "").matches(pattern);
    }

    @Test
    public void pushSwitchFlipsFlagIconAndTopicKeepingThePage() throws InterruptedException {
        MainActivityTest.startApp();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        SharedPreferences prefs = app.getSharedPreferences(GeneralConfig.MY_PREFERENCES, 0);
        // With the permission granted, launch turns the flag on and queues the first topic entry.
        assertTrue(prefs.getBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, false));
        // matches needs the whole string, so each pattern lists every entry in order; each flip
        // appends one entry, and the third equals the first.
        assertTrue(topicQueueMatches("S!newsn-RU,"));
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        MenuItem settings = toolbar.getMenu().findItem(R.id.settings);

        // True means the item was handled; it flips the flag off and swaps in the off icon.
        assertTrue(activity.onOptionsItemSelected(settings));
        assertFalse(prefs.getBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, true));
        assertEquals(R.drawable.outline_notifications_off_white_24, shadowOf(settings.getIcon()).getCreatedFromResId());
        assertTrue(topicQueueMatches("S!newsn-RU,U!newsn-RU,"));

        // Turning push on without the permission asks for it; the answer leaves the reader's page
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        followLink(activity, START + "news/5");
        activity.onOptionsItemSelected(settings);
        // Flag and icon change at once, before the prompt is answered; the third queue entry is
        // checked only after the grant.
        assertTrue(prefs.getBoolean(GeneralConfig.PUSH_NOTIFICATIONS_FCM, false));
        assertEquals(R.drawable.outline_notifications_white_24, shadowOf(settings.getIcon()).getCreatedFromResId());
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(prompt);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The answer leaves news/5 in place rather than reloading START.
        assertEquals(START + "news/5", page(activity));
        assertTrue(topicQueueMatches("S!newsn-RU,U!newsn-RU,S!newsn-RU,"));
    }
}
