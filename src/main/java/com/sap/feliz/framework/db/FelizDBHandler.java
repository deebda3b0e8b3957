/*
 * Stores FelizObject records in one SQLite table keyed by id and type, and answers the framework's
 * queries about them: single lookups, per-type lists, the next unswiped fact or products to
 * display, counts, and rows changed since a sync time. One process-wide handler comes from
 * getInstance, and every public query and write synchronizes on that static instance, so
 * getInstance must have run before any of them is called. putObject is an upsert built from
 * getObject followed by update or insert. On a version change, onUpgrade copies every row out,
 * rebuilds the table from FelizObject's schema and reinserts the copies.
 */
package com.sap.feliz.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FelizDBHandler extends SQLiteOpenHelper {
    public FelizDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }
    public FelizDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,DatabaseErrorHandler databaseErrorHandler){
        super(context, name, factory, version,databaseErrorHandler);
    }

    /**
     * Lazily creates the shared handler from the application context rather than the caller's;
     * being a synchronized static method, two first callers cannot each build a handler.
     */
    public static synchronized FelizDBHandler getInstance(Context context) {
        if (instance == null){
            instance = new FelizDBHandler(context.getApplicationContext());
        }
        return instance;
    }

    private static final String DATABASE_NAME = "FELIZ_OBJECT_DB";
    private static FelizDBHandler instance = null;
    private static final int DATABASE_VERSION = 3;
    /**
     * Raising DATABASE_VERSION is what makes SQLiteOpenHelper call onUpgrade on the next open of
     * this file.
     */
    public FelizDBHandler(Context c){
        super(c,DATABASE_NAME,null, DATABASE_VERSION);
    }
    /**
     * Copies every row into in-memory ContentValues keyed by column name, so the data outlives the
     * DROP that onUpgrade runs next.
     */
    private ArrayList<ContentValues> getAllObjects(SQLiteDatabase db){
        ArrayList<ContentValues> valueList = new ArrayList<>();
        synchronized (instance) {
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    valueList.add(values);
                } while (c.moveToNext());
            }
            c.close();
        }
        return valueList;
    }
    /**
     * Reinserts each copied row; insert signals failure by returning -1, not by throwing, so a row
     * the rebuilt table rejects is not restored and no error reaches onUpgrade.
     */
    private void insertObjects(SQLiteDatabase db,ArrayList<ContentValues> valueList){
        synchronized (instance){
            for(int i=0;i<valueList.size();i++){
                db.insert(FelizObject.FelizObjectDataTable.TABLE_NAME,null,valueList.get(i));
            }
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(FelizObject.FelizObjectDataTable.createQuery());
    }

    /**
     * Runs inside SQLiteOpenHelper's upgrade transaction, and the order read, drop, create,
     * reinsert matters because reading after the drop would find no table. E.g. going from version
     * 2 to 3 keeps every row while the table takes its current CREATE form.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<ContentValues> valueList = getAllObjects(db);
        db.execSQL(FelizObject.FelizObjectDataTable.dropQuery());
        db.execSQL(FelizObject.FelizObjectDataTable.createQuery());
        insertObjects(db,valueList);
    }
    /**
     * Upsert on the (id, type) primary key: when getObject finds a row, all its columns are
     * overwritten with fo's current values, otherwise a new row is inserted. getObject takes the
     * same monitor again, which Java permits because monitors are reentrant.
     */
    public void putObject(FelizObject fo) throws JSONException {
        // One lock over the lookup and the write, so two writers of a new row can't both insert.
        synchronized (instance) {
            FelizObject obtainedObject = getObject(fo.getId(), fo.getType());
            if(obtainedObject!=null){
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = fo.toContentValues();
                db.update(FelizObject.FelizObjectDataTable.TABLE_NAME, values, FelizObject.FelizObjectDataTable.COLUMN_ID_NAME + " =  ? AND " + FelizObject.FelizObjectDataTable.COLUMN_TYPE_NAME + " = ?",
                        new String[]{fo.getId(), fo.getType()});
            }else{
                SQLiteDatabase db = this.getWritableDatabase();
                db.insert(FelizObject.FelizObjectDataTable.TABLE_NAME, null, fo.toContentValues());
            }
        }
    }
    /**
     * Returns the one row matching both id and type, or null; the primary key allows at most one
     * match. The finally block closes the cursor even when parsing DATA or ACTIONS throws
     * JSONException.
     */
    public FelizObject getObject(String id, String type) throws JSONException {
        synchronized (instance) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, null, FelizObject.FelizObjectDataTable.COLUMN_ID_NAME + " =  ? AND " + FelizObject.FelizObjectDataTable.COLUMN_TYPE_NAME + " = ?", new String[]{id, type}, null, null, null);
            FelizObject fo = null;
            try {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    fo = new FelizObject(values);
                }
            } finally {
                c.close();
            }
            return fo;
        }
    }
    /**
     * Counts rows whose modified time is later than their received time, comparing the two columns
     * in SQL. E.g. a row received at 1000 and modified at 1500 counts; a row whose two times are
     * equal does not.
     */
    public long getNumObjectsShown() throws JSONException {
        synchronized (instance) {
            SQLiteDatabase db = this.getReadableDatabase();
            return DatabaseUtils.queryNumEntries(db, FelizObject.FelizObjectDataTable.TABLE_NAME, FelizObject.FelizObjectDataTable.COLUMN_MODIFIED_TIME_NAME + ">" + FelizObject.FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME, null);
        }
    }
    /**
     * Gets all feliz objects with the specified type
     * @return a list of the feliz objects
     */
    public ArrayList<FelizObject> getAllObjectsByType(String type) throws JSONException {
        ArrayList<FelizObject> foList = new ArrayList<FelizObject>();
        synchronized (instance) {
            SQLiteDatabase db = this.getReadableDatabase();
            // No ORDER BY, so rows come in SQLite's order; an unknown type yields an empty list,
            // not null.
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, null, FelizObject.FelizObjectDataTable.COLUMN_TYPE_NAME + " = ?", new String[]{type}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    do{
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, values);
                        foList.add(new FelizObject(values));
                    }while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            return foList;
        }
    }
    /**
     *
     * @return Gets the next fact to display
     */
    public FelizObject getNextFactToShow() throws JSONException {
        synchronized (instance) {
            SQLiteDatabase db = this.getReadableDatabase();
            // Newest-received FACT row not yet swiped; SWIPED holds 0 or 1, so "< 1" means
            // unswiped, and the result is null once every fact has been swiped.
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, null, FelizObject.FelizObjectDataTable.COLUMN_TYPE_NAME + " = ? AND "+FelizObject.FelizObjectDataTable.COLUMN_SWIPED_NAME+"< 1", new String[]{"FACT"}, null, null, FelizObject.FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME + " DESC", "1");
            FelizObject fo = null;
            try {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    fo = new FelizObject(values);
                }
            } finally {
                c.close();
            }
            return fo;
        }
    }
    /**
     * Largest received time in epoch milliseconds, found by sorting descending and taking one row;
     * an empty table gives 0.
     */
    public long getLastReceivedTime(){
        synchronized (instance) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, new String[]{FelizObject.FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME}, null, null, null, null, FelizObject.FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME + " DESC", "1");
            long lst = 0;
            if (c.moveToFirst()) {
                lst = c.getLong(0);
            }
            c.close();
            return lst;
        }
    }
    /**
     * One {"id", "actions"} object per row modified strictly after lastSyncTime; e.g. with
     * lastSyncTime 5000 a row modified at 5000 is left out and one at 5001 is sent. A row whose
     * ACTIONS text is not a JSON array is logged and omitted while the others are still returned.
     */
    public JSONArray getCardActionsToSync(long lastSyncTime){
        synchronized (instance) {
            JSONArray objs = new JSONArray();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, new String[]{FelizObject.FelizObjectDataTable.COLUMN_ID_NAME, FelizObject.FelizObjectDataTable.COLUMN_ACTIONS_NAME}, FelizObject.FelizObjectDataTable.COLUMN_MODIFIED_TIME_NAME + " > ?", new String[]{lastSyncTime + ""}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", c.getString(0));
                        obj.put("actions", new JSONArray(c.getString(1)));
                        objs.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
            return objs;
        }
    }
    /**
     *
     * @return Gets the next three products to display
     */
    public ArrayList<FelizObject> getNextProductsToShow() throws JSONException {
        synchronized (instance) {
            ArrayList<FelizObject> foList = new ArrayList<FelizObject>();
            SQLiteDatabase db = this.getReadableDatabase();
            // Up to three unswiped PRODUCT rows, newest received first, with rows of equal
            // received time ordered by group.
            Cursor c = db.query(FelizObject.FelizObjectDataTable.TABLE_NAME, null, FelizObject.FelizObjectDataTable.COLUMN_TYPE_NAME + " = ? AND "+FelizObject.FelizObjectDataTable.COLUMN_SWIPED_NAME+"< 1", new String[]{"PRODUCT"}, null, null, FelizObject.FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME + " DESC,"+FelizObject.FelizObjectDataTable.COLUMN_GROUP_NAME, "3");
            try {
                if (c.moveToFirst()) {
                    do{
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, values);
                        foList.add(new FelizObject(values));
                    }while(c.moveToNext());
                }
            } finally {
                c.close();
            }
            return foList;
        }
    }
}
