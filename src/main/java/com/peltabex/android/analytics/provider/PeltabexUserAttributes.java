/*
 * Reads and writes typed user attributes in a private SharedPreferences file, checking each key
 * against its manifest declaration first. Every getter and put calls declaredDefault with its own
 * type, which throws before the preferences are touched if the key is undeclared or declared with
 * another type. Getters then parse the declared default and return the stored value, or that
 * default when nothing is stored.
 */
package com.peltabex.android.analytics.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.peltabex.android.PeltabexContext;

import java.util.Date;

/**
 * User attributes the app declares in its manifest, one application meta-data each:
 * name "com.peltabex.user_attribute.KEY", value "TYPE:DEFAULT" with TYPE one of string, integer,
 * boolean, float, datetime (default in seconds since the epoch). A key that is not declared with
 * the asked type throws IllegalArgumentException.
 */
public final class PeltabexUserAttributes {
    public static final String META_DATA_PREFIX = "com.peltabex.user_attribute.";
    private static final String PREFS = "com.peltabex.user_attributes";
    private static final String STRING = "string";
    private static final String INTEGER = "integer";
    private static final String BOOLEAN = "boolean";
    private static final String FLOAT = "float";
    private static final String DATETIME = "datetime";

    private PeltabexUserAttributes() {
    }

    public static String getString(PeltabexContext peltabex, String key) {
        String fallback = declaredDefault(peltabex, key, STRING);
        return prefs(peltabex).getString(key, fallback);
    }

    public static Integer getInteger(PeltabexContext peltabex, String key) {
        // The fallback is parsed before the stored value is read, so a default that is not a valid
        // int, such as integer:abc, makes parseInt throw NumberFormatException even when a value
        // is stored.
        int fallback = Integer.parseInt(declaredDefault(peltabex, key, INTEGER));
        return prefs(peltabex).getInt(key, fallback);
    }

    public static Boolean getBoolean(PeltabexContext peltabex, String key) {
        // parseBoolean never throws: any default other than true, ignoring case, gives false.
        boolean fallback = Boolean.parseBoolean(declaredDefault(peltabex, key, BOOLEAN));
        return prefs(peltabex).getBoolean(key, fallback);
    }

    public static Float getFloat(PeltabexContext peltabex, String key) {
        float fallback = Float.parseFloat(declaredDefault(peltabex, key, FLOAT));
        return prefs(peltabex).getFloat(key, fallback);
    }

    public static Date getDatetime(PeltabexContext peltabex, String key) {
        // Defaults are in seconds while stored values are in milliseconds: datetime:1500 gives a
        // fallback of 1500000 ms.
        long fallback = Long.parseLong(declaredDefault(peltabex, key, DATETIME)) * 1000L;
        return new Date(prefs(peltabex).getLong(key, fallback));
    }

    public static void put(PeltabexContext peltabex, String key, String value) {
        // Called only for its check; the returned default is ignored, so a put to an undeclared or
        // mistyped key throws and stores nothing.
        declaredDefault(peltabex, key, STRING);
        prefs(peltabex).edit().putString(key, value).apply();
    }

    public static void put(PeltabexContext peltabex, String key, Integer value) {
        declaredDefault(peltabex, key, INTEGER);
        // putInt unboxes the value, so a null Integer throws NullPointerException here.
        prefs(peltabex).edit().putInt(key, value).apply();
    }

    public static void put(PeltabexContext peltabex, String key, Boolean value) {
        declaredDefault(peltabex, key, BOOLEAN);
        prefs(peltabex).edit().putBoolean(key, value).apply();
    }

    public static void put(PeltabexContext peltabex, String key, Float value) {
        declaredDefault(peltabex, key, FLOAT);
        prefs(peltabex).edit().putFloat(key, value).apply();
    }

    public static void put(PeltabexContext peltabex, String key, Date value) {
        declaredDefault(peltabex, key, DATETIME);
        // Stored as milliseconds from Date.getTime, the unit getDatetime reads back.
        prefs(peltabex).edit().putLong(key, value.getTime()).apply();
    }

    private static String declaredDefault(PeltabexContext peltabex, String key, String type) {
        Bundle metaData;
        try {
            // The meta-data is fetched anew from the package manager on every call.
            metaData = peltabex.getPackageManager()
                    .getApplicationInfo(peltabex.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Treated like a missing declaration, so the check below throws
            // IllegalArgumentException.
            metaData = null;
        }
        Object declaration = metaData == null ? null : metaData.get(META_DATA_PREFIX + key);
        // Split at the first colon only, so a default may itself hold colons: string:a:b gives
        // type string and default a:b.
        String[] typeAndDefault = declaration == null ? null : declaration.toString().split(":", 2);
        if (typeAndDefault == null || typeAndDefault.length != 2 || !type.equals(typeAndDefault[0])) {
            throw new IllegalArgumentException("User attribute " + key + " is not declared as " + type);
        }
        return typeAndDefault[1];
    }

    private static SharedPreferences prefs(PeltabexContext peltabex) {
        return peltabex.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
