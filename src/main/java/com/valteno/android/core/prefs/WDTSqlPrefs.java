/*
 * Keeps typed key/value pairs in a SQLite database, with one table for each value type, behind
 * static methods that go through a lazily created singleton. getInstance opens a writable
 * connection and registers for app lifecycle events. A suspend closes the connection and sets the
 * field to null, and a resume opens it again. While the field is null, reads return the caller's
 * default and writes are dropped. The string-encoding, array and map helpers at the end read and
 * write through WDTPrefs rather than these tables, so they depend on WDTPrefs.initialize and
 * WDTPrefs.synchronize.
 */
package com.valteno.android.core.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.valteno.android.core.application.WDTApplicationStateListener;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.utils.WDTCryptoUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class WDTSqlPrefs extends SQLiteOpenHelper implements WDTApplicationStateListener {

    /**
     * Created once by getInstance and shared by every static accessor.
     */
    private static WDTSqlPrefs instance = null;
    /**
     * Null while the app is suspended; readers and writers check it before touching the database.
     */
    private SQLiteDatabase database = null;

    private static final String DATABASE_NAME = "appDefaults.sql";
    /**
     * SQLiteOpenHelper calls onUpgrade when this rises above the version stored in the file, and
     * onUpgrade here leaves the tables as they are.
     */
    private static final int DATABASE_VERSION = 1; // version should be an int 1,2,3...

    /**
     * Each type has its own table, so one key can hold separate values in several tables, and a
     * getter sees only its own table.
     */
    private static final String TABLE_STRING = "string_table";
    private static final String TABLE_INTEGER = "integer_table";
    private static final String TABLE_INTEGER_LONG = "integer_long";
    private static final String TABLE_FLOAT = "float_table";
    private static final String TABLE_DOUBLE = "double_table";
    private static final String TABLE_BOOLEAN = "boolean_table";

    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    /**
     * Synchronized, so concurrent first calls create one instance, and openDatabase (and so
     * listener registration) runs only for that instance.
     */
    public synchronized static WDTSqlPrefs getInstance() {

        if (instance == null) {
            instance = new WDTSqlPrefs();
            instance.openDatabase();
        }

        return instance;
    }

    private WDTSqlPrefs() {
        // Uses the application Context from WDTResourceUtils, which must be available before the
        // first getInstance call.
        super(WDTResourceUtils.appContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void openDatabase() {
        // On first use this creates the file and runs onCreate, so the tables exist before any
        // read or write.
        database = this.getWritableDatabase();
        WDTApplicationStateService.addListener(this);
    }

    @Override
    public void onCreate(SQLiteDatabase inDatabase) {
        // Runs only when the database file is first created.
        createTables(inDatabase);
    }

    private void createTables(SQLiteDatabase database) {

        // The key is the primary key, so each table holds at most one row per key; the
        // replace-on-conflict insert and the single-row read both rely on this.
        String statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s CHAR PRIMARY KEY, %s %s)", TABLE_STRING, COLUMN_KEY, COLUMN_VALUE, "VARCHAR");
        database.execSQL(statement);

        statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s CHAR PRIMARY KEY, %s %s)", TABLE_INTEGER, COLUMN_KEY, COLUMN_VALUE, "INTEGER");
        database.execSQL(statement);

        statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s CHAR PRIMARY KEY, %s %s)", TABLE_INTEGER_LONG, COLUMN_KEY, COLUMN_VALUE, "BIGINT");
        database.execSQL(statement);

        statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s CHAR PRIMARY KEY, %s %s)", TABLE_FLOAT, COLUMN_KEY, COLUMN_VALUE, "FLOAT");
        database.execSQL(statement);

        statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s CHAR PRIMARY KEY, %s %s)", TABLE_DOUBLE, COLUMN_KEY, COLUMN_VALUE, "DOUBLE");
        database.execSQL(statement);

        // Booleans are stored as 1 or 0.
        statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s CHAR PRIMARY KEY, %s %s)", TABLE_BOOLEAN, COLUMN_KEY, COLUMN_VALUE, "INTEGER");
        database.execSQL(statement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase inDatabase, int inOldVersion, int inNewVersion) {
    }

    public static void delete(Context inContext) {
        // Removes the database file by name through the given Context; the singleton is left as it
        // is.
        inContext.deleteDatabase(DATABASE_NAME);
    }

    // WDTApplicationStateListener implementation
    // Note: database may already be open.
    @Override
    public void onApplicationResume() {
        if (database == null) {
            // Reopens only when a suspend has closed the connection; an already open connection is
            // kept.
            database = this.getWritableDatabase();
        }
    }

    // WDTApplicationStateListener implementation
    @Override
    public void onApplicationSuspend() {
        if (database != null) {
            // close() is SQLiteOpenHelper.close, which closes the open database; setting the field
            // to null then makes every accessor skip its work until a resume.
            close();
            database = null;
        }
    }

    public static void removeKey(String inKey) {

        // A bound "key=?" argument keeps the key text from being read as SQL.
        String selection = String.format("%s=?", COLUMN_KEY);
        String[] selectionArgs = {inKey};

        SQLiteDatabase database = getInstance().database;

        if (database != null) {
            // Deleting from all six tables in one transaction removes the key whatever type it was
            // stored as. When the database is closed, nothing happens.
            database.beginTransaction();

            database.delete(TABLE_STRING, selection, selectionArgs);
            database.delete(TABLE_INTEGER, selection, selectionArgs);
            database.delete(TABLE_INTEGER_LONG, selection, selectionArgs);
            database.delete(TABLE_FLOAT, selection, selectionArgs);
            database.delete(TABLE_DOUBLE, selection, selectionArgs);
            database.delete(TABLE_BOOLEAN, selection, selectionArgs);

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Writes one row into the given table; failures are swallowed, so callers are never told a
     * value was not stored.
     */
    private static void insertValues(String tableName, ContentValues values) {

        SQLiteDatabase database = getInstance().database;

        if (database != null) {
            try {
                database.beginTransaction();
                // With CONFLICT_REPLACE, an existing row for the same key is replaced:
                // setIntegerForKey(5, "a") followed by setIntegerForKey(7, "a") leaves one row
                // holding 7.
                database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                // ignored; the value is simply not stored
            } finally {
                try {
                    // If beginTransaction threw, no transaction is open to end. If the insert
                    // threw, setTransactionSuccessful was skipped and endTransaction rolls back.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * Pulls a typed value from column 0 of a cursor already positioned on the result row.
     */
    private interface CursorReader {
        public Object read(Cursor cursor);
    }

    /**
     * Returns null when the database is closed, no row matches, the reader is null, or the query
     * throws. The typed readers cast that result, and the public getters turn null into their
     * default.
     */
    private Object queryValue(String tableName, String key, CursorReader reader) {
        Object value = null;
        if (database != null) {
            Cursor cursor = null;
            try {
                String[] selectionArgs = {key};
                String selection = String.format("SELECT %s from %s where %s=?", COLUMN_VALUE, tableName, COLUMN_KEY);
                cursor = database.rawQuery(selection, selectionArgs);
                // moveToFirst is false for an empty result, which is how a missing key becomes
                // null; only the first row is read.
                if (cursor != null && cursor.moveToFirst() && reader != null) {
                    value = reader.read(cursor);
                }
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                // ignored; no value is returned
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }

    private Boolean readBoolean(String key) {
        return (Boolean)queryValue(TABLE_BOOLEAN, key, new CursorReader() {
            @Override
            public Object read(Cursor cursor) {
                // Any stored value other than 1 reads as false.
                return cursor.getInt(0) == 1;
            }
        });
    }

    public static boolean booleanForKey(String inKey) {
        Boolean value = getInstance().readBoolean(inKey);
        // A missing key or a closed database gives false.
        return value != null ? value : false;
    }

    public static boolean booleanForKeyWithDefault(String inKey, boolean inDefault) {
        Boolean value = getInstance().readBoolean(inKey);
        return value != null ? value : inDefault;
    }

    public static void setBooleanForKey(boolean inBoolean, String inKey) {
        int value = inBoolean ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, inKey);
        values.put(COLUMN_VALUE, value);
        insertValues(TABLE_BOOLEAN, values);
    }

    private Float readFloat(String key) {
        return (Float)queryValue(TABLE_FLOAT, key, new CursorReader() {
            @Override
            public Object read(Cursor cursor) {
                return cursor.getFloat(0);
            }
        });
    }

    public static float floatForKey(String inKey) {
        Float value = getInstance().readFloat(inKey);
        // As with every getter here, a missing row or a closed database gives the fallback value.
        return value != null ? value : 0.0f;
    }

    public static float floatForKeyWithDefault(String inKey, float inDefault) {
        Float value = getInstance().readFloat(inKey);
        return value != null ? value : inDefault;
    }

    public static void setFloatForKey(float inFloat, String inKey) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, inKey);
        values.put(COLUMN_VALUE, inFloat);
        insertValues(TABLE_FLOAT, values);
    }

    private Double readDouble(String key) {
        return (Double)queryValue(TABLE_DOUBLE, key, new CursorReader() {
            @Override
            public Object read(Cursor cursor) {
                return cursor.getDouble(0);
            }
        });
    }

    public static double doubleForKey(String inKey) {
        Double value = getInstance().readDouble(inKey);
        return value != null ? value : 0.0;
    }

    public static double doubleForKeyWithDefault(String inKey, double inDefault) {
        Double value = getInstance().readDouble(inKey);
        return value != null ? value : inDefault;
    }

    public static void setDoubleForKey(double inDouble, String inKey) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, inKey);
        values.put(COLUMN_VALUE, inDouble);
        insertValues(TABLE_DOUBLE, values);
    }

    private Integer readInteger(String key) {
        return (Integer)queryValue(TABLE_INTEGER, key, new CursorReader() {
            @Override
            public Object read(Cursor cursor) {
                return cursor.getInt(0);
            }
        });
    }

    public static int integerForKey(String inKey) {
        Integer value = getInstance().readInteger(inKey);
        return value != null ? value : 0;
    }

    public static int integerForKeyWithDefault(String inKey, int inDefault) {
        Integer value = getInstance().readInteger(inKey);
        return value != null ? value : inDefault;
    }

    public static void setIntegerForKey(int inInteger, String inKey) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, inKey);
        values.put(COLUMN_VALUE, inInteger);
        insertValues(TABLE_INTEGER, values);
    }

    private Long readLong(String key) {
        return (Long)queryValue(TABLE_INTEGER_LONG, key, new CursorReader() {
            @Override
            public Object read(Cursor cursor) {
                return cursor.getLong(0);
            }
        });
    }

    public static long longForKey(String inKey) {
        Long value = getInstance().readLong(inKey);
        return value != null ? value : 0;
    }

    public static long longForKeyWithDefault(String inKey, long inDefault) {
        Long value = getInstance().readLong(inKey);
        return value != null ? value : inDefault;
    }

    public static void setLongForKey(long inLong, String inKey) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, inKey);
        values.put(COLUMN_VALUE, inLong);
        insertValues(TABLE_INTEGER_LONG, values);
    }

    private String readString(String key) {
        return (String)queryValue(TABLE_STRING, key, new CursorReader() {
            @Override
            public Object read(Cursor cursor) {
                return cursor.getString(0);
            }
        });
    }

    public static String stringForKey(String inKey) {
        String value = getInstance().readString(inKey);
        // Returns null when the key is absent or the database is closed; the ternary does not
        // change the value.
        return value != null ? value : null;
    }

    public static String stringForKeyWithDefault(String inKey, String inDefault) {
        String value = getInstance().readString(inKey);
        return value != null ? value : inDefault;
    }

    public static void setStringForKey(String inString, String inKey) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, inKey);
        values.put(COLUMN_VALUE, inString);
        insertValues(TABLE_STRING, values);
    }

    /**
     * Reads from WDTPrefs, not from this database's string table, so WDTPrefs.initialize must have
     * run.
     */
    public static String decodeStringForKey(String inKey) {
        String text = WDTPrefs.stringForKey(inKey);
        String decoded = null;
        if (text != null) {
            decoded = WDTCryptoUtils.decryptStringBase64(text);
        }
        return decoded;
    }

    public static void encodeStringForKey(String inString, String inKey) {
        String encoded = WDTCryptoUtils.encryptStringBase64(inString);
        // The value is staged on the shared WDTPrefs editor and reaches disk only after
        // WDTPrefs.synchronize or commitSynchronously.
        WDTPrefs.setStringForKey(encoded, inKey);
    }

    public static String[] stringArrayForKey(String inKey) {
        String[] array = null;
        String delimitedString = WDTPrefs.stringForKey(inKey);
        if (delimitedString != null) {
            // String.split drops trailing empty strings: "x,y," gives ["x","y"].
            array = delimitedString.split(",");
        }
        return array;
    }

    public static void setStringArrayForKey(String[] inStringArray, String inKey) {
        String delimitedString = WDTStringUtils.stringArrayToDelimitedString(inStringArray, ",");
        // Joined with commas and stored through WDTPrefs, so an element containing a comma comes
        // back as two elements.
        WDTPrefs.setStringForKey(delimitedString, inKey);
    }


    public static ArrayList<String> stringArrayListForKey(String inKey) {
        ArrayList<String> list = null;
        String delimitedString = WDTPrefs.stringForKey(inKey);
        if (delimitedString != null) {
            String[] arrayString = delimitedString.split(",");
            // Copied so the returned list can be resized; Arrays.asList alone is fixed-size.
            ArrayList<String> stringList = new ArrayList<String>(Arrays.asList(arrayString));
            list = stringList;
        }
        return list;
    }

    public static void setStringArrayListForKey(List<String> inStringArray, String inKey) {
        String delimitedString = WDTStringUtils.listToDelimitedString(inStringArray, ",");
        WDTPrefs.setStringForKey(delimitedString, inKey);
    }

    /**
     * Parses JSON text held in WDTPrefs. Returns null when the key is absent or WDTGsonUtils
     * yields no object.
     */
    public static HashMap<String, Object> mapForKey(String inKey) {
        HashMap<String, Object> map = null;
        String jsonString = WDTPrefs.stringForKey(inKey);
        if (jsonString != null) {
            JsonObject jsonObject = WDTGsonUtils.jsonObjectFromString(jsonString);
            if (jsonObject != null) {
                map = WDTGsonUtils.mapFromJson(jsonObject);
            }
        }
        return map;
    }

    public static void setMapForKey(HashMap<String, Object> inMap, String inKey) {
        JsonObject jsonObject = WDTGsonUtils.mapToJson(inMap);
        // Nothing is staged when the map cannot be turned into a JSON object; otherwise its JSON
        // text goes through WDTPrefs and needs a later synchronize to persist.
        if (jsonObject != null) {
            WDTPrefs.setStringForKey(jsonObject.toString(), inKey);
        }
    }
}
