/*
 * Shows the phone's contacts that have numbers as a list and starts DialogSimNum for the tapped
 * one, passing its number and name as extras. onCreate asks for whichever of the three permissions
 * are not yet granted and builds the list at once; because the request answers later,
 * onRequestPermissionsResult builds it again, and ReloadList does nothing while contacts can't be
 * read. The menu opens the prefix-rule and remembered-number screens. The static activity field
 * lets another screen close this one.
 */
package com.garvabex.DualSimSelector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends AppCompatActivity {

    /**
     * The running list; DialogSimNum finishes it when it opens.
     */
    public static Activity activity;
    Toolbar toolbar;
    ListView listView;

    /**
     * Checked one by one in onCreate so that only the ones still missing are requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_auto_sim) {
            startActivity(new Intent(this, AutoSimActivity.class));
        } else if (item.getItemId() == R.id.action_auto_sim_set) {
            startActivity(new Intent(this, AutoSimSetActivity.class));
        }
        // Both menu items fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_sim);
        activity = this;
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the ItemFastCall objects ReloadList put in, so the cast
                // matches.
                ItemFastCall item = (ItemFastCall) parent.getItemAtPosition(position);
                Intent intent = new Intent(MainActivity.this, DialogSimNum.class);
                // DialogSimNum expects '#' as %23 and turns it back for display.
                intent.putExtra(PrefsName.DIALOG_NUMBER, item.getNumber().replaceAll("#", "%23"));
                intent.putExtra(PrefsName.DIALOG_TITLE, item.getName());
                startActivity(intent);
            }
        });

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // Request code 1; the result handler ignores the code and the grants and simply reloads.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        ReloadList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after every answer, granted or not; ReloadList checks READ_CONTACTS itself.
        ReloadList();
    }

    /**
     * Lists the contacts that have a phone number, sorted by name; nothing until contacts can be
     * read.
     */
    private void ReloadList() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        ArrayList<ItemFastCall> list = new ArrayList<>();
        // The projection order fixes the cursor indices used below: 0 is the contact id, 1 the
        // name, 2 the number. A contact with two numbers gives two rows.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        // query may return null; the list is then left empty but is still sorted and shown.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new ItemFastCall(cursor.getString(1), cursor.getString(2), loadPhoto(cursor.getLong(0))));
            }
            cursor.close();
        }
        Collections.sort(list, new ABCComp());
        listView.setAdapter(new AdapterFastCall(this, R.layout.row_fast_call, list));
    }

    /**
     * Returns the contact's photo, or null when the contact has none or reading fails, which
     * ItemFastCall allows.
     */
    private Bitmap loadPhoto(long contactId) {
        InputStream input = Contacts.openContactPhotoInputStream(getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
        if (input == null)
            return null;
        try {
            // decodeStream returns null when the bytes are not an image, which also ends up as no
            // photo.
            Bitmap photo = BitmapFactory.decodeStream(input);
            input.close();
            return photo;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
