/*
 * Opens the vid_download.db file at schema version 1 and sends both first creation and upgrades
 * through updateMyDatabase.
 */
package com.pelbevan.ex.videx.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

    private static final String _DB_NAME_="vid_download.db";
    private static final int _DB_VERSION_=1;

    DownloadDatabaseHelper(Context c){
        super(c,_DB_NAME_,null,_DB_VERSION_);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        updateMyDatabase(db,0,_DB_VERSION_);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        updateMyDatabase(db,oldVersion,newVersion);
    }

    private void updateMyDatabase(SQLiteDatabase db,int oldVersion,int newVersion){
        // onCreate passes oldVersion 0, so a new file gets the download table, while an upgrade
        // from version 1 or later skips this step.
        if(oldVersion<1){
            DatabaseManager.createTable(db);
        }
    }

}
