/*
 * Runs the purchase check that opening DialogSimNum starts, against a local HTTP server launched
 * as a separate Java process, and then reads what the check stored in the shared preferences.
 * Whether a request is made depends on the day-of-year in LAST_CHECK_DAY and the value in BUY.
 * Each test starts its own server process and stops it afterwards.
 */
package com.garvabex.DualSimSelector;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Runs the purchase check against the purchase server's stand-in in stubs/, on the port that the
 * server_url string names.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {

    private Process server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Global.getPrefs(context);
    /**
     * Day of year from 1 to 366, compared with LAST_CHECK_DAY, where the tests read the default 0
     * as never checked.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    @Before
    public void startServer() throws Exception {
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/purchase-server/PurchaseServer.java").redirectErrorStream(true).start();
        // Blocks until the server prints its startup line, so the socket is listening before any
        // test opens the dialog.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The check runs on the calling thread, so its answer is stored before the dialog is shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        // Waiting for the process to end frees the port. failureStoresNothing calls this early, so
        // the @After call then finds the process already gone.
        server.waitFor();
    }

    private void openDialog() {
        Robolectric.setupActivity(DialogSimNum.class);
    }

    @Test
    public void firstOpeningOfTheDayStoresTheDayAndTheUnpaidAnswer() {
        openDialog();
        assertEquals("unpaid", Global.getBuy(context));
        assertEquals(today, prefs.getInt(PrefsName.LAST_CHECK_DAY, 0));
    }

    @Test
    public void noRequestWhenTodayWasChecked() {
        prefs.edit().putInt(PrefsName.LAST_CHECK_DAY, today).apply();
        openDialog();
        assertEquals("", Global.getBuy(context));
    }

    @Test
    public void paidValueSkipsTheCheck() {
        // With BUY holding FERST_ALL_TRUE no request is sent, so LAST_CHECK_DAY stays at its
        // default of 0.
        prefs.edit().putString(PrefsName.BUY, PrefsName.FERST_ALL_TRUE).apply();
        openDialog();
        assertEquals(0, prefs.getInt(PrefsName.LAST_CHECK_DAY, 0));
    }

    @Test
    public void failureStoresNothing() throws Exception {
        // The server is stopped before the dialog opens, so the request fails and neither
        // preference is written.
        stopServer();
        openDialog();
        assertEquals("", Global.getBuy(context));
        assertEquals(0, prefs.getInt(PrefsName.LAST_CHECK_DAY, 0));
    }
}
