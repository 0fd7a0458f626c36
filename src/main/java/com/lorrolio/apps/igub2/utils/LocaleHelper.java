package com.lorrolio.apps.igub2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in the settings and applies it to the activities' contexts. Without a
 * choice the device's language is used.
 */
public class LocaleHelper {

    // Same key as the language ListPreference, which itself never stores the value.
    private static final String KEY_LANGUAGE = "id_language";

    /**
     * Wraps the context in the chosen language; returns it unchanged when there is no choice.
     */
    public static Context onAttach(Context base) {
        String language = getStoredLanguage(base);
        if (language == null) {
            return base;
        }
        return updateResources(base, language);
    }

    /**
     * The language code sent to the server: the stored choice, else the device's language.
     */
    public static String getLanguage(Context context) {
        String language = getStoredLanguage(context);
        if (language != null) {
            return language;
        }
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Stores the choice and returns the context in that language.
     */
    public static Context setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    private static String getStoredLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString(KEY_LANGUAGE, null);
        return (language == null || language.isEmpty()) ? null : language;
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
