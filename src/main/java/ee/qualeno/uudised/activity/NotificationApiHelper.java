package ee.qualeno.uudised.activity;

import android.app.NotificationChannel;

// Calls to platform APIs newer than the minimum SDK, kept out of MainActivity
public final class NotificationApiHelper {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Called only on API 33 and above. Request code 1 sends the answer to
     * MainActivity.onRequestPermissionsResult.
     */
    public static void requestPermission(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

}
