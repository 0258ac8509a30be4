/*
 * Turns each incoming Firebase data message into a system notification and reports refreshed push
 * tokens to the backend. onMessageReceived picks a random id and hands the message's data map to
 * showNotification. showNotification builds an intent that opens MainActivity with the message's
 * url, downloads optional pictures, sets up a notification channel on Android O and later, and
 * posts the notification under that id. onNewToken passes the token through NetworkAdapter's
 * Retrofit service as an asynchronous GET.
 */
package ee.qualeno.uudised.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ee.qualeno.uudised.R;
import ee.qualeno.uudised.activity.MainActivity;
import ee.qualeno.uudised.controller.NetworkAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private NetworkAdapter networkAdapter;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Random random = new Random();
        // The id keys both the posted notification and the PendingIntent request code, so separate
        // messages get separate notifications whose intents keep their own url. The id may be
        // negative.
        final int notificationId = random.nextInt();
        // Only the data payload is read, and any key it lacks becomes null in showNotification.
        final Map<String, String> data = remoteMessage.getData();

        showNotification(data, notificationId);
    }

    private void showNotification(Map<String, String> data, int notificationId) {
        final String title = data.get("title");
        final String text = data.get("text");
        final String imageUrl = data.get("image");
        final String smallImageUrl = data.get("smallimage");
        final String publicId = data.get("publicId");
        final String url = data.get("url");

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // MainActivity gets the article address under the extra newsUrl. A message without a url
        // puts null here.
        intent.putExtra("newsUrl", url);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK replaces
        // any running task so the app opens fresh on this article.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is passed only from API 23, where it exists. Android 12 and later refuse
        // a PendingIntent that has neither it nor FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        String channelId = "ERR Uudised";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = getResources().getString(R.string.default_notification_channel_name);

        // Both stay null when no image URL is given or the download throws, and decodeStream also
        // returns null for data it cannot decode.
        Bitmap bitmap = null;
        Bitmap smallBitmap = null;
        if (imageUrl != null) {
            //show pictures in notification, with large and small icon.
            // Both streams are opened only when a large image URL is present; the small image
            // is assumed to come with it. Both are closed once read, or when an open fails.
            try (InputStream in = new URL(imageUrl).openStream();
                 InputStream smallIn = new URL(smallImageUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                smallBitmap = BitmapFactory.decodeStream(smallIn);
            } catch (IOException e) {
                // The notification is still posted after this, just without pictures.
                e.printStackTrace();
            }
        }
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //channel with notification led and vibration
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 150, 200, 150});
            // Every message reuses the one fixed channel id. Creating a channel that already
            // exists keeps its earlier light and vibration settings.
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            // Before API 26 channels do not exist, so this older constructor builds without one.
            mBuilder = new NotificationCompat.Builder(this);
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel removes
        // the notification when it is tapped. On API 26 and later the channel's settings govern
        // sound and vibration.
        mBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setSound(uri)
                .setContentIntent(pendingIntent);

        // Without an image the expanded view shows the full text. With one, the small picture
        // becomes the large icon and the large picture fills the expanded view.
        if (imageUrl == null) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        } else {
            mBuilder.setLargeIcon(smallBitmap);
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Firebase calls this when it issues or rotates the token, so the backend is given the
        // current address for this device.
        sendRegistrationToServer(token);
    }

    public void sendRegistrationToServer(String token) {
        networkAdapter = new NetworkAdapter();
        // enqueue runs the request off the calling thread, and both callbacks are empty, so
        // nothing is done with the outcome.
        networkAdapter.getNewsService().sendUserToken(token, "RU", 2).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }
}
