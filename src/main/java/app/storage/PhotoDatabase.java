/*
 * Stores photo records in one SQLite table of five text columns and reads them back. open() builds
 * the helper, gets a writable database and begins a transaction; insertRecord then works inside
 * that transaction, and commitTransaction marks it successful, ends it and closes the helper.
 * loadAll does its own open and commit, so callers use it without calling open() first. Failures
 * in open, insert and query are logged, not thrown.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PhotoDatabase {
    /**
     * Both are set by open() and are null until then, so insertRecord and commitTransaction need
     * open() first.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase db;
    private String databaseName = "PhotoCollageArts";
    private Context context;

    public PhotoDatabase(Context c)
    {
        context = c;
    }

    /**
     * Ends the transaction begun in open() and closes the database. Call it exactly once after
     * each open() on this instance.
     */
    public void commitTransaction () {
        // Marking success before ending keeps the inserts made since open(); ending without it
        // would roll them back.
        db.setTransactionSuccessful();
        db.endTransaction();
        helper.close();
    }


    public long insertRecord(PhotoRecord record)
    {
        ContentValues insertValues = new ContentValues();

        insertValues.put("id",record.id);
        insertValues.put("server",record.server);
        insertValues.put("bucket",record.bucket);
        insertValues.put("filename",record.filename);
        insertValues.put("name",record.name);

        // Stays 0 if insert throws; SQLiteDatabase.insert itself returns -1 on a failed insert,
        // else the new row id.
        long result=0;
        try{
            result = db.insert("GhepAnhNgheThuat",
                    null, insertValues);
        }
        catch (Exception e)
        {
            Log.e(e.getMessage(), databaseName);
        }
        return result;
    }

    // Opens the database and begins a transaction
    public PhotoDatabase open() {
        try {
            // The table inside is always GhepAnhNgheThuat.
            this.helper = new DatabaseHelper(context, databaseName, null, 1);
            // The first call on a new database file runs onCreate, and a version higher than the
            // stored one runs onUpgrade.
            this.db = helper.getWritableDatabase();
            db.beginTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("Error Open CSDL: ", "Here: " + ex.getMessage());
        }
        return this;
    }

    public List loadAll()
    {
        List listReturn = new ArrayList();
        Cursor cursor;
        // This starts a transaction that the commit below ends, even when the query throws.
        this.open();
        try {
            cursor = db.query("GhepAnhNgheThuat",
                    new String[]{"id", "server", "bucket","filename", "name"},
                    null,
                    null,
                    null,
                    null,
                    null);
            // An empty cursor has no first row, so rows are read only when there is at least one.
            if (cursor.getCount()>0)
            {
                cursor.moveToFirst();
                do {
                    // Every column is read as a string and passed in table column order: id,
                    // server, bucket, filename, name.
                    PhotoRecord photoRecord = new PhotoRecord(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("server")),
                        cursor.getString(cursor.getColumnIndex("bucket")),
                        cursor.getString(cursor.getColumnIndex("filename")),
                        cursor.getString(cursor.getColumnIndex("name"))
                        );
                    listReturn.add(photoRecord);
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.e(e.getMessage(), databaseName);
        }

        this.commitTransaction();

        return listReturn;
    }

    /**
     * Creates the table on first open and recreates it when the version passed to the constructor
     * rises.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context,name,factory,version);

            // A failure here is only logged, so construction still completes.
            try {
                SQLiteDatabase.openOrCreateDatabase("/sdcard/GhepAnhNgheThuat", null).close();
            }catch(Exception exc) {
                Log.i("Error Create CSDL: ", "Here: "+exc.getMessage());
            }
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // The columns carry no key or constraint, so the same record inserted twice is stored
            // twice.
            String query = "CREATE TABLE GhepAnhNgheThuat(id TEXT, server TEXT, bucket TEXT, filename TEXT, name TEXT );";
            Log.i(query,query);
            try {
                db.execSQL(query);
            }
            catch (Exception e)
            {
                Log.e(e.getMessage(), query);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping first discards every stored row before onCreate builds the empty table
            // again.
            db.execSQL("DROP TABLE IF EXISTS " + "GhepAnhNgheThuat");
            onCreate(db);
        }
    }
}
