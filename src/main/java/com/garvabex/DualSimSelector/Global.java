/*
 * Static helpers that the rest of the app calls with any Context: the one shared preferences file
 * that stored settings go through, the two SIM drawables, and the display sizes read from the
 * window manager's default display.
 */
package com.garvabex.DualSimSelector;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.WindowManager;

public class Global {

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app; the keys in PrefsName live in this one file, so
        // LoadSaveList, ServerLoad and the tests read what the others wrote.
        return context.getSharedPreferences(PrefsName.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The purchase value that ServerLoad stored last, or "" before the first answer.
     */
    public static String getBuy(Context context) {
        return getPrefs(context).getString(PrefsName.BUY, "");
    }

    public static Drawable getSim_1_Color(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.sim_1);
    }

    public static Drawable getSim_2_Color(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.sim_2);
    }

    /**
     * The whole display, system bars included.
     */
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * The height that apps can use, without the navigation bar.
     */
    public static int getScreenResolution(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        // Only the height is returned; the width read into size is dropped.
        return size.y;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
