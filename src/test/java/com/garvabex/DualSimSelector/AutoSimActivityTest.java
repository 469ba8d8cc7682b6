/*
 * Drives the prefix-rule screen through its add dialog and its row remove buttons under
 * Robolectric and checks both the list and what LoadSaveList stored. The helpers find views in the
 * dialog's tree, fill and confirm the dialog, and read list rows.
 */
package com.garvabex.DualSimSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AutoSimActivityTest {

    /**
     * Depth-first walk that collects every view of the given type, so get(0) is the first one in
     * layout order.
     */
    private static <T extends View> ArrayList<T> find(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** Fills the add dialog that the menu opens and taps Done; returns the dialog. */
    private static Dialog add(AutoSimActivity activity, String number, int sim) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        find(root, EditText.class, new ArrayList<>()).get(0).setText(number);
        // A negative sim leaves every radio button unchecked, which the incomplete-input test
        // relies on.
        if (sim >= 0) find(root, RadioButton.class, new ArrayList<>()).get(sim).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static ItemAutoSim row(AutoSimActivity activity, int position) {
        // Reads the adapter item at a position of the activity's list.
        return (ItemAutoSim) ((ListView) activity.findViewById(R.id.list)).getItemAtPosition(position);
    }

    @Test
    public void addedRulesAreListedKeptAndRemovedByNumber() {
        AutoSimActivity activity = Robolectric.setupActivity(AutoSimActivity.class);
        // A complete rule closes the dialog.
        assertFalse(add(activity, "0800", 1).isShowing());
        add(activity, "+49", 0);
        // Same number again with another SIM: the test expects both entries to be kept.
        add(activity, "0800", 0);

        // A new activity reloads from storage, so the rows below come from what was saved, in the
        // order added.
        activity = Robolectric.setupActivity(AutoSimActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        assertEquals("0800", row(activity, 0).getNumber());
        assertEquals(1, row(activity, 0).getSim());
        assertEquals("+49", row(activity, 1).getNumber());
        assertEquals(0, row(activity, 1).getSim());

        // Removing the second "0800" row also drops the first one, leaving only "+49".
        list.getAdapter().getView(2, null, list).findViewById(R.id.btn_remove).performClick();
        list = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("+49", row(activity, 0).getNumber());
        assertEquals(1, LoadSaveList.LoadList(RuntimeEnvironment.getApplication()).size());
    }

    @Test
    public void incompleteRuleShowsToastKeepsDialogAndSavesNothing() {
        AutoSimActivity activity = Robolectric.setupActivity(AutoSimActivity.class);
        String toast = activity.getString(R.string.not_all_fields_are_filled);

        assertTrue(add(activity, "", 0).isShowing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion sees a new toast, not the one left from the empty number.
        ShadowToast.reset();
        assertTrue(add(activity, "0800", -1).isShowing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Neither failed attempt reached storage.
        assertTrue(LoadSaveList.LoadList(activity).isEmpty());
    }
}
