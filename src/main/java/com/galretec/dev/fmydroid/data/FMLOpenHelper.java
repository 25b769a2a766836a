/*
 * Creates and upgrades the app's SQLite schema. onCreate builds the drafts, cache_items,
 * service_requests and badges tables, each statement coming from FMLContract. onUpgrade runs the
 * same table creation first. Then, only for an upgrade from version 1, it hands off to
 * FMLDataController to start the old login's sign-in and drop the version 1 tables.
 */
package com.galretec.dev.fmydroid.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galretec.dev.fmydroid.utils.FMLLog;

public class FMLOpenHelper extends SQLiteOpenHelper {

    /**
     * Kept so that onUpgrade can get the application context for FMLDataController.
     */
    private Context mContext;

    public FMLOpenHelper(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FMLLog.d(getClass(), "onCreate");

        createTables(db);
    }

    /**
     * Executes the four create statements in a fixed order and logs each one; both onCreate and
     * onUpgrade rely on it.
     */
    private void createTables(SQLiteDatabase db) {
        String command;

        command = FMLContract.Drafts.createTable();
        FMLLog.d(getClass(), "create the drafts table: " + command);
        db.execSQL(command);

        command = FMLContract.CacheItems.createTable();
        FMLLog.d(getClass(), "create the cache_items table: " + command);
        db.execSQL(command);

        command = FMLContract.ServiceRequests.createTable();
        FMLLog.d(getClass(), "create the service_requests table: " + command);
        db.execSQL(command);

        command = FMLContract.Badges.createTable();
        FMLLog.d(getClass(), "create the badges table: " + command);
        db.execSQL(command);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FMLLog.d(getClass(), "onUpgrade from version " +
                oldVersion + " to version " + newVersion);

        // Runs the create statements on every upgrade, before any version 1 migration, so the new
        // tables exist whatever the old version was.
        createTables(db);

        // Migration applies only when moving from exactly version 1 to version 2 or later.
        // Transfer runs before the drop, and the drop uses the db being upgraded.
        if(newVersion >= 2) {
            if(oldVersion == 1) {
                // fmd_users, fmd_stories
                FMLDataController dataController = FMLDataController.getInstance(mContext.getApplicationContext());
                dataController.transferDataFromV1Tables();
                // delete fmd_users, fmd_stories
                dataController.deleteV1Tables(db);
            }
        }
    }
}
