/*
 * Turns lists of ItemAutoSim into a JSON array string under a preference key and back; the public
 * pair uses the prefix-rule key, and the package-level pair takes any key so
 * LoadSaveListAutoSimSet can reuse it.
 */
package com.garvabex.DualSimSelector;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The prefix rules, kept in order as a JSON array in the app's preferences.
 */
public class LoadSaveList {

    public static ArrayList<ItemAutoSim> LoadList(Context context) {
        return LoadList(context, PrefsName.AUTO_SIM_LIST);
    }

    public static void SaveList(Context context, ArrayList<ItemAutoSim> list) {
        SaveList(context, PrefsName.AUTO_SIM_LIST, list);
    }

    static ArrayList<ItemAutoSim> LoadList(Context context, String key) {
        ArrayList<ItemAutoSim> list = new ArrayList<>();
        try {
            // A key never written yields "[]", so the first load returns an empty list.
            JSONArray array = new JSONArray(Global.getPrefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new ItemAutoSim(item.getString("number"), item.getString("sim")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    static void SaveList(Context context, String key, ArrayList<ItemAutoSim> list) {
        JSONArray array = new JSONArray();
        try {
            for (ItemAutoSim item : list) {
                // sim goes through getSim, so it is written back as the text of the parsed number,
                // and "1" stays "1".
                array.put(new JSONObject().put("number", item.getNumber()).put("sim", String.valueOf(item.getSim())));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, so the items converted before the failure are still
        // saved.
        Global.getPrefs(context).edit().putString(key, array.toString()).apply();
    }
}
