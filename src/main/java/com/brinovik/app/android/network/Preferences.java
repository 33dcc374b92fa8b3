/*
 * Static wrappers that store and read single typed values in one private SharedPreferences file
 * named by TAG.
 */
package com.brinovik.app.android.network;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String TAG = "BRINOVIK::KEYS";

    public static void setValue(Context context, String key, String value){
        // apply updates memory at once and writes to disk in the background, so a read right
        // afterwards sees the new value, but a crash before the write can lose it.
        getPreferences(context).edit().putString(key,value).apply();
    }

    public static void setValue(Context context, String key, long value){
        getPreferences(context).edit().putLong(key,value).apply();
    }

    public static void setValue(Context context, String key, int value){
        getPreferences(context).edit().putInt(key,value).apply();
    }

    public static void setValue(Context context, String key, boolean value){
        getPreferences(context).edit().putBoolean(key,value).apply();
    }

    public static String getStringValue(Context context, String key, String defValue){
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean getBooleanValue(Context context, String key, boolean defValue){
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static int getIntValue(Context context, String key, int defValue){
        // Reading a key with a getter of a different type than it was stored with throws
        // ClassCastException, for example getIntValue on a key set through setValue with a String.
        return getPreferences(context).getInt(key, defValue);
    }

    public static long getLongValue(Context context, String key, long defValue){
        return getPreferences(context).getLong(key, defValue);
    }

    public static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

}
