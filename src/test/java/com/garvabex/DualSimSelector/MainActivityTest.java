/*
 * Robolectric tests of the main screen. Each test builds the activity against contacts installed
 * through FakeContacts, then checks which runtime permissions it asks for, what the fast-call list
 * shows, and which screens its taps and menu items start. The permissions granted on the shadow
 * application decide whether the list is filled when the activity is created or only after
 * onRequestPermissionsResult reports a grant.
 */
package com.garvabex.DualSimSelector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Encodes a blank 10x10 ARGB bitmap as PNG, so a contact can carry real image bytes; the
     * non-null photo asserted for anna comes from these bytes.
     */
    static byte[] photo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    @Test
    public void startAsksForMissingPermissionsAndListsContactsOnceGranted() {
        FakeContacts.install(FakeContacts.contact(1, "Bob", "555", null));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(list(activity).getAdapter());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void fastCallListIsSortedAndATapOpensTheDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        // Contacts go in out of order and in mixed case. The expected order anna, Bob, carl shows
        // that sorting ignores case, because a case-sensitive order would put Bob before anna.
        FakeContacts.install(FakeContacts.contact(1, "carl", "*100#", null),
                FakeContacts.contact(2, "anna", "555", photo()), FakeContacts.contact(3, "Bob", "777", null));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        ItemFastCall first = (ItemFastCall) list.getItemAtPosition(0);
        assertEquals("anna", first.getName());
        assertNotNull(first.getPhoto());
        assertEquals("Bob", ((ItemFastCall) list.getItemAtPosition(1)).getName());
        assertNull(((ItemFastCall) list.getItemAtPosition(2)).getPhoto());
        // Builds row 2 directly through the adapter. carl has no photo, so the row's ImageView
        // must fall back to the user drawable resource.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("carl", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        assertEquals(R.drawable.user, shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());

        // Position 2 and id 2 select carl, and his number *100# must arrive in the extra with '#'
        // encoded as %23.
        list.performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogSimNum.class.getName(), intent.getComponent().getClassName());
        assertEquals("*100%23", intent.getStringExtra(PrefsName.DIALOG_NUMBER));
        assertEquals("carl", intent.getStringExtra(PrefsName.DIALOG_TITLE));
    }

    @Test
    public void menuOpensBothListScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The toolbar must hold exactly two items, and each selection queues one started activity,
        // which is read back in the same order.
        assertEquals(2, ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().size());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_auto_sim));
        assertEquals(AutoSimActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_auto_sim_set));
        assertEquals(AutoSimSetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
