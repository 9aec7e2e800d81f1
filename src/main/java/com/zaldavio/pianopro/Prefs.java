/*
 * Stores the piano app's settings and saved recordings in the default SharedPreferences, each
 * under a fixed string key, with a default returned when a key was never written. Every accessor
 * reaches ensureInit before touching _preferences, so the shared handle is created lazily from
 * whichever Context arrives first and is then reused. Each recording is a string stored under its
 * own name, while REC_KEYS holds JSON array text listing those names. saveRecording and
 * deleteRecording change both the list and the recording in one editor commit, so they stay in
 * step. Change listeners are attached to the same shared handle.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class Prefs {
    public final static String SUSTAIN_STATUS = "SUSTAINSTATUS";
    public final static String SUSTAIN_TIME = "SUSTAINTIME";
    public final static String PRESSURE_STATUS = "PRESSURESTATUS";
    public final static String AUTOPLAY_KEY = "AUTOPLAY";
    public final static String PRESSURE_RATIO = "PRESSURERATIO";
    public final static String SPEED_RATIO = "SPEEDRATIO";
    public final static String DRAW_LABEL = "DRAWLABEL";
    public final static String REC_KEYS = "RECKEYS";
    public final static String KEYSNUMBER = "KEYSNUMBER";

    /**
     * Shared by all static methods and null until the first ensureInit call, so no method reads it
     * directly without initializing.
     */
    private static SharedPreferences _preferences;
    
    /**
     * Only the first Context passed in is used to obtain the preferences; later contexts are
     * ignored once the handle exists.
     */
    private static void ensureInit(Context ctx){
        if (_preferences == null){
            _preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
    }

    /**
     * Returns 400 when no sustain time has been stored.
     */
    public static int getSustainTime(Context ctx) {
        ensureInit(ctx);
        return _preferences.getInt(SUSTAIN_TIME, 400);
    }

    public static void setSustainTime(Context ctx, int value) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();

        ed.putInt(SUSTAIN_TIME, value);
        ed.commit();
    }

    public static float getSpeedRatio(Context ctx) {
        ensureInit(ctx);
        return _preferences.getFloat(SPEED_RATIO, 1);
    }

    public static void setSpeedRatio(Context ctx, float value) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();

        ed.putFloat(SPEED_RATIO, value);
        ed.commit();
    }

    public static float getPressureRatio(Context ctx) {
        ensureInit(ctx);
        // Returns 0.19 when no pressure ratio has been stored.
        return _preferences.getFloat(PRESSURE_RATIO, 0.19f);
    }

    public static void setPressureRatio(Context ctx, float value) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();

        ed.putFloat(PRESSURE_RATIO, value);
        ed.commit();
    }

    public static void setKeysNumber(Context ctx,int value) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();
        ed.putInt(KEYSNUMBER, value);
        ed.commit();
    }

    public static int getKeysNumber(Context ctx) {
        ensureInit(ctx);
        // Returns 10 when no keys number has been stored.
        return _preferences.getInt(KEYSNUMBER, 10);
    }

    /**
     * Registers on the shared handle; resetPrefChangeListener must be given the same listener
     * object to detach it.
     */
    public static void setPrefChangeListener(Context ctx,OnSharedPreferenceChangeListener listener){
        ensureInit(ctx);
        _preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void resetPrefChangeListener(Context ctx,OnSharedPreferenceChangeListener listener){
        ensureInit(ctx);
        _preferences.unregisterOnSharedPreferenceChangeListener(listener);
    } 

    public static boolean isDrawLabelEnable(Context ctx) {
        ensureInit(ctx);
        return _preferences.getBoolean(DRAW_LABEL, true);
    }

    public static void setDrawLabel(Context ctx, boolean status) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();
        ed.putBoolean(DRAW_LABEL, status);
        ed.commit();
    }

    public static boolean isPressureDetectEnable(Context ctx) {
        ensureInit(ctx);
        return _preferences.getBoolean(PRESSURE_STATUS, true);
    }

    public static boolean isSustainEnable(Context ctx) {
        ensureInit(ctx);
        return _preferences.getBoolean(SUSTAIN_STATUS, true);
    }

    public static void setPressureDetecting(Context ctx, boolean status) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();
        ed.putBoolean(PRESSURE_STATUS, status);
        ed.commit();
    }

    public static void setSustain(Context ctx, boolean status) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();
        ed.putBoolean(SUSTAIN_STATUS, status);
        ed.commit();
    }

    public static String getRecordingsKeys(Context ctx) {
        ensureInit(ctx);
        // The "[]" default means callers always get parseable text, which JSONArray turns into an
        // empty list when nothing was saved.
        return _preferences.getString(REC_KEYS, "[]");
    }

    /**
     * Returns null when nothing is stored under key; the stored value is also logged on every
     * call.
     */
    public static String getRecording(Context ctx,String key){
        ensureInit(ctx);
        Log.e("Prefs","recording: " + _preferences.getString(key, null));
        return _preferences.getString(key, null);
    }

    /**
     * Scans the stored name list in order and stops at the first match, e.g. for ["a","b"] and key
     * "b" it returns true on the second element. An empty list, or text that fails to parse as a
     * JSON array, gives false because the exception is caught and only printed.
     */
    public static boolean checkKeyExist(Context ctx,String key){
        boolean bRet = false;
        String keysList = Prefs.getRecordingsKeys(ctx);
        JSONArray jsonOldList;
        try {
            jsonOldList = new JSONArray(keysList);
            int count = jsonOldList.length();
            for(int i=0;i<count;++i){
                String oldKey = jsonOldList.getString(i);
                if(oldKey.equals(key)){
                    bRet = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public static void deleteRecording(Context ctx,String key){
        ensureInit(ctx);
        try {
            Editor ed = _preferences.edit();

            String keysList = _preferences.getString(REC_KEYS, "[]");
            JSONArray jsonOldList = new JSONArray(keysList);
            JSONArray jsonNewList = new JSONArray();

            int count = jsonOldList.length();
            // Copies every name except those equal to key, so if a name was listed twice, both
            // copies are dropped.
            for(int i=0;i<count;++i){
                String oldKey = jsonOldList.getString(i);
                if(!key.equals(oldKey)){
                    jsonNewList.put(oldKey);
                }
            }
            ed.putString(REC_KEYS, jsonNewList.toString());
            // The recording value is removed in the same commit as the list update; if parsing
            // fails above, nothing is committed.
            ed.remove(key);
            
            ed.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends keyName to the list without checking for it, so saving an existing name adds a
     * second list entry while the stored recording is overwritten.
     */
    public static void saveRecording(Context ctx,String keyName, String recording) {
        ensureInit(ctx);
        try {
            Log.e("Prefs","save recording: " + recording);
            Editor ed = _preferences.edit();

            String keysList = _preferences.getString(REC_KEYS, "[]");
            JSONArray jsonArray = new JSONArray(keysList);
            jsonArray.put(keyName);
            ed.putString(REC_KEYS, jsonArray.toString());
            ed.putString(keyName, recording);

            ed.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setLearnModeAutoPlayMode(Context ctx,int value) {
        ensureInit(ctx);
        Editor ed = _preferences.edit();
        ed.putInt(AUTOPLAY_KEY, value);
        ed.commit();
    }

    public static int getLearnModeAutoPlayMode(Context ctx) {
        ensureInit(ctx);
        // Returns 1 when no auto-play mode has been stored.
        return _preferences.getInt(AUTOPLAY_KEY, 1);
    }
}
