/*
 * Stores download records for FileInfo objects in one SQLite table and reads them back. A single
 * shared instance wraps DownloadDatabaseHelper, which calls the static createTable when the
 * database file is first created. Each instance method then opens a handle, runs one statement or
 * query, and closes the handle before returning. Lookups, updates and deletes match on the text id
 * column, which holds the FileInfo vid; the autoincrement _id only sets row order. insert writes
 * the fixed details of a download, and update later rewrites its status, progress and per-size
 * text while it runs.
 */
package com.pelbevan.ex.videx.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelbevan.ex.videx.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private static final String DL_TABLE="download_table_";

    private DownloadDatabaseHelper dbHelper;

    private static DatabaseManager instance;
    /**
     * Builds the manager on the first call only; the Context passed on later calls is ignored, so
     * every caller shares one helper and one database file.
     */
    public static DatabaseManager getInstance(Context c){
        if (instance==null){
            instance=new DatabaseManager(c);
        }
        return instance;
    }

    private DatabaseManager(Context c){
        dbHelper=new DownloadDatabaseHelper(c);
    }

    protected SQLiteDatabase getWritableDatabase(){
        return dbHelper.getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase(){
        return  dbHelper.getReadableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public static void createTable(SQLiteDatabase db){
        // _id only records insertion order, which the newest-first listing uses. insert does not
        // write progress or dpersize, so those columns stay null until update sets them.
        db.execSQL("CREATE TABLE "+DL_TABLE+" (_id integer primary key autoincrement, "
                + "id text, "
                + "name text, "
                + "img text, "
                + "url_p text, "
                + "url_d text, "
                + "host integer, "
                + "status integer, "
                + "progress integer, "
                + "dpersize text, "
                + "save_n text, "
                + "format_s text)");
    }

    public static void dropTable(SQLiteDatabase db){
        db.execSQL("drop table if exists "+DL_TABLE);
    }

    public void insert(FileInfo f) {
        SQLiteDatabase db=getWritableDatabase();
        // The nine values are bound in the same order as the nine listed columns. The id column is
        // not unique, so inserting the same vid twice gives two rows.
        db.execSQL("insert into "+DL_TABLE+"(id, name, img, url_p, url_d, host, status, save_n, format_s) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{f.getVid(), f.getName(), f.getImg(),f.getPageUrl(),f.getDownloadUrl(),f.getHost(),f.getStatus(),f.getSaveTitle(),f.getResFormat()});
        db.close();
    }

    public void delete(String id){
        SQLiteDatabase db=getWritableDatabase();
        // Matches the text id column (the vid), not the _id key, so every row that shares this vid
        // is removed.
        db.execSQL("delete from "+DL_TABLE+" where id = ?",new Object[]{id});
        db.close();
    }

    public List<FileInfo> allData(){
        SQLiteDatabase db=getReadableDatabase();
        List<FileInfo> list=new ArrayList<>();
        // Descending _id puts the most recently inserted download first. An empty table gives an
        // empty list, not null.
        Cursor c=db.rawQuery("SELECT*FROM "+DL_TABLE+" ORDER BY _id DESC",null);
        while (c.moveToNext()){
            FileInfo f=new FileInfo();
            f.setVid(c.getString(c.getColumnIndex("id")));
            f.setName(c.getString(c.getColumnIndex("name")));
            f.setImg(c.getString(c.getColumnIndex("img")));
            f.setPageUrl(c.getString(c.getColumnIndex("url_p")));
            f.setDownloadUrl(c.getString(c.getColumnIndex("url_d")));
            f.setHost(c.getInt(c.getColumnIndex("host")));
            f.setStatus(c.getInt(c.getColumnIndex("status")));
            f.setProgress(c.getInt(c.getColumnIndex("progress")));
            f.setDownloadPerSize(c.getString(c.getColumnIndex("dpersize")));
            f.setSavetitle(c.getString(c.getColumnIndex("save_n")));
            f.setResFormat(c.getString(c.getColumnIndex("format_s")));
            list.add(f);
        }
        c.close();
        // The handle is closed before returning, and the next call reopens the database through
        // the helper.
        db.close();
        return list;
    }

    public List<FileInfo> onDownloadingFile(){
        SQLiteDatabase db=getReadableDatabase();
        List<FileInfo> list=new ArrayList<>();
        // Only waiting or downloading rows are returned.
        Cursor c=db.rawQuery("SELECT*FROM "+DL_TABLE+" WHERE status IN (?,?)",new String[]{String.valueOf(FileInfo.STATUS_WAITING),String.valueOf(FileInfo.STATUS_DOWNLOADING)});
        while (c.moveToNext()){
            FileInfo f=new FileInfo();
            f.setVid(c.getString(c.getColumnIndex("id")));
            f.setName(c.getString(c.getColumnIndex("name")));
            f.setImg(c.getString(c.getColumnIndex("img")));
            f.setPageUrl(c.getString(c.getColumnIndex("url_p")));
            f.setDownloadUrl(c.getString(c.getColumnIndex("url_d")));
            f.setHost(c.getInt(c.getColumnIndex("host")));
            f.setStatus(c.getInt(c.getColumnIndex("status")));
            f.setProgress(c.getInt(c.getColumnIndex("progress")));
            f.setDownloadPerSize(c.getString(c.getColumnIndex("dpersize")));
            f.setSavetitle(c.getString(c.getColumnIndex("save_n")));
            f.setResFormat(c.getString(c.getColumnIndex("format_s")));
            list.add(f);
        }
        c.close();
        db.close();
        return list;
    }

    public boolean exists(String pageUrl,String saveTitle){
        SQLiteDatabase db=getReadableDatabase();
        Cursor c=db.rawQuery("SELECT*FROM "+DL_TABLE+" WHERE url_p = ? AND save_n = ?",new String[]{pageUrl,saveTitle});
        // moveToNext is true if at least one row has both this page URL and this save title, so
        // the same page saved under another title is not a match.
        boolean exists=c.moveToNext();
        c.close();
        db.close();
        return exists;
    }

    public void deleteAllData(){
        SQLiteDatabase db=getWritableDatabase();
        db.execSQL("delete from "+DL_TABLE);
        db.close();
    }

    /**
     * Uses the same waiting or downloading filter as onDownloadingFile, so this is the size of that
     * list.
     */
    public int AllNotDownloadingFiles(){
        SQLiteDatabase db=getReadableDatabase();
        Cursor c=db.rawQuery("SELECT*FROM "+DL_TABLE+" WHERE status IN (?,?)",new String[]{String.valueOf(FileInfo.STATUS_WAITING),String.valueOf(FileInfo.STATUS_DOWNLOADING)});
        // getCount counts the matching rows without building any FileInfo objects.
        int count=c.getCount();
        c.close();
        db.close();
        return count;
    }

    public void update(FileInfo f){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues v=new ContentValues();
        v.put("status",f.getStatus());
        v.put("progress",f.getProgress());
        v.put("dpersize",f.getDownloadPerSize());
        // Only these three columns change; the name, URLs and format keep their inserted values.
        // If no row has this vid, nothing is written.
        db.update(DL_TABLE,v,"id=?",new String[]{f.getVid()});
        db.close();
    }

    public FileInfo dataFile(int id){
        SQLiteDatabase db=getReadableDatabase();
        // The int is compared as a string against the text id column, so it finds rows whose vid
        // is that number written in decimal.
        Cursor c=db.rawQuery("SELECT*FROM "+DL_TABLE+" WHERE id = ?",new String[]{String.valueOf(id)});
        FileInfo f=new FileInfo();
        // Each matching row overwrites the same object, so with duplicate rows the last one wins.
        // With no match, the caller gets a FileInfo that holds only its default field values.
        while (c.moveToNext()){
            f.setVid(c.getString(c.getColumnIndex("id")));
            f.setName(c.getString(c.getColumnIndex("name")));
            f.setImg(c.getString(c.getColumnIndex("img")));
            f.setPageUrl(c.getString(c.getColumnIndex("url_p")));
            f.setDownloadUrl(c.getString(c.getColumnIndex("url_d")));
            f.setHost(c.getInt(c.getColumnIndex("host")));
            f.setStatus(c.getInt(c.getColumnIndex("status")));
            f.setProgress(c.getInt(c.getColumnIndex("progress")));
            f.setDownloadPerSize(c.getString(c.getColumnIndex("dpersize")));
            f.setSavetitle(c.getString(c.getColumnIndex("save_n")));
            f.setResFormat(c.getString(c.getColumnIndex("format_s")));
        }
        c.close();
        db.close();
        return f;
    }

    public void updateUrl(String url,String id){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues v=new ContentValues();
        v.put("url_d",url);
        // Replaces only the download URL of rows with this vid; all other columns are left
        // unchanged.
        db.update(DL_TABLE,v,"id=?",new String[]{id});
        db.close();
    }

    public void clearComplete(){
        SQLiteDatabase db=getWritableDatabase();
        // Deletes complete, not downloaded, connect error and download error rows; other rows stay.
        db.execSQL("DELETE FROM "+DL_TABLE+" WHERE status IN (?,?,?,?)",new Object[]{FileInfo.STATUS_COMPLETE,FileInfo.STATUS_NOT_DOWNLOAD,FileInfo.STATUS_CONNECT_ERROR,FileInfo.STATUS_DOWNLOAD_ERROR});
        db.close();
    }

}
