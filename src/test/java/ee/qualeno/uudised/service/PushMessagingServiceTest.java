/*
 * Feeds data messages to PushMessagingService as Firebase would and reads back the notification it
 * posts. The checks cover the channel, the texts, the colour and icons, the pictures fetched from
 * URIs, and the tap intent, which is then used to launch MainActivity. Token registration goes to
 * a local HTTP server whose address is passed through the newapi.uri system property.
 */
package ee.qualeno.uudised.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import ee.qualeno.uudised.R;
import ee.qualeno.uudised.activity.MainActivity;
import ee.qualeno.uudised.activity.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private static final String NEWS = "https://rus.qualeno.ee/news/9";
    private final Application app = RuntimeEnvironment.getApplication();

    // Firebase's part: a data message reaches the service
    private Notification push(String image, String smallImage) {
        // image and smallimage may be null; Bundle stores nulls, and the service then posts
        // without pictures.
        Bundle data = new Bundle();
        data.putString("title", "Pealkiri");
        data.putString("text", "Uudise tekst");
        data.putString("url", NEWS);
        data.putString("image", image);
        data.putString("smallimage", smallImage);
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Takes the first posted notification, so a test that pushes twice has to cancelAll in
        // between.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushedNewsShowsOnChannelWithWholeText() {
        Notification notification = push(null, null);
        // The service creates the channel itself, with its name taken from resources.
        assertEquals("ERR Uudised", notification.getChannelId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.default_notification_channel_name),
                manager.getNotificationChannel("ERR Uudised").getName().toString());
        assertEquals("Pealkiri", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Uudise tekst", notification.extras.getString(Notification.EXTRA_TEXT));
        // The big-text extra equals the short text, so the expanded view carries the whole text.
        assertEquals("Uudise tekst", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_notification_small, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.colorPrimary), notification.color);
    }

    @Test
    public void picturesAreShownAndAFailedDownloadStillNotifies() {
        // file: URIs of drawables in the source tree, resolved against the working directory, so
        // the test has to run from the project root.
        String image = new File("src/main/res/drawable/ic_home.png").toURI().toString();
        String smallImage = new File("src/main/res/drawable/ic_notification_small.png").toURI().toString();
        Notification withPictures = push(image, smallImage);
        // With both downloads working, the notification carries a big picture and a large icon.
        assertNotNull(withPictures.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(withPictures.getLargeIcon());

        app.getSystemService(NotificationManager.class).cancelAll();
        // Only the small image is missing, yet the notification is still posted with its title and
        // carries no big picture either.
        Notification failed = push(image, new File("missing.png").toURI().toString());
        assertEquals("Pealkiri", failed.extras.getString(Notification.EXTRA_TITLE));
        assertNull(failed.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void tapOpensThePushedNews() {
        // The saved intent behind the tap names MainActivity and carries the pushed URL as
        // newsUrl.
        Intent tap = shadowOf(push(null, null).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(NEWS, tap.getStringExtra("newsUrl"));

        // No @Before in this class, so Firebase is reset here before the activity is built from
        // the tap.
        MainActivityTest.startApp();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(NEWS, MainActivityTest.page(activity));
    }

    @Test
    public void newTokenIsRegisteredWithTheBackend() throws Exception {
        // Holds the one expected request; port 0 lets the system pick a free port, and the handler
        // answers 200 with no body.
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(1);
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        // Points the service at this server in place of the default backend address.
        System.setProperty("newapi.uri", "http://127.0.0.1:" + backend.getAddress().getPort());
        try {
            Robolectric.setupService(PushMessagingService.class).onNewToken("token-1");
            // The request is asynchronous, so poll waits up to 10 seconds; a timeout yields null
            // and fails the comparison.
            assertEquals("GET /api/mobile/registerToken?token=token-1&app=RU&platform=2",
                    requests.poll(10, TimeUnit.SECONDS));
        } finally {
            // Clearing the property and stopping the server keep later tests from reaching this
            // server.
            System.clearProperty("newapi.uri");
            backend.stop(0);
        }
    }
}
