/*
 * Runs three Robolectric tests of the app's background pieces and checks only what each leaves
 * behind. A push message becomes a notification whose tap opens SplashActivity with the message's
 * data. A refreshed Firebase token is saved, then sent as push_token when a user registers.
 * ImageLoadTask puts a downloaded picture into an ImageView. The registration test reads the
 * stored user back from Host.server(), which setUp calls before every test.
 */
package com.jalrozo.megacash;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrozo.megacash.service.AppFirebaseIDService;
import com.jalrozo.megacash.service.AppFirebaseMessagingService;
import com.jalrozo.megacash.util.AppUtils;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The Robolectric application, used here for the notification manager, string resources and
     * the saved token.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheSplashWithTypeAndUrl() {
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        // This first message has an empty data map; the assertions below read only the
        // notification at index 0 and expect the title and body of the second message.
        service.onMessageReceived(new RemoteMessage("sender", new HashMap<>(), "Jackpot", "It grew"));
        Map<String, String> data = new HashMap<>();
        data.put("type", "winner");
        data.put("url", "https://lottery.example/won/41");
        service.onMessageReceived(new RemoteMessage("sender", data, "You won", "Open to see"));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("You won", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Open to see", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent returns the Intent wrapped by the notification's content PendingIntent,
        // which is where the type and url extras must arrive.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("winner", open.getStringExtra("type"));
        assertEquals("https://lottery.example/won/41", open.getStringExtra("url"));
    }

    @Test
    public void refreshedTokenIsStoredAndSentAsPushTokenWhenRegistering() throws Exception {
        Robolectric.setupService(AppFirebaseIDService.class).onTokenRefresh();
        // FirebaseInstanceId keeps one token for the whole process, so this is the same value the
        // service handled.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppUtils.getFcmToken(app));

        // nanoTime gives each run a new address, so a user left on the server by an earlier run
        // cannot clash with this one.
        String email = "push" + System.nanoTime() + "@example.com";
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.first_name_et, "Ann");
        type(register, R.id.last_name_et, "Lee");
        register.findViewById(R.id.dob_et).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so this picks 15 January 1990.
        picker.updateDate(1990, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the dialog left on the main looper before the next fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(register, R.id.gender_et, "Male");
        type(register, R.id.email_et, email);
        type(register, R.id.confirm_email_et, email);
        ArrayList<View> views = new ArrayList<>();
        String label = app.getString(R.string.register_button);
        // findViewsWithText matches any view whose text contains the label, ignoring case, so the
        // filter below keeps the first Button whose text equals it exactly.
        register.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals(label))
                .findFirst().get().performClick();
        // Accepts the alert dialog that the register button shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Registration completes asynchronously, so the test waits for the user to appear on the
        // server before reading its push_token.
        assertTrue(Host.waitFor(() -> Host.server().hasUser(email)));
        assertEquals(token, Host.server().field(email, "push_token"));
    }

    @Test
    public void imageLoadTaskSetsThePictureAtTheUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 3 by 2 RGB image as PNG in memory; its width of 3 is what the decoded
        // bitmap is checked against.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer web = new MockWebServer();
        // One queued response answers the single request the task makes.
        web.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        try {
            ImageView view = new ImageView(app);
            new ImageLoadTask(view).execute(web.url("/picture.png").toString());
            // The task loads in the background, so the test waits until a drawable has been set.
            assertTrue(Host.waitFor(() -> view.getDrawable() != null));
            assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            // takeRequest returns the recorded request, showing the task asked for exactly the
            // path it was given.
            assertEquals("/picture.png", web.takeRequest().getPath());
        } finally {
            // Shut down in finally so a failed assertion does not leave the server running.
            web.shutdown();
        }
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
