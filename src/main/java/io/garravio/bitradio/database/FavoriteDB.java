/*
 * Opens favorites.db through SQLiteOpenHelper and creates the FavoriteList table on first use.
 * Each row holds a sender's id, title, description, image and url under an autoincremented _id.
 */
package io.garravio.bitradio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of the favorite senders, one row per sender in the table FavoriteList.
 */
public class FavoriteDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favorites.db";
    /**
     * Raising this makes onUpgrade drop the table, losing every stored favorite, and then create
     * it empty.
     */
    private static final int DATABASE_VERSION = 1;

    public FavoriteDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE FavoriteList (_id INTEGER PRIMARY KEY AUTOINCREMENT, senderID INTEGER, title TEXT, description TEXT, image TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS FavoriteList");
        onCreate(db);
    }
}
