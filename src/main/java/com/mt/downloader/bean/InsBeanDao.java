/*
 * SQLite helper for the ins_download.db database at version 1. The framework calls onCreate to
 * build the single table the first time the database is opened. insert copies every DownloadItem
 * field into its named column and writes the new row id back into the item, so callers read the id
 * after the call.
 */
package com.mt.downloader.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.DownloadItem;

/**
 * The downloaded items' records, one row per DownloadItem.
 */
public class InsBeanDao extends SQLiteOpenHelper {

    public static final String TABLE = "ins_bean";

    /**
     * Columns match the values that insert fills. Because _id is AUTOINCREMENT, the id of a
     * deleted row is never handed out again.
     */
    private static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, platform INTEGER, url TEXT, user_id TEXT, user_name TEXT, "
            + "thumbnail TEXT, title TEXT, avatar TEXT, status INTEGER, download_urls TEXT, page_count INTEGER, "
            + "media_link TEXT, resource_url TEXT, download_state TEXT, timestamp INTEGER, item_key TEXT)";

    public InsBeanDao(Context context) {
        // Nothing is opened here; the file is created or opened on the first getWritableDatabase
        // call.
        super(context, "ins_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the item and sets its id; throws when the row cannot be written.
     */
    public void insert(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("platform", item.getPlatform());
        values.put("url", item.getUrl());
        values.put("user_id", item.getUserId());
        values.put("user_name", item.getUserName());
        values.put("thumbnail", item.getThumbnail());
        values.put("title", item.getTitle());
        values.put("avatar", item.getAvatar());
        values.put("status", item.getStatus());
        values.put("download_urls", item.getDownloadUrls());
        values.put("page_count", item.getPageCount());
        values.put("media_link", item.getMediaLink());
        values.put("resource_url", item.getResourceUrl());
        values.put("download_state", item.getDownloadState());
        values.put("timestamp", item.getTimestamp());
        values.put("item_key", item.getItemKey());
        // insertOrThrow returns the new row id, and on failure it throws SQLException instead of
        // returning -1.
        item.setId(getWritableDatabase().insertOrThrow(TABLE, null, values));
    }
}
