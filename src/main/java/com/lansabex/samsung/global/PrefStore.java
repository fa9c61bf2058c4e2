/*
 * Singleton wrapper over one private SharedPreferences file that stores int, long, boolean or
 * string values and reads strings and booleans with empty and false defaults.
 */
package com.lansabex.samsung.global;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {

    private static PrefStore instance;
    private static int PREF_MODE = Context.MODE_PRIVATE;
    private static String PREF_NAME = "SDSGlobal";

    SharedPreferences sharedPreferences;

    public static PrefStore getInstance(Context context) {

        if (instance == null) instance = new PrefStore();
        // Rebinds on every call to the file from the given context, so the instance holds
        // whichever context called last.
        instance.sharedPreferences = context.getSharedPreferences(PREF_NAME, PREF_MODE);

        return instance;
    }

    public final String getString(String name) {
        return sharedPreferences.getString(name, "");
    }

    public final void putValue(String name, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        }
        else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        }
        else if(value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        }
        else {
            // Any other type is cast to String, so a Float, for example, throws
            // ClassCastException; null reaches putString, which removes the key.
            editor.putString(name, (String) value);
        }
        // commit writes synchronously, so a read that follows sees the value.
        editor.commit();
    }

    public final boolean getBoolean(String name) {
        return sharedPreferences.getBoolean(name, false);
    }

}
