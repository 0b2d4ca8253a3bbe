/*
 * Wraps one private SharedPreferences file, named by KEY, behind a lazily created singleton. The
 * static sp is assigned only when the first instance is built, so getInstance(context) must run
 * before any read or write. Each writer opens an editor, applies one change and commits
 * synchronously on the calling thread. The one-argument getters fall back to "", false, 0 or 0f
 * when a key is absent. The public String constants are the key names callers pass in.
 */
package com.ralvino.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

/**
 * Common SharedPreference data operation class
 * 通用 SharedPreference数据操作类
 *
 */
@SuppressLint("CommitPrefEdits")
public class SharedPreferenceUtil {
    private static SharedPreferenceUtil sharedPreferenceUtil;
    private static SharedPreferences sp;
    private static final String KEY = "WebViewChromiumConfig";

    public static String PASSWORD="PASSWORD";
    public static String USER="USER";
    public static String SERVER="SERVER";
    public static String MID="MID";
    public static String APPs="APPs";
    public static String VPN_DNS_1="VPN_DNS_1";
    public static String VPN_DNS_2="VPN_DNS_2";
    public static String ADDRESS="ADDRESS";
    public static String PORT="PORT";


    public static String DATA="DATA";



    private SharedPreferenceUtil(Context context) {
        sp = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    /**
     * Only the context from the first call is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static SharedPreferenceUtil getInstance(Context context) {
        if (sharedPreferenceUtil == null) {
            sharedPreferenceUtil = new SharedPreferenceUtil(context);
        }

        return sharedPreferenceUtil;
    }


    /**
     * Clean key value
     * 清空key值
     *
     * @param keys
     */
    public void cleanData(String... keys) {
        SharedPreferences.Editor edit = sp.edit();
        for (String tag : keys) {
            // Keys are overwritten with "" rather than removed, so contains(tag) stays true and
            // getString(tag) returns "" afterwards.
            edit.putString(tag, "");
        }
        edit.commit();
    }

    /**
     * Cleanup Cache Data
     * 清空缓存
     */
    public void cleanAll() {
        SharedPreferences.Editor edit = sp.edit();
        // Removes every key in this preferences file, not only the named constants.
        edit.clear();
        edit.commit();
    }

    /***************************
     * put set
     * 按类型保存
     ***************************/
    public void putString(String key, String value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // commit writes to disk before returning. Its boolean result is dropped here and in the
        // other put methods.
        edit.commit();
    }

    public void clearTag(String key) {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        edit.commit();

    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public void putStringList(String key, List<String> stringList) {
        SharedPreferences.Editor edit = sp.edit();
        // Stored as a set, so order is lost and duplicates collapse: ["a","b","a"] is saved as
        // {"a","b"}. A null list throws from the HashSet constructor.
        edit.putStringSet(key, new HashSet<>(stringList));
        edit.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public void putBoolean(String key, boolean b) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, b);
        edit.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(key, value);
        edit.commit();
    }

    /**************************
     * get value
     * 按类型获取
     **************************/

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * As with SharedPreferences generally, reading a key that was stored with a different type
     * throws ClassCastException.
     */
    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    /**
     * defValue is unboxed when passed to sp.getLong, so a null Long throws NullPointerException.
     * The same holds for getFloat.
     */
    public long getLong(String key, Long defValue) {
        return sp.getLong(key, defValue);
    }

    public float getFloat(String key){
        return getFloat(key,0f);
    }

    public float getFloat(String key,Float value){
        return sp.getFloat(key,value);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Same check as contains.
     */
    public boolean has(String key) {
        return sp.contains(key);
    }

    public boolean remove(String key) {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        // Unlike clearTag, this reports whether the commit succeeded.
        return edit.commit();
    }

}
