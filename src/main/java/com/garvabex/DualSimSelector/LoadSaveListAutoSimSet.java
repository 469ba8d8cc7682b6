package com.garvabex.DualSimSelector;

import android.content.Context;

import java.util.ArrayList;

/**
 * The numbers whose SIM the dialog remembered, stored like the prefix rules under their own key.
 */
public class LoadSaveListAutoSimSet {

    public static ArrayList<ItemAutoSim> LoadList(Context context) {
        return LoadSaveList.LoadList(context, PrefsName.AUTO_SIM_SET_LIST);
    }

    public static void SaveList(Context context, ArrayList<ItemAutoSim> list) {
        LoadSaveList.SaveList(context, PrefsName.AUTO_SIM_SET_LIST, list);
    }
}
