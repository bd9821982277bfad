package com.jalrozo.megacash;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.jalrozo.megacash.api.ApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the launcher: one stub server for the whole run with the
 * app's settings pointed at it, and a wait that lets the main looper deliver network callbacks.
 */
public final class Host {
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("megacash.apiUrl", server.url() + "api/v1/");
            System.setProperty("megacash.adsApiUrl", server.url());
            System.setProperty("megacash.databaseUrl", server.url());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most about ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Sends ApiClient's calls to url (a MockWebServer, for answers the stub server never gives)
     * until the next call with null, which returns them to the stub server.
     */
    public static void apiAt(String url) throws Exception {
        Object users = null, ads = null;
        if (url != null) {
            Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create()).build();
            users = retrofit.create(ApiClient.UserService.class);
            ads = retrofit.create(ApiClient.AdsService.class);
        }
        set("userApi", users);
        set("adsApi", ads);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = ApiClient.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Taps the button that shows the text, as the user finds it on screen.
     */
    public static void click(Activity activity, int textId) {
        String text = activity.getString(textId);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        fail("no button " + text);
    }
}
