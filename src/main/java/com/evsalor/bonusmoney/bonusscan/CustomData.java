/*
 * Reads and writes profile values in the app's default SharedPreferences, keyed by the constants
 * below. Each call fetches the preferences through the activity's application context, so every
 * activity sees the same values. Writes use apply, which updates memory at once and saves to disk
 * in the background. Readers return fixed defaults for absent keys: "" for strings, -1 for ints
 * and false for booleans.
 */
package com.evsalor.bonusmoney.bonusscan;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class CustomData {

    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String ADMIN_NAME = "admin_name";
    public static final String IS_REGISTERED = "is_registered";
    public static final String COMPANY_QR_CODE = "company_qr_code";
    public static final String LAST_TRANSACTION = "last_transaction";

    /**
     * Storing null through putString removes the key. After this, getString returns "" for each of
     * the five keys, and IS_REGISTERED reads false.
     */
    public static void deleteProfile(AppCompatActivity activity) {
        saveBoolean(false, IS_REGISTERED, activity);
        String keys[] = {LOGIN, PASSWORD, ADMIN_NAME, COMPANY_QR_CODE, LAST_TRANSACTION};
        for(String key : keys) {
            saveString(null, key, activity);
        }
    }

    /**
     * Passing null as data removes the key instead of storing a value.
     */
    public static void saveString(String data, String key, AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, data);
        editor.apply(); // save
    }

    public static void saveInt(int data, String key, AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, data);
        editor.apply(); // save
    }

    public static void saveBoolean(boolean data, String key, AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, data);
        editor.apply(); // save
    }

    public static String getString(String key, AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return settings.getString(key, "");
    }

    public static int getInt(String key, AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return settings.getInt(key, -1);
    }

    public static boolean getBoolean(String key, AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return settings.getBoolean(key, false);
    }

}
