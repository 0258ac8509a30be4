package ee.qualeno.uudised.activity;

import android.app.NotificationChannel;

// Calls to platform APIs newer than the minimum SDK, kept out of MainActivity
public final class NotificationApiHelper {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Called only on API 33 and above. MainActivity.onRequestPermissionsResult continues to the
     * content on request code 1, the first-start prompt's.
     */
    public static void requestPermission(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

}
