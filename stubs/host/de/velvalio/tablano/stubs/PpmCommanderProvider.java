package de.velvalio.tablano.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import de.velvalio.tablano.ppm10xx.GNSSDataContract;

/**
 * Stand-in for the ContentProvider of the app PPM Commander (another app): it holds the latest GGA
 * and GST data (the columns of DataGGA.PROJECTION and DataGST.PROJECTION, angles in radians),
 * answers queries on their URIs with it and notifies each URI when its data changes.
 */
public class PpmCommanderProvider extends ContentProvider {
    private final Map<Uri, ContentValues> latest = new ConcurrentHashMap<>();

    /** Registers it under GNSSDataContract.AUTHORITY, as the other app's provider would be. */
    public static PpmCommanderProvider register() {
        return Robolectric.setupContentProvider(PpmCommanderProvider.class, GNSSDataContract.AUTHORITY);
    }

    /** A line of the start: "gga JSON" or "gst JSON", a JSON object of column values. */
    public void command(String line) throws JSONException {
        String[] words = line.trim().split("\\s+", 2);
        Uri uri = words[0].equals("gga") ? GNSSDataContract.DataGGA.CONTENT_URI
                : words[0].equals("gst") ? GNSSDataContract.DataGST.CONTENT_URI : null;
        if (uri == null) {
            throw new IllegalArgumentException("Unknown ppm line: " + line);
        }
        JSONObject json = new JSONObject(words[1]);
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else {
                values.put(key, String.valueOf(value));
            }
        }
        getContext().getContentResolver().update(uri, values, null, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues values = latest.get(uri);
        if (values == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = values.get(projection[i]);
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        latest.put(uri, new ContentValues(values));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return uri.equals(GNSSDataContract.DataGGA.CONTENT_URI) ? GNSSDataContract.DataGGA.CONTENT_TYPE
                : GNSSDataContract.DataGST.CONTENT_TYPE;
    }
}
