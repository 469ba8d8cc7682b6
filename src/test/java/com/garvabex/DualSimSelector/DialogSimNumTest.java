/*
 * Opens DialogSimNum under Robolectric with a number and a name and checks what it shows, which
 * call intent it starts, on which phone account, and what it remembers. setUp grants the call
 * permission, installs one fake contact and registers two phone accounts whose array index is the
 * SIM index the assertions use. Tests advance the main looper with idle so delayed work runs, and
 * read started activities with nextCall, which skips anything that isn't a call.
 */
package com.garvabex.DualSimSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import test.SimAccountHelper;
import test.SimStateListener;

@RunWith(RobolectricTestRunner.class)
public class DialogSimNumTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 and 1 match the SIM index a call intent is expected to carry.
     */
    private final PhoneAccountHandle[] accounts = new PhoneAccountHandle[2];

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The purchase check ran today; PurchaseCheckTest covers it.
        Global.getPrefs(app).edit().putInt(PrefsName.LAST_CHECK_DAY, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply();
        // Contact id 7, whose number is the one most tests dial; the test photo is expected to
        // decode to a bitmap 10 pixels wide.
        FakeContacts.install(FakeContacts.contact(7, "Anna", "5551234", MainActivityTest.photo()));
        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        for (int i = 0; i < 2; i++) {
            // Account ids "sim0" and "sim1" under this app's component.
            accounts[i] = new PhoneAccountHandle(new ComponentName(app, DialogSimNum.class), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(accounts[i], "SIM").setCapabilities(
                    PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        }
    }

    private static DialogSimNum open(String number, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogSimNum.class)
                .putExtra(PrefsName.DIALOG_NUMBER, number).putExtra(PrefsName.DIALOG_TITLE, name);
        // setup runs the activity through create, start and resume, so onCreate has already read
        // the extras.
        return Robolectric.buildActivity(DialogSimNum.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next ACTION_CALL that was started, or null; other started activities are passed over. */
    private static Intent nextCall(Activity activity) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private void assertCall(Intent call, String number, int sim) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getData().toString());
        // The account extra must equal the handle registered for that SIM.
        assertEquals(accounts[sim], call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void showsContactAndCallsOnTheChosenSim() {
        DialogSimNum dialog = open("5551234", "Anna");
        // Lets the dialog's delayed work run before the panel is checked.
        idle(1000);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.move_view).getVisibility());
        assertEquals("Anna", ((TextView) dialog.findViewById(R.id.sim_name)).getText().toString());
        assertEquals("5551234", ((TextView) dialog.findViewById(R.id.sim_number)).getText().toString());
        ImageView photo = (ImageView) dialog.findViewById(R.id.contact_image);
        // 10 pixels wide means the contact's own photo, not the default image.
        assertEquals(10, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        photo.performClick();
        Intent contact = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // Tapping the photo opens the contact by the id the fake provider returned.
        assertEquals("content://com.android.contacts/contacts/7", contact.getData().toString());

        dialog.findViewById(R.id.btn_sim2).performClick();
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.DUAL_SIM_SELECTOR_CALL", broadcast.getAction());
        // The broadcast carries the zero-based SIM index, 1 for the second SIM button.
        assertEquals(1, broadcast.getIntExtra("DUAL_SIM_SELECTOR_CALL", -1));
        assertCall(nextCall(dialog), "5551234", 1);
        idle(1000);
        // The dialog closes itself after the call, once its delay has run.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void unknownNumberShowsTheDefaultPhoto() {
        DialogSimNum dialog = open("999", "Bob");
        ImageView photo = (ImageView) dialog.findViewById(R.id.contact_image);
        // No contact matches "999", so the view shows the default drawable, which the test expects
        // to be 96 pixels wide.
        assertEquals(96, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void rememberedChoiceCallsAgainWithoutThePanel() {
        DialogSimNum dialog = open("5551234", "Anna");
        idle(1000);
        // Save is switched on before choosing; the choice is then stored under the number and
        // added to the remembered list.
        dialog.findViewById(R.id.btn_save_number).performClick();
        dialog.findViewById(R.id.btn_sim1).performClick();
        assertEquals(0, Global.getPrefs(app).getInt("5551234", -1));
        assertEquals("5551234", LoadSaveListAutoSimSet.LoadList(app).get(0).getNumber());
        nextCall(dialog);

        dialog = open("5551234", "Anna");
        // No call is started during setup; it comes after half a second, on the remembered SIM,
        // without showing the panel.
        assertNull(nextCall(dialog));
        idle(500);
        assertCall(nextCall(dialog), "5551234", 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.move_view).getVisibility());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void choiceWithSaveOffWritesMinusOne() {
        DialogSimNum dialog = open("5551234", "Anna");
        idle(1000);
        dialog.findViewById(R.id.btn_save_number).performClick();
        // A second tap switches save off again, so the choice is not remembered.
        dialog.findViewById(R.id.btn_save_number).performClick();
        dialog.findViewById(R.id.btn_sim2).performClick();
        assertCall(nextCall(dialog), "5551234", 1);
        // The default 5 separates a missing key from the -1 written for a choice not to remember.
        assertEquals(-1, Global.getPrefs(app).getInt("5551234", 5));
        assertTrue(LoadSaveListAutoSimSet.LoadList(app).isEmpty());
    }

    @Test
    public void lastMatchingPrefixRuleChoosesTheSim() {
        // For "5551234": "55" and "5551" are prefixes, "444" is not, and "55512345" is longer than
        // the number; the last match, "5551", gives SIM 1.
        LoadSaveList.SaveList(app, new ArrayList<>(Arrays.asList(new ItemAutoSim("55", "0"),
                new ItemAutoSim("5551", "1"), new ItemAutoSim("444", "0"), new ItemAutoSim("55512345", "0"))));
        DialogSimNum dialog = open("5551234", "Anna");
        assertNull(nextCall(dialog));
        idle(500);
        assertCall(nextCall(dialog), "5551234", 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.move_view).getVisibility());
    }

    @Test
    public void backOrBackgroundTapClosesWithoutCall() {
        // Two ways out, the back key and a tap on the background view; neither may start a call or
        // send the SIM broadcast.
        DialogSimNum dialog = open("5551234", "Anna");
        idle(1000);
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertTrue(dialog.isFinishing());
        assertNull(nextCall(dialog));

        dialog = open("5551234", "Anna");
        idle(1000);
        dialog.findViewById(R.id.dialog_fon).performClick();
        idle(1000);
        assertTrue(dialog.isFinishing());
        assertNull(nextCall(dialog));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void withoutCallPermissionAsksAndPlacesNoCall() {
        // With CALL_PHONE denied, a SIM tap asks for it instead of calling and keeps the dialog
        // open.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        DialogSimNum dialog = open("5551234", "Anna");
        idle(1000);
        dialog.findViewById(R.id.btn_sim1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(dialog).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(nextCall(dialog));
        assertFalse(dialog.isFinishing());

        // Each answer shows its own toast text.
        dialog.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied!", ShadowToast.getTextOfLatestToast());
        dialog.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission GRANTED!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCallDialsThroughTheSimAccountHelper() {
        // '#' is sent as %23 in the tel: URI, as the data assertion shows.
        DialogSimNum.NewCall(app, "*100#", SIM_VARIANT.SIM2);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*100%23", call.getData().toString());
        // Every extra key but one must hold 1.
        for (String key : DialogSimNum.extraKeys)
            if (!key.equals("vlpqxp")) assertEquals(1, call.getIntExtra(DialogSimNum.getNewString(key, false), -1));
        // SIM2 is number 2 and gets its own slot extra, not the third slot's.
        assertEquals(2, call.getIntExtra(DialogSimNum.getNewString("vlpqxp", false), -1));
        assertEquals(1, call.getIntExtra(DialogSimNum.getNewString("dqgurlg1skrqh1h{wud1vorw5", false), -1));
        assertFalse(call.hasExtra(DialogSimNum.getNewString("dqgurlg1skrqh1h{wud1vorw6", false)));
        // The helper records 2 as the active account after the SIM2 call.
        assertEquals(2L, SimAccountHelper.getActiveAccount());
    }

    @Test
    public void staticHelpersRunOnThisHost() {
        // Must not throw on the test host.
        DialogSimNum.endCall();
        assertFalse(DialogSimNum.isSupportedDualSim());
        // isUSSD cases: "*100#" yes; "*#", "100#" and null no.
        assertTrue(DialogSimNum.isUSSD("*100#"));
        assertFalse(DialogSimNum.isUSSD("*#"));
        assertFalse(DialogSimNum.isUSSD("100#"));
        assertFalse(DialogSimNum.isUSSD(null));
        DialogSimNum.registerListener(new SimStateListener() { });
        assertEquals("G", DialogSimNum.getNewString("D", true));
        // A null input gives null back.
        assertNull(DialogSimNum.getNewString(null, false));
    }
}
