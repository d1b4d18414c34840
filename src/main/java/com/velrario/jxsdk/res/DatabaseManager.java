/*
 * Stores the local resource version and the per-file versions in SQLite, opening the database
 * lazily on the first call from any method. saveResVersion keeps a single version row,
 * updateOrInsert upserts file rows keyed by filepath, and initCurResMap merges the stored file
 * versions into a map the caller supplies.
 */
package com.velrario.jxsdk.res;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrario.jxsdk.VelrarioSDK;

import java.util.Map;

/**
 * 本地资源版本数据库(VersionInfo, FileInfos). 首次使用时才打开, 此时Application context已设置
 */
public class DatabaseManager {
    private static final String DB_NAME = "velrario_res.db";

    private MySqliteHelper helper = null;

    /**
     * synchronized so that two threads making the first call at the same time create only one
     * helper.
     */
    private synchronized SQLiteDatabase getDb() {
        if (helper == null) {
            helper = new MySqliteHelper(VelrarioSDK.ins().base.context, DB_NAME);
        }
        return helper.getWritableDatabase();
    }

    /**
     * VersionInfo只保存一行(_id = 1)
     */
    public void saveResVersion(int resVersion) {
        ContentValues cv = new ContentValues();
        cv.put("_id", 1);
        cv.put("curversion", resVersion);
        // CONFLICT_REPLACE on the fixed _id overwrites the earlier row, so repeated saves never
        // add rows.
        getDb().insertWithOnConflict("VersionInfo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 有filepath对应的行就更新, 否则插入values
     */
    public void updateOrInsert(String table, String filepath, ContentValues values) {
        SQLiteDatabase db = getDb();
        // update returns the number of rows changed, and 0 means no row matched filepath, so the
        // values are inserted instead.
        if (db.update(table, values, "filepath=?", new String[]{filepath}) == 0) {
            db.insert(table, null, values);
        }
    }

    /**
     * FileInfos中记录的本地版本写入map(不存在的新建, cdn版本为0)
     */
    public void initCurResMap(Map<String, MyResourceHelper.ResStruct> map) {
        Cursor c = getDb().query("FileInfos", new String[]{"filepath", "curversion"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String filepath = c.getString(0);
                int version = c.getInt(1);
                MyResourceHelper.ResStruct s = map.get(filepath);
                if (s == null) {
                    map.put(filepath, new MyResourceHelper.ResStruct(filepath, version, 0, ""));
                } else {
                    s.localVersion = version;
                }
            }
        } finally {
            c.close();
        }
    }
}
