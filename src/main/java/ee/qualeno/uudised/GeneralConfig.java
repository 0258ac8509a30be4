/*
 * Preference file and key names, plus a service base URL.
 */
package ee.qualeno.uudised;

public class GeneralConfig {
    public static final String PUSH_NOTIFICATIONS_FCM = "push_FCM";
    /**
     * Its mere presence lets startup show content without waiting for the permission prompt.
     */
    public static final String DID_ASK_PUSH_NOTIFICATIONS_KEY = "didAskPushNotifications";
    public static final String NEWAPI_URI = "https://services.qualeno.ee";
    public static final String MY_PREFERENCES = "UudisedPrefs";
}
