/*
 * Counts steps in two places: a cumulative total in the default SharedPreferences, raised by
 * incrementStepCount, and a SQLite table of timestamped snapshots of that total.
 * aggregateStepCount writes a snapshot at most once per 15-minute interval, and today's count is
 * the current total minus the largest snapshot taken before local midnight. records exports
 * snapshots newer than a sync time as JSON. The handler is a process-wide instance from
 * getInstance, and PedometerRecord is one snapshot in object, JSON and ContentValues form.
 */
package com.sap.feliz.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedometerDBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "FELIZ_PEDOMETER_DB";
    private static final String DATA_TABLE_NAME = "PEDOMETER_DATA";
    private static final String COLUMN_TIME_NAME = "TIME";
    private static final String COLUMN_TIME_TYPE = "INTEGER";
    public static final String SP_STEP_COUNT_KEY = "STEP_COUNT";
    public static final String SP_STEP_LAST_AGGREGATED_TIME = "STEP_AGG_TIME";
    private static final String COLUMN_STEPS_NAME = "STEPS";
    private static final String COLUMN_STEPS_TYPE = "INTEGER";
    /**
     * Minimum gap between snapshots: 15 × 60 × 1000 = 900000 ms.
     */
    public static final long SP_AGGREGATE_INTERVAL = 15*60*1000;//15m
    /**
     * TIME, in epoch milliseconds, is the primary key, so two snapshots in the same millisecond
     * cannot both be stored.
     */
    String STRING_CREATE_TABLE = "CREATE TABLE "+DATA_TABLE_NAME+"("+
            COLUMN_TIME_NAME + " "+COLUMN_TIME_TYPE+" NOT NULL , "+
            COLUMN_STEPS_NAME+ " "+COLUMN_STEPS_TYPE+ " NOT NULL , "+
            "PRIMARY KEY("+COLUMN_TIME_NAME+"))";
    private static final int DATABASE_VERSION = 1;

    public PedometerDBHandler(Context c){
        super(c,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(STRING_CREATE_TABLE);
    }
    protected static PedometerDBHandler instance = null;
    public static synchronized PedometerDBHandler getInstance(Context context){
        if(instance == null){
            instance = new PedometerDBHandler(context.getApplicationContext());
        }
        return instance;
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Copies each row as text in column order time then steps, then drops, recreates and
        // refills the table; with DATABASE_VERSION at 1 this runs only once that number is raised.
        Cursor cursor = db.query(DATA_TABLE_NAME,null,null,null,null,null,null);
        ArrayList<ContentValues> data = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                ContentValues vals = new ContentValues();
                vals.put(COLUMN_TIME_NAME,cursor.getString(0));
                vals.put(COLUMN_STEPS_NAME,cursor.getString(1));
                data.add(vals);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.execSQL("DROP TABLE IF EXISTS "+DATA_TABLE_NAME);
        Log.v("Wazzap",STRING_CREATE_TABLE);
        db.execSQL(STRING_CREATE_TABLE);
        for(int i=0;i<data.size();i++){
            db.insert(DATA_TABLE_NAME,null,data.get(i));
        }
    }
    /**
     * Snapshots taken strictly after lastSyncTime, as {"time", "steps"} objects in table order; it
     * locks on the static instance, so getInstance must have run first.
     */
    public JSONArray records(long lastSyncTime){
        synchronized (instance) {
            JSONArray objs = new JSONArray();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query(DATA_TABLE_NAME, null, COLUMN_TIME_NAME + " > ?", new String[]{lastSyncTime + ""}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    try {
                        objs.put(new PedometerRecord(values).toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
            return objs;
        }
    }
    public int getCumulativeStepCount(Context context){
        synchronized (this){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            return prefs.getInt(SP_STEP_COUNT_KEY,0);
        }
    }
    public long getLastAggregatedTime(Context context){
        synchronized (this){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            return prefs.getLong(SP_STEP_LAST_AGGREGATED_TIME,0);
        }
    }
    /**
     * Snapshots only when more than 900000 ms have passed since the last one; the stored time
     * starts at 0, so the first call snapshots. commit() persists before returning, so an
     * immediate second call sees the new time and skips.
     */
    public void aggregateStepCount(Context context){
        synchronized (this) {
            if (Calendar.getInstance().getTimeInMillis() - getLastAggregatedTime(context) > SP_AGGREGATE_INTERVAL) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.insert(PedometerDBHandler.DATA_TABLE_NAME, null, new PedometerRecord(context).toContentValues());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                prefs.edit().putLong(SP_STEP_LAST_AGGREGATED_TIME, Calendar.getInstance().getTimeInMillis()).commit();
            }
        }
    }
    /**
     * The total as it stood before today: the largest snapshot timed before local midnight today.
     * MAX makes the query return one row even when no such snapshot exists, holding NULL in that
     * case.
     */
    public int getStepCountForYesterday(){
        synchronized (this) {
            int retval = 0;
            SQLiteDatabase db = this.getReadableDatabase();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Cursor c = db.query(DATA_TABLE_NAME, new String[]{"MAX(" + PedometerDBHandler.COLUMN_STEPS_NAME + ")"}, COLUMN_TIME_NAME + " < ?", new String[]{"" + calendar.getTimeInMillis()}, null, null, null);
            if (c.moveToFirst()) {
                retval = c.getInt(0);
            }
            c.close();
            return retval;
        }
    }
    /**
     * E.g. a total of 12500 with a largest pre-midnight snapshot of 10000 gives 2500 steps today.
     */
    public int getStepCount(Context context){
        synchronized (this) {
            int retval = getCumulativeStepCount(context);
            return retval - getStepCountForYesterday();
        }
    }
    /**
     * Read and write happen under one lock so increments through this handler do not overwrite
     * each other; e.g. 100 plus 7 stores 107.
     */
    public void incrementStepCount(Context context,int numSteps){
        synchronized (this){

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            prefs.edit().putInt(SP_STEP_COUNT_KEY,getCumulativeStepCount(context)+numSteps).commit();
        }
    }

    public static class PedometerRecord{
        public int steps;
        public long time;
        public PedometerRecord(Context context){
            this.time = Calendar.getInstance().getTimeInMillis();
            this.steps = PedometerDBHandler.getInstance(context).getCumulativeStepCount(context);
        }
        public PedometerRecord(JSONObject obj) throws JSONException{
            this.time = obj.getLong("time");
            this.steps = obj.getInt("steps");
        }
        /**
         * Reads a row copied by DatabaseUtils.cursorRowToContentValues; a missing column would
         * fail when the Long or Integer is unboxed.
         */
        public PedometerRecord(ContentValues vals) throws JSONException{
            this.time = vals.getAsLong(PedometerDBHandler.COLUMN_TIME_NAME);
            this.steps = vals.getAsInteger(PedometerDBHandler.COLUMN_STEPS_NAME);
        }
        public ContentValues toContentValues(){
            ContentValues vals = new ContentValues();
            vals.put(PedometerDBHandler.COLUMN_STEPS_NAME,this.steps);
            vals.put(PedometerDBHandler.COLUMN_TIME_NAME,this.time);
            return vals;
        }
        public JSONObject toJSON() throws JSONException{
            JSONObject obj = new JSONObject();
            obj.put("time",this.time);
            obj.put("steps",this.steps);
            return obj;
        }
    }
}
