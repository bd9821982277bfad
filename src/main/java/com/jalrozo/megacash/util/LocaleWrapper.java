package com.jalrozo.megacash.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app in the language saved in the preferences ("en" until one is chosen).
 */
public class LocaleWrapper {

    /**
     * Gives a context whose resources use the saved language; BaseActivity attaches it to every
     * activity.
     */
    public static Context wrap(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(getLocale(context)));
        return context.createConfigurationContext(config);
    }

    public static String getLocale(Context context) {
        return AppUtils.getLocale(context);
    }

    /**
     * Saves the language and switches the running resources to it, so texts read right after this
     * call are already in the new language.
     */
    public static void setLocale(Context context, String language) {
        AppUtils.saveLocale(context, language);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
