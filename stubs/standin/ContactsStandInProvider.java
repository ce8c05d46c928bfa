/*
 * Host stand-in: the phone's contacts provider (authority "com.android.contacts"), which
 * Robolectric does not carry. Registered by the tests and the start example, never by the app.
 * Takes raw contact and data inserts (applyBatch with back references goes through insert) and
 * answers Phone.CONTENT_URI with each phone row and its contact's DISPLAY_NAME, in an in-memory
 * SQLite database.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsStandInProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SmsInboxProvider.inMemory(getContext(),
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0).equals("raw_contacts") ? "raw_contacts" : "data";
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    /** Phone rows only, as Phone.CONTENT_URI answers them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.rawQuery("SELECT p._id AS _id, p.raw_contact_id AS " + Phone.RAW_CONTACT_ID + ", n.data1 AS " + Phone.DISPLAY_NAME
                + ", p.data1 AS " + Phone.NUMBER + ", p.data2 AS " + Phone.TYPE
                + " FROM data p LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = ? WHERE p.mimetype = ? ORDER BY p._id",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }
}
