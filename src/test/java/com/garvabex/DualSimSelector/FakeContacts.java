/*
 * Content provider registered under the contacts authority that answers every query from the rows
 * given to install; writes change nothing. A phone_lookup URI keeps only rows whose number equals
 * its last segment, a photo URI only the row with that id and a photo, and any other URI returns
 * all rows.
 */
package com.garvabex.DualSimSelector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * The phone's contacts for the tests: answers the phone list, the phone lookup and the photo
 * queries from the contacts given to install().
 */
public class FakeContacts extends ContentProvider {

    /**
     * Static so install can fill it before Robolectric creates the provider; each install replaces
     * the previous rows.
     */
    private static final ArrayList<Object[]> rows = new ArrayList<>();

    static void install(Object[]... contacts) {
        rows.clear();
        for (Object[] contact : contacts) rows.add(contact);
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /** {id, name, number, photo bytes or null} */
    static Object[] contact(long id, String name, String number, byte[] photo) {
        return new Object[]{id, name, number, photo};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = uri.getPath();
        for (Object[] row : rows) {
            if (path.startsWith("/phone_lookup/") && !uri.getLastPathSegment().equals(row[2])) continue;
            if (path.endsWith("/photo") && (row[3] == null || !path.equals("/contacts/" + row[0] + "/photo"))) continue;
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) {
                // Columns are mapped by name: any column ending in "_id" gets the contact id,
                // display_name the name, data1 the number, and every other column the photo bytes.
                builder.add(column.endsWith("_id") ? row[0] : column.equals("display_name") ? row[1]
                        : column.equals("data1") ? row[2] : row[3]);
            }
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
