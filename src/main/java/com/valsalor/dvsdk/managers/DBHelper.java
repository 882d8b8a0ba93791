/*
 * Keeps RequestData objects across restarts as Java-serialized blobs in one SQLite table.
 * insertRequest stores a request and returns its new row id. loadRequests reads all rows back in
 * id order and sets each request's id from its row, and deleteRequest removes a row by that id.
 * The static methods take the database from the caller, which decides how it is opened and whether
 * a transaction spans them.
 */
package com.valsalor.dvsdk.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valsalor.dvsdk.requests.RequestData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the requests that RequestService has not yet seen answered, so that they outlive
 * the time offline and the process. Each row holds one serialized RequestData.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dv_requests.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_REQUESTS = "requests";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DATA = "data";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_REQUESTS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DATA + " BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so requests stored under the old version are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUESTS);
        onCreate(db);
    }

    /**
     * @return the id of the new row, which becomes the request's id
     */
    public static int insertRequest(SQLiteDatabase db, RequestData requestData) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA, serialize(requestData));
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 is returned
        // as the id.
        return (int) db.insert(TABLE_REQUESTS, null, values);
    }

    public static void deleteRequest(SQLiteDatabase db, Integer requestId) {
        // A null id is written as the text "null" and matches no row.
        db.delete(TABLE_REQUESTS, COLUMN_ID + " = ?", new String[]{String.valueOf(requestId)});
    }

    /**
     * @return the stored requests, oldest first, each with its row id; rows that can no longer be
     * read are deleted
     */
    public static List<RequestData> loadRequests(SQLiteDatabase db) {
        List<RequestData> requests = new ArrayList<>();
        // Ordering by the AUTOINCREMENT id gives insertion order, since those ids only grow.
        Cursor cursor = db.query(TABLE_REQUESTS, new String[]{COLUMN_ID, COLUMN_DATA}, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(1)))) {
                    RequestData requestData = (RequestData) in.readObject();
                    requestData.setRequestId(id);
                    requests.add(requestData);
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    deleteRequest(db, id);
                }
            }
        } finally {
            cursor.close();
        }
        return requests;
    }

    private static byte[] serialize(RequestData requestData) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the stream before toByteArray runs, so its buffered bytes are in
        // the array. A non-serializable field inside RequestData raises an IOException, which is
        // rethrown unchecked.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(requestData);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
