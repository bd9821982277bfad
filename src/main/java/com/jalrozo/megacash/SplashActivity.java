/*
 * Entry screen. It loads the saved user for logging and creates the default notification channel
 * on Android O and later, then always opens DashboardActivity and finishes. When the launch intent
 * carries more than one extra and its "type" is "winner", it also opens a browser page after
 * starting the dashboard.
 */
package com.jalrozo.megacash;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

public class SplashActivity extends BaseActivity {

    protected User currentUser;


    public void navigateToDashboard() {
        // With one extra or none, the else branch only opens the dashboard.
        if(getIntent().getExtras() != null && getIntent().getExtras().size() > 1) {
            Log.d("SplashActivity", "intents extras not null and greater than 1");
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    // Appending "" turns a missing or non-string value into the text "null" for
                    // the log, so the loop never passes null.
                    String value = getIntent().getExtras().getString(key) + "";
                    Log.d("SplashActivity", key + "=" + value);
                }

                if (getIntent().getStringExtra("type") != null && getIntent().getStringExtra("type").equalsIgnoreCase("winner")) {
                    String url = "https://lottery.example/winners/";
                    // A "url" extra is used only if its scheme is http or https. Anything else
                    // keeps the default page.
                    if (getIntent().getStringExtra("url") != null && isWebUrl(getIntent().getStringExtra("url"))) {
                        url = getIntent().getStringExtra("url");
                    }
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent1.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The dashboard is started before the browser, so the browser page opens on
                    // top and going back returns to the dashboard.
                    startActivity(intent);
                    startActivity(intent1);
                    finish();
                } else {
                    startActivity(intent);
                    finish();
                }
            } else {
                startActivity(intent);
                finish();
            }
        }else{
            Log.d("SplashActivity", "intents extras was null or less than 1");
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Only the scheme is checked, in any letter case. A string with no scheme, such as
     * "winners/page", returns false.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.currentUser = AppUtils.loadUser(this);
        Log.d("SplashActivity", this.currentUser != null ? this.currentUser.toString() : "User not set");
        // Create channel to show notifications.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every launch is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        navigateToDashboard();
    }
}
