/*
 * Wraps one private SharedPreferences file with type dispatch on boxed values. getPref picks the
 * typed getter from the runtime type of defaultValue, so the default sets both the type read and
 * the fallback. A null default or an unsupported type returns null. putPref and putPrefs store
 * String, Integer, Boolean, Float and Long as their own types and anything else as its toString.
 * Every write is committed synchronously.
 */
package com.mirivik.contractor.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirivik.contractor.application.ContractorApplication;

import java.util.Map;

public class PrefsUtils
{
    /**
     * Opened when the class first loads, so ContractorApplication.getInstance() must already
     * return the application by then.
     */
    private static SharedPreferences prefs = ContractorApplication.getInstance().getSharedPreferences("contractor_user_table", Context.MODE_PRIVATE);
    
    public static Object getPref(String key, Object defaultValue)
    {
        if(defaultValue instanceof String)
        {
            return prefs.getString(key, (String)defaultValue);
        }
        else if(defaultValue instanceof Integer)
        {
            // Reading a key stored under a different type throws ClassCastException from
            // SharedPreferences.
            return prefs.getInt(key, (Integer)defaultValue);
        }
        else if(defaultValue instanceof Boolean)
        {
            return prefs.getBoolean(key, (Boolean)defaultValue);
        }
        else if(defaultValue instanceof Float)
        {
            return prefs.getFloat(key, (Float)defaultValue);
        }
        else if(defaultValue instanceof Long)
        {
            return prefs.getLong(key, (Long)defaultValue);
        }
        
        return null;
    }
    
    public static void removePref(String key)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        // commit blocks until the file is written; its success result is discarded.
        editor.commit();
    }
    
    public static void putPrefs(Map<String, Object> map)
    {
        SharedPreferences.Editor editor = prefs.edit();
        
        // All entries go into one editor and one commit, so they are stored together.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if(value instanceof String)
            {
                editor.putString(key, (String) value);
            }
            else if(value instanceof Integer)
            {
                editor.putInt(key, (Integer) value);
            }
            else if(value instanceof Boolean)
            {
                editor.putBoolean(key, (Boolean) value);
            }
            else if(value instanceof Float)
            {
                editor.putFloat(key, (Float) value);
            }
            else if(value instanceof Long)
            {
                editor.putLong(key, (Long) value);
            }
            else
            {
                // A null value reaches toString and throws NullPointerException, and nothing is
                // committed.
                editor.putString(key, value.toString());
            }
        }

        editor.commit();
    }
    
    public static void putPref(String key, Object value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if(value instanceof String)
        {
            editor.putString(key, (String) value);
        }
        else if(value instanceof Integer)
        {
            editor.putInt(key, (Integer) value);
        }
        else if(value instanceof Boolean)
        {
            editor.putBoolean(key, (Boolean) value);
        }
        else if(value instanceof Float)
        {
            editor.putFloat(key, (Float) value);
        }
        else if(value instanceof Long)
        {
            editor.putLong(key, (Long) value);
        }
        else
        {
            // A null value throws NullPointerException here.
            editor.putString(key, value.toString());
        }

        editor.commit();
    }
    
}
