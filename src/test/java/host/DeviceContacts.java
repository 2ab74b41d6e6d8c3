/*
 * Serves postal addresses to code that queries the contacts data table. addresses() creates a
 * provider under the contacts authority and inserts one row per contact through insert(), which
 * keeps a copy in the in-memory list. query() then filters that list on at most one column, sorts
 * it on one column and copies the requested columns into a cursor. The URI is ignored, so every
 * query sees all rows whatever table it names.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Stands in for the device's contacts provider (Robolectric has none): the rows of its data table
 * ({@link ContactsContract.Data}), as the user's address book holds them, answered to a query that
 * selects on one column ({@code "column = ?"}) and sorts on one.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Accepts only a selection of the form "column = ?", with optional spaces, capturing the
     * column name; "mimetype = ?" gives group "mimetype".
     */
    private static final Pattern ONE_COLUMN = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    /** Puts the contacts provider on the device, holding the postal addresses of the given contacts: name, street, city, country. */
    public static void addresses(String[]... contacts) {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // create(info) registers the provider under the contacts authority. Each call makes a
        // fresh provider with no rows, and each contact needs at least four entries, in the order
        // name, street, city, country.
        DeviceContacts provider = Robolectric.buildContentProvider(DeviceContacts.class).create(info).get();
        for (String[] contact : contacts) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            row.put(StructuredPostal.DISPLAY_NAME, contact[0]);
            row.put(StructuredPostal.STREET, contact[1]);
            row.put(StructuredPostal.CITY, contact[2]);
            row.put(StructuredPostal.COUNTRY, contact[3]);
            row.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
            provider.insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The default columns include REGION, which addresses() never sets, so that column comes
        // back null.
        String[] columns = projection != null ? projection : new String[] {ContactsContract.Data.MIMETYPE,
                StructuredPostal.DISPLAY_NAME, StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION,
                StructuredPostal.COUNTRY, StructuredPostal.TYPE};
        List<ContentValues> found = new ArrayList<ContentValues>();
        Matcher one = selection == null ? null : ONE_COLUMN.matcher(selection);
        if (one != null && !one.matches()) {
            throw new UnsupportedOperationException("selection " + selection);
        }
        for (ContentValues row : rows) {
            // Compares the first argument with the row's value as a string, so a row without the
            // column never matches.
            if (one == null || selectionArgs[0].equals(row.getAsString(one.group(1)))) {
                found.add(row);
            }
        }
        if (sortOrder != null) {
            // Values compare as strings, so a missing column sorts as "null". The whole sortOrder
            // is taken as one column name, so "display_name DESC" finds no column, every key is
            // equal and the stable sort keeps insertion order.
            found.sort(Comparator.comparing((ContentValues row) -> String.valueOf(row.get(sortOrder.trim()))));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The id is the row count after adding, so the first insert gives .../data/1.
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
