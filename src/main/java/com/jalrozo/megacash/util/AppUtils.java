/*
 * Static helpers shared across the app. Most methods open the private preferences file
 * freedraw_prefs through PreferencesHelper on each call and read or write one key, returning a
 * fixed default when the key is absent. Lottery and User are stored whole under the keys lottery
 * and user. The remaining helpers validate text, check device state, parse server dates, open the
 * Play Store or share an image through intents, and switch the jackpot_updates topic subscription.
 */
package com.jalrozo.megacash.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.jalrozo.megacash.R;
import com.jalrozo.megacash.model.Lottery;
import com.jalrozo.megacash.model.User;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AppUtils {
    // Date format
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * SimpleDateFormat keeps state while it works, so these shared instances must not be used from
     * several threads at once; parseDate uses its own UTC instance with a time part rather than
     * these.
     */
    public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM dd, yyyy");

    static final private String APP_PREF_NAME = "freedraw_prefs";

    public static final  String adsKey = null;

    /**
     * Returns null without touching preferences when the context is null.
     */
    public static String getAds(Context context) {
        if (context == null)
            return null;
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString(adsKey, null);
    }

    public static void saveAds(Context context, String ads) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString(adsKey, ads);
    }

    public static void clearAds(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.remove(adsKey);
    }


    /**
     * Defaults to later until a status is saved.
     */
    public static String getRateUsStatus(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString("rate_us", "later");
    }

    public static void saveRateUsStatus(Context context, String status) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString("rate_us", status);
    }


    /**
     * The count is stored as text and defaults to "0", so it must be parsed before any arithmetic.
     */
    public static String getRateUsAdCount(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString("rate_us_ad_count", "0");
    }

    public static void saveRateUsAdCount(Context context, String count) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString("rate_us_ad_count", count);
    }


    /**
     * Stored under the key "0", the same key saveWinnerLotteryId writes; a null context also gives
     * "0".
     */
    public static String getWinnerLotteryId(Context context) {
        if (context == null)
            return  "0";
         PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString("0", "0");
    }

    public static void saveWinnerLotteryId(Context context, String lotteryId) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString("0", lotteryId);
    }


    public static void saveFcmToken(Context context, String token) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString("fcm_token", token);
    }

    public static void setPushStatus(Context context, boolean status) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putBoolean("push_status", status);
    }

    /**
     * Push is on until setPushStatus(false) is saved.
     */
    public static boolean getPushStatus(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getBoolean("push_status", true);
    }

    public static void saveLocale(Context context, String locale) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString("locale", locale);
    }

    public static String getLocale(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString("locale", "en");
    }

    public static void saveCountryCode(Context context, String countryCode) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putString("country_code", countryCode);
    }

    /**
     * Null until saveCountryCode or saveUser stores one.
     */
    public static String getCountryCode(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString("country_code", null);
    }

    /**
     * Uses the key "false" (from String.valueOf(false)), matching setWinnerPopupShown; a null
     * context or an unsaved value reads as not shown.
     */
    public static boolean getWinnerPopupShown(Context context) {
        boolean status = false;
        if (context != null) {
            PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
            status = sp.getBoolean(String.valueOf(false), false);
        }
        return status;
    }

    public static void setWinnerPopupShown(Context context, boolean status) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putBoolean(String.valueOf(false), status);
    }


    /**
     * Empty string when no token has been saved yet.
     */
    public static String getFcmToken(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME , Context.MODE_PRIVATE);
        return  sp.getString("fcm_token", "");
    }

    /**
     * Returns the Lottery last saved by saveLottery; check isStillValid before treating it as
     * open.
     */
    public static Lottery loadLottery(Context context) {
        return PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE)
                .getObject("lottery", Lottery.class);
    }

    public static void saveLottery(Lottery lottery, Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putObject("lottery", lottery);
        sp.commit();
    }

    public static User loadUser(Context context) {
        return PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE)
                .getObject("user", User.class);
    }

    /**
     * The user must be non-null, as its country code is read after saving. A country code that is
     * empty or the text "null" is not copied, so any previously saved code stays.
     */
    public static void saveUser(User user, Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.putObject("user", user);
        sp.commit();
        if (!AppUtils.isNullOrEmpty(user.getmCountryCode())) {
            AppUtils.saveCountryCode(context, user.getmCountryCode());
        }
    }

    /**
     * Removes only the user entry; the country code copied by saveUser stays saved.
     */
    public static void clearUser(Context context) {
        PreferencesHelper sp = PreferencesHelper.getInstance(context, APP_PREF_NAME, Context.MODE_PRIVATE);
        sp.remove("user");
    }

    /**
     * Also treats the literal text "null" as empty. org.json getString returns that text for a
     * JSON null, so "country_code": null in User.fromJson gives "null", which saveUser then skips.
     */
    public static boolean isNullOrEmpty(String userResponse) {
        return ((userResponse == null) ||
                (userResponse.isEmpty()) || userResponse.equals("null"));
    }

    /**
     * Only checks that a token is present; an empty token still counts as logged in.
     */
    public static boolean isUserLoggedIn(User user) {
       return user != null && user.getmToken() != null;
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Needs more than 10 characters: 11 characters returns true, exactly 10 returns false.
     */
    public static boolean isLongText(CharSequence text) {
        return !TextUtils.isEmpty(text) && text.length() > 10;
    }

    /**
     * On KitKat and later, a missing location mode setting counts as off; on older versions,
     * location is on when any provider is allowed.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationEnabled = false;
            }

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return locationEnabled;
    }



    /**
     * Tries the Play Store app's market link first and falls back to the web page when no app
     * handles that link.
     */
    public static void openPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }

    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss text as UTC, so the same string gives the same instant whatever
     * the device time zone; text that does not match, such as a date without a time, gives null.
     */
    public static Date parseDate(String expireDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date last = null;
        try {

            last = dateFormat.parse(expireDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return last;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * turned into false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Subscribes this app instance to, or unsubscribes it from, the jackpot_updates topic on
     * Firebase Cloud Messaging.
     */
    public static void setJackpotUpdates(boolean value) {
        if (value) {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("jackpot_updates");
        } else {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("jackpot_updates");
        }
    }

    /**
     * Shares the image at /mnt/ plus fileName with the app named by packageName. When that app is
     * missing, it shows a toast and opens the app's store page the same way openPlayStore does.
     */
    public static void shareImage(Context context, String packageName, String message, String fileName) {

        Uri photoURI;
        File file = new File("/mnt/"+ fileName);

        // The authority is the app package plus a fixed suffix and must match a declared
        // FileProvider, and the file must lie under that provider's configured paths, or
        // getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Nougat and later need a content URI
            photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
        } else {
            // before Nougat
            photoURI = Uri.fromFile(file);
        }

        // Add the URI and the intent action to an intent
        Intent fileIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Lets the receiving app read the content URI without holding storage permission.
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.setType("image/*");
        fileIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        fileIntent.putExtra(Intent.EXTRA_TITLE, message);

        // Sends the share directly to that app rather than letting the user pick one.
        if (AppUtils.isPackageInstalled(context, packageName)) {
            fileIntent.setPackage(packageName);
            context.startActivity(fileIntent);
        } else {
            AppUtils.showToast(context, context.getString(R.string.app_not_installed));
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

    }

    /**
     * Joins with commas and no trailing comma: {"a","b"} builds "a,b," and removing the last
     * character gives "a,b"; an empty array gives an empty string.
     */
    public static String joinStrings(String[] strings) {
        String result = "";
        if (strings.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String s : strings) {
                sb.append(s).append(",");
            }

            result = sb.deleteCharAt(sb.length() - 1).toString(); // Remove last comma
        }
        return result;
    }

    /**
     * Any text that is not the localized male label, ignoring case, maps to female, including an
     * empty string.
     */
    public static String getGenderValue(Context context, String genderString) {
        return  genderString.equalsIgnoreCase(context.getString(R.string.male_text)) ? "male" : "female";
    }
}
