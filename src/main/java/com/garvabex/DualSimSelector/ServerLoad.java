/*
 * Runs one GET to the server address from the string resources on a background thread, reads the
 * first line of a 200 answer, and on the main thread saves it with the day of year; any failure
 * yields null and leaves the preferences untouched.
 */
package com.garvabex.DualSimSelector;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Asks the purchase server for the purchase value. An answer is stored with today's day of
 * year; a failure stores nothing, so the next dialog asks again.
 */
public class ServerLoad extends AsyncTask<Void, Void, String> {

    private Context context;

    public ServerLoad(Context context) {
        // The application context outlives the activity that starts the task.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String answer = reader.readLine();
                reader.close();
                // Only the first line counts; an empty body gives "", which is stored, unlike
                // null.
                return answer == null ? "" : answer.trim();
            } finally {
                // Runs on both return paths and when reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        // Non-null here means a 200 answer was read.
        if (answer != null) {
            Global.getPrefs(context).edit()
                    .putString(PrefsName.BUY, answer)
                    .putInt(PrefsName.LAST_CHECK_DAY, Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                    .apply();
        }
    }
}
