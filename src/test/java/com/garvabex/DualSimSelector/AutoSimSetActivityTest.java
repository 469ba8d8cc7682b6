/*
 * Seeds two remembered numbers and their per-number SIM preferences, opens the remembered-numbers
 * screen, removes one row, and checks the list, the preferences and storage.
 */
package com.garvabex.DualSimSelector;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoSimSetActivityTest {

    @Test
    public void listsRememberedNumbersAndRemoveMakesTheDialogAskAgain() {
        Context context = RuntimeEnvironment.getApplication();
        LoadSaveListAutoSimSet.SaveList(context, new ArrayList<>(Arrays.asList(
                new ItemAutoSim("555", "1"), new ItemAutoSim("777", "0"))));
        // Each remembered number also has an int preference keyed by the number itself, holding
        // its SIM index.
        Global.getPrefs(context).edit().putInt("555", 1).putInt("777", 0).apply();

        AutoSimSetActivity activity = Robolectric.setupActivity(AutoSimSetActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Rows follow the stored order.
        assertEquals("777", ((ItemAutoSim) list.getItemAtPosition(1)).getNumber());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove).performClick();
        list = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("777", ((ItemAutoSim) list.getItemAtPosition(0)).getNumber());
        // The default 5 tells a missing key apart from the -1 that removal writes; the other
        // number keeps its 0.
        assertEquals(-1, Global.getPrefs(context).getInt("555", 5));
        assertEquals(0, Global.getPrefs(context).getInt("777", 5));
        assertEquals(1, LoadSaveListAutoSimSet.LoadList(context).size());
    }
}
