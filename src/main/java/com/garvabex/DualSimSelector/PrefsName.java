/*
 * Names shared by the activities, the purchase task and the tests, so a stored value or an intent
 * extra is read with the same key it was written under.
 */
package com.garvabex.DualSimSelector;

import android.graphics.Color;

/**
 * The keys the app stores in its preferences and the values it compares them with.
 */
public class PrefsName {
    public static final String PREFS = "dual_sim_selector";
    public static final String BUY = "buy";
    public static final String FERST_ALL_TRUE = "ferst_all_true";
    /**
     * Holds a Calendar day of year, 1 to 366, written by ServerLoad.
     */
    public static final String LAST_CHECK_DAY = "last_check_day";
    public static final String SIM_FON_COLOR = "sim_fon_color";
    public static final int SIM_FON_COLOR_DEFAULT = Color.WHITE;
    public static final String SIM_TEXT_COLOR = "sim_text_color";
    public static final int SIM_TEXT_COLOR_DEFAULT = 0xFF424242;
    /**
     * Intent extra keys MainActivity uses when it starts DialogSimNum.
     */
    public static final String DIALOG_NUMBER = "dialog_number";
    public static final String DIALOG_TITLE = "dialog_title";
    public static final String LAST_NUMBER = "last_number";
    public static final String NEXT_ABORT = "next_abort";
    public static final String SIM_DIALOG_SHOW = "sim_dialog_show";
    public static final String AUTO_SIM_LIST = "auto_sim_list";
    public static final String AUTO_SIM_SET_LIST = "auto_sim_set_list";
}
