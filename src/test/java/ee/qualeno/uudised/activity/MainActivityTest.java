package ee.qualeno.uudised.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import ee.qualeno.uudised.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "https://rus.qualeno.ee/";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
    }

    private MainActivity launch(String newsUrl) {
        Intent intent = new Intent(app, MainActivity.class);
        if (newsUrl != null) {
            intent.putExtra("newsUrl", newsUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private String page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView1);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchWithPermissionShowsWebViewScreenOnStartPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals(" | новости", title.getText().toString());
        assertEquals(START, page(activity));
    }
}
