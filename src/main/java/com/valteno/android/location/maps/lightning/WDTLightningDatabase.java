package com.valteno.android.location.maps.lightning;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Database for archiving lightning strikes. Lightning strike events are logged to a SQLite database.
 * Stale entries are pruned and a stale database file is deleted on open.
 *
 */
public class WDTLightningDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase          database        = null;
    /**
     * Static, so it is shared across instances and survives close(); it is cleared only when a
     * stale file is deleted.
     */
    private static Map<String, Long> cache;

    private static final long vacuumIntervalMillis = WDTDateUtils.MILLIS_PER_MINUTE * 10;
    /**
     * The first purge can run no sooner than 10 minutes after construction.
     */
    private long lastVacuumMillis = System.currentTimeMillis();

    /**
     * Initializes the database helper.
     *
     */
    public WDTLightningDatabase() {

        super(WDTResourceUtils.appContext(), "lgtgCache.sql", null, 1);
    }

    /**
     * Database should be opened prior to being used. The caller should ensure close() is called
     * to release database resources.
     */
    public void open() throws SQLException {
        // Runtime errors, SQLException included, are printed and swallowed; database then keeps
        // its earlier value, and write does nothing while it is null.
        try {
            final Context context = WDTResourceUtils.appContext();

            if (context != null) {
                final File dbDir = context.getDatabasePath("lgtgCache.sql");
                // The parent directory must exist before openOrCreateDatabase can create the file.
                WDTFileUtils.createDirectory(dbDir.getParent());
                final String dbPath;
                {
                    dbPath = dbDir.getAbsolutePath();
                }

                // Delete stale database
                deleteStaleDatabase(dbPath);

                // Open or create database. Cache size is set to 1, to ensure it does not grow overly large.
                database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                {
                    Cursor c = database.rawQuery("PRAGMA journal_mode=OFF", null);
                    if(c != null) {
                        c.moveToFirst();
                        c.close();
                    }
                }
                {
                    Cursor c = database.rawQuery("PRAGMA cache_size=1", null);
                    if(c != null) {
                        c.moveToFirst();
                        c.close();
                    }
                }

                database.execSQL("CREATE TABLE IF NOT EXISTS lightning (" +
                        "lat REAL, " +
                        "lon REAL, " +
                        "timeStamp INT, " +
                        "type INT, " +
                        "id TEXT)");
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        // Setup memory cache
        if(cache == null) {
            cache = new HashMap<>();
        }
    }

    /**
     * Purge stale entries only when the vacuum interval has elapsed, and vacuum only when
     * something was purged (avoid calling vacuum on every write, because that is excessive)
     */
    private void vacuumIfStale() {

        if((WDTDateUtils.currentTimeMillis() - lastVacuumMillis) > vacuumIntervalMillis) {

            lastVacuumMillis = WDTDateUtils.currentTimeMillis();

            // The cutoff is in seconds, 8,100,000 seconds before now, so the timeStamp column is
            // compared as seconds.
            String staleTime = Long.toString((WDTDateUtils.currentTimeMillis() / WDTDateUtils.MILLIS_PER_SECOND) - 8100000L);
            String[] args = {staleTime};
            final int purgeCount = database.delete("lightning", "timeStamp < ?", args);

            // VACUUM rewrites the whole file, so it runs only when rows were actually deleted.
            if(purgeCount > 0) {
                database.execSQL("VACUUM");
            }
        }
    }

    public void onCreate(SQLiteDatabase db) {

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void deleteStaleDatabase(final String inDbPath) {
        if(WDTFileUtils.fileExistsAtPath(inDbPath) == true) {
            File dbFile = new File(inDbPath);
            final long lifetimeHours = 4;
            // Age is measured from the last modification, not from creation; files older than 4
            // hours are deleted.
            long creationTimeMillis = dbFile.lastModified();
            long elapsedMillis = System.currentTimeMillis() - creationTimeMillis;

            if(elapsedMillis > WDTDateUtils.MILLIS_PER_HOUR * lifetimeHours) {
                dbFile.delete();

                // Clear memory cache
                if(cache != null) {
                    cache.clear();
                }
            }
        }
    }

    /**
     * database is reset to null only when close succeeds.
     */
    public synchronized void close() {
        if(database != null) {
            try {
                database.close();
                database = null;
            } catch (final SQLiteException sqlEx) {
                // Do nothing, database close issues do not need to crash app
            }
        }
    }

    /**
     * Deletes the database from file system.
     *
     *
     * @param inContext Context for accessing database.
     */
    public void delete(Context inContext) {
        // Same file name that open() uses under the context's database path.
        inContext.deleteDatabase("lgtgCache.sql");
    }

    /**
     * Types other than CLOUD and GROUND are stored as 0; a null type throws.
     */
    private int strikeTypeCode(final WDTLightningStrike.EnumStrikeType inType) {
        int typeCode = 0;

        switch (inType) {

            case CLOUD:
                typeCode = 1;
                break;
            case GROUND:
                typeCode = 2;
                break;
        }

        return typeCode;
    }

    public synchronized void write(final Set<WDTLightningStrike> inStrikes) {
        if(database != null) {
            vacuumIfStale();

            for (WDTLightningStrike aStrike : inStrikes) {
                LatLng position = aStrike.getPosition();
                long dateTime = aStrike.getTimeStamp();
                int type = strikeTypeCode(aStrike.getType());
                String id = aStrike.getIdentifier();

                // Deleting by id before inserting replaces an earlier row for the same strike.
                // Each statement commits separately, and a failure skips only that strike.
                try {
                    String[] args = {id};
                    database.delete("lightning", "id=?", args);

                    final ContentValues cv = new ContentValues();
                    cv.put("lat", position.latitude);
                    cv.put("lon", position.longitude);
                    cv.put("timeStamp", dateTime);
                    cv.put("type", type);
                    cv.put("id", id);

                    database.insert("lightning", null, cv);
                } catch (SQLiteException sqlEx) {
                    // Ignore write failures
                } catch (IllegalStateException ex) {
                    // Ignore write failures
                }
            }
        }
    }

    public Set<WDTLightningStrike> read(LatLngBounds inBounds) {
        // Reading from the database is not supported; always returns null.
        return null;
    }

}
