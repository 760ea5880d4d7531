/*
 * Keeps the app's settings in one private SharedPreferences file named "miretra" and shows a plain
 * message dialog; every getter and saver goes through prefs(), so they all read and write the same
 * store.
 */
package xyz.miretra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class Utils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miretra", Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static String getPrefString(Context context, String key) {
        return getPrefString(context, key, "");
    }

    /**
     * apply() updates the in-memory store at once and writes to disk in the background, so a read
     * made right after already sees the new value.
     */
    public static void savePrefString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // the counters are saved as long (savePrefLong) and read as int
    public static int getPrefInt(Context context, String key) {
        return (int) prefs(context).getLong(key, 0);
    }

    public static void savePrefLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    public static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
