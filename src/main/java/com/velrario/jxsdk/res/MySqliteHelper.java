/*
 * Opens the local SQLite database that stores each resource's installed version, keyed by its path
 * in FileInfos.
 */
package com.velrario.jxsdk.res;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrario.jxsdk.utils.MyLogger;

public class MySqliteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number triggers onUpgrade, which drops both tables and recreates them empty, so
     * every stored version is lost.
     */
    private static final int DATABASE_VERSION = 12;

    public static final String CREATE_VERSIONINFO = "CREATE TABLE IF NOT EXISTS VersionInfo (_id INTEGER PRIMARY KEY, "
            + "curversion int DEFAULT '0')";

    /**
     * filepath is unique, so each resource path has at most one row.
     */
    public static final String CREATE_FILEINFO = "CREATE TABLE IF NOT EXISTS FileInfos (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " filepath VARCHAR(1024) UNIQUE, "
            + "curversion int DEFAULT '0')";

    private static MySqliteHelper s_instance = null;

    public MySqliteHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        // The most recently constructed helper becomes the shared instance.
        s_instance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_VERSIONINFO);
        db.execSQL(CREATE_FILEINFO);
        MyLogger.i("Create database successed" + db.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS VersionInfo");
        db.execSQL("DROP TABLE IF EXISTS FileInfos");
        onCreate(db);
    }
}
