/*
 * Stores string values in an SQLite table where each row is keyed by a module key plus an item
 * key. getInstance hands out one shared handler built on the application context. put looks up the
 * pair through get and then inserts or updates it, while get and getModuleRecords read single
 * values or all values of one module. put, get and getModuleRecords run their database work under
 * the handler's own lock, so callers on different threads see each pair written and read as a
 * whole.
 */
package com.sap.feliz.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class StringDBHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "FELIZ_STRING_DB";
    // DATA table name
    private static final String TABLE_STRING_DATA = "DATA";
    // DATA Table Columns names    
    private static final String KEY_MODULE_KEY = "MODULE_KEY";
    private static final String KEY_ITEM_KEY = "ITEM_KEY";
    private static final String KEY_ITEM_VALUE = "ITEM_VALUE";

    /**
     * Shared handler returned by getInstance; stays null until the first call.
     */
    private static StringDBHandler instance;

    /**
     * Synchronized so that concurrent first calls still build only one handler, and the
     * application context is used so that the handler does not keep the caller's activity alive.
     */
    public static synchronized StringDBHandler getInstance(Context ctx) {
        if (instance == null) {
            instance = new StringDBHandler(ctx.getApplicationContext());
        }
        return instance;
    }

    public StringDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * The composite primary key allows at most one row per module and item pair, and because every
     * column is NOT NULL a null value cannot be stored.
     */
    String STRING_CREATE_TABLE = "CREATE TABLE " + TABLE_STRING_DATA + "("
                + KEY_MODULE_KEY + " VARCHAR NOT NULL , "
                + KEY_ITEM_KEY + " VARCHAR NOT NULL , "
                + KEY_ITEM_VALUE + " TEXT NOT NULL, PRIMARY KEY(" + KEY_MODULE_KEY + "," + KEY_ITEM_KEY + "))";

            
    
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create table
        db.execSQL(STRING_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With a null projection the columns come back in table order, so indexes 0, 1 and 2 below
        // are module key, item key and value; every row is copied into memory before the table is
        // dropped.
        Cursor cursor = db.query(TABLE_STRING_DATA, null, null, null, null, null, null);
       ArrayList<ContentValues> data = new ArrayList<ContentValues>();
       if (cursor.moveToFirst()) {
            do {
                ContentValues vals = new ContentValues();
                vals.put(KEY_MODULE_KEY, cursor.getString(0));
                vals.put(KEY_ITEM_KEY, cursor.getString(1));
                vals.put(KEY_ITEM_VALUE, cursor.getString(2));                
                data.add(vals);
            } while (cursor.moveToNext());
        }
        cursor.close();
       

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRING_DATA);
	Log.v("Wazzap",STRING_CREATE_TABLE);
        // Create tables again
        db.execSQL(STRING_CREATE_TABLE);
        // Puts each saved row back into the freshly created table, so the stored data survives the
        // version change.
        for (int i=0;i<data.size(); i++){
           db.insert(TABLE_STRING_DATA, null, data.get(i));
        }
    }
    

    /* Put a data */
    public void put(String moduleKey, String itemKey, String data) {


        ContentValues values = new ContentValues();
        values.put(KEY_MODULE_KEY, moduleKey);
        values.put(KEY_ITEM_KEY, itemKey);
        values.put(KEY_ITEM_VALUE, data);

        // get also locks on this handler; the lock is reentrant, so the nested call from the same
        // thread does not block, and no other put can slip in between the lookup and the write.
        synchronized (this) {
            // A null result means no row exists for the pair, so it is inserted; otherwise the
            // existing row is updated in place. Looked up under the same lock as the write.
            String existingDataItem = this.get(moduleKey, itemKey);
            SQLiteDatabase db = this.getWritableDatabase();
            if (existingDataItem == null) {
                db.insert(TABLE_STRING_DATA, null, values);
            } else {
                db.update(TABLE_STRING_DATA, values, KEY_MODULE_KEY + " = ? AND " + KEY_ITEM_KEY + " = ?", new String[]{moduleKey, itemKey});
            }
        }
    }

    /* Get a string from db */
    public String get(String moduleKey, String itemKey) {
        // Stays null when no row matches the pair; put relies on this to choose insert over
        // update.
        String ret = null;
        synchronized (this) {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_STRING_DATA, new String[]{KEY_ITEM_VALUE},
                    KEY_MODULE_KEY + " = ? AND " + KEY_ITEM_KEY + " = ?",
                    new String[]{moduleKey, itemKey}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
                cursor.close();
            }
            return ret;
        }
    }

    /* Get all strings of a module from db */
    public ArrayList<String> getModuleRecords(String moduleKey) {
        // Stays empty when the module has no rows; no ordering is requested, so the list order is
        // whatever the query returns.
        ArrayList<String> ret = new ArrayList<String>();
        synchronized (this) {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_STRING_DATA, new String[]{KEY_ITEM_VALUE},
                    KEY_MODULE_KEY + "= ?",
                    new String[]{moduleKey}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ret.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return ret;
        }
    }
}
