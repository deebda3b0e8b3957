/*
 * Holds one record, an id and type pair with a group, three timestamps, a JSON payload and a JSON
 * array of user actions, and converts it to and from a JSON object and a SQLite row. The shown and
 * swiped flags are never taken from input: each constructor clears them and syncActionsAndBooleans
 * derives them from the actions. setData and addAction stamp the modified time that FelizDBHandler
 * compares with received and sync times. FelizObjectDataTable supplies the table name, column
 * names and DDL the handler uses.
 */
package com.sap.feliz.framework.db;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FelizObject {
    private String id;

    private String type;
    private String group;
    private Date createdTime;
    private Date modifiedTime;
    private Date receivedTime;
    private boolean shown;
    private boolean swiped;

    private JSONObject data;
    private JSONArray actions;

    /**
     * The primary key is the (IID, RECTYPE) pair, so one id may appear once per type; SHOWN and
     * SWIPED default to 0 and toContentValues writes them as 0 or 1.
     */
    public static class FelizObjectDataTable {
        public static final String TABLE_NAME = "FELIZ_OBJECT_DATA";
        public static final String COLUMN_CREATED_TIME_NAME = "TIME_CREATED";
        public static final String COLUMN_CREATED_TIME_TYPE = "INTEGER";
        public static final String COLUMN_MODIFIED_TIME_NAME = "TIME_MODFIED";
        public static final String COLUMN_MODIFIED_TIME_TYPE = "INTEGER";
        public static final String COLUMN_RECEIVED_TIME_TYPE = "INTEGER";
        public static final String COLUMN_RECEIVED_TIME_NAME = "TIME_RECEIVED";
        public static final String COLUMN_TYPE_NAME = "RECTYPE";
        public static final String COLUMN_TYPE_TYPE = "TEXT";
        public static final String COLUMN_ID_NAME = "IID";
        public static final String COLUMN_ID_TYPE = "TEXT";
        public static final String COLUMN_GROUP_NAME = "RECGROUP";
        public static final String COLUMN_GROUP_TYPE = "TEXT";
        public static final String COLUMN_DATA_NAME = "DATA";
        public static final String COLUMN_DATA_TYPE = "TEXT";
        public static final String COLUMN_ACTIONS_NAME = "ACTIONS";
        public static final String COLUMN_ACTIONS_TYPE = "TEXT";
        public static final String COLUMN_SHOWN_NAME = "SHOWN";
        public static final String COLUMN_SHOWN_TYPE = "INTEGER";
        public static final String COLUMN_SWIPED_NAME = "SWIPED";
        public static final String COLUMN_SWIPED_TYPE = "INTEGER";
        public static String createQuery() {
            return "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID_NAME + " " +
                    COLUMN_ID_TYPE + "," + COLUMN_TYPE_NAME + " " + COLUMN_TYPE_TYPE +
                    "," + COLUMN_GROUP_NAME +" "+ COLUMN_GROUP_TYPE+","+COLUMN_DATA_NAME + " " +COLUMN_DATA_TYPE +
                    "," + COLUMN_ACTIONS_NAME + " " + COLUMN_ACTIONS_TYPE + "," + COLUMN_CREATED_TIME_NAME + " " +
                    COLUMN_CREATED_TIME_TYPE + "," + COLUMN_MODIFIED_TIME_NAME + " " +
                    COLUMN_MODIFIED_TIME_TYPE+","+COLUMN_SHOWN_NAME+" "+COLUMN_SHOWN_TYPE+" DEFAULT 0"+
                    ","+COLUMN_SWIPED_NAME+" "+COLUMN_SWIPED_TYPE+" DEFAULT 0"+
                    ","+COLUMN_RECEIVED_TIME_NAME+" "+COLUMN_RECEIVED_TIME_TYPE + ", PRIMARY KEY("+COLUMN_ID_NAME + "," + COLUMN_TYPE_NAME +"))";
        }
        public static String dropQuery() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }
    public String getId(){
        return this.id;
    }
    public String getType(){
        return this.type;
    }
    public Date getCreatedTime(){
        return this.createdTime;
    }
    public Date getModifiedTime() {
        return this.modifiedTime;
    }
    public Date getReceivedTime(){
        return this.receivedTime;
    }
    public JSONObject getData(){
        return this.data;
    }
    public String getGroup(){return this.group;}
    public boolean isSwiped(){return this.swiped;}
    public boolean isShown(){return this.shown;}
    public JSONArray getActions(){
        return this.actions;
    }
    /**
     * Replacing the payload counts as a modification, making the row newer than its received time
     * and than an earlier sync time.
     */
    public void setData(JSONObject data){
        this.modifiedTime = Calendar.getInstance().getTime();
        this.data = data;
    }
    /**
     * Appends {"action", "time"} using the timestamp just set as modifiedTime, then recomputes the
     * flags. E.g. addAction("SWIPED") sets both swiped and shown; strings other than SHOWN or
     * SWIPED only record an entry.
     */
    public void addAction(String action) throws JSONException {
        this.modifiedTime = Calendar.getInstance().getTime();
        JSONObject obj = new JSONObject();
        obj.put("action",action);
        obj.put("time",this.modifiedTime.getTime());
        this.actions.put(obj);
        syncActionsAndBooleans();
    }
    /**
     * Created, modified and received times start at the same instant, so getNumObjectsShown skips
     * the new object until setData or addAction moves its modified time later. actions must not be
     * null, since the flags are derived from it.
     */
    public FelizObject(String id,String type,String group,JSONObject data,JSONArray actions) throws JSONException {
        this.id = id;
        this.type = type;
        Date currentTime = Calendar.getInstance().getTime();
        createdTime = new Date(currentTime.getTime());
        modifiedTime = new Date(currentTime.getTime());
        receivedTime = new Date(currentTime.getTime());
        this.data = data;
        this.group = group;
        this.actions = actions;
        this.shown = false;
        this.swiped = false;
        syncActionsAndBooleans();
    }
    /**
     * Parses the form toJSON writes; id, type, the three times and data are required and a missing
     * one throws JSONException, while group defaults to "" and actions to an empty array.
     */
    public FelizObject(JSONObject data) throws JSONException{
        this.id = data.getString("id");
        this.type = data.getString("type");
        this.group = data.has("group")?data.getString("group"):"";
        this.createdTime = new Date(data.getLong("createdTime"));
        this.modifiedTime = new Date(data.getLong("modifiedTime"));
        this.receivedTime = new Date(data.getLong("receivedTime"));
        this.data = data.getJSONObject("data");
        this.actions = data.has("actions")?data.getJSONArray("actions"):new JSONArray("[]");
        this.shown = false;
        this.swiped = false;
        syncActionsAndBooleans();
    }
    /**
     * SHOWN sets shown and SWIPED sets both flags; flags are only ever set to true, which is why
     * each constructor clears them first. Entries that are not JSON objects are skipped, and an
     * object without an "action" key makes getString throw JSONException.
     */
    private void syncActionsAndBooleans() throws JSONException {
        for(int i=0;i<this.actions.length();i++){
            if(this.actions.get(i) instanceof JSONObject){
                JSONObject obj = (JSONObject)this.actions.get(i);
                if(obj.getString("action").equals("SHOWN")){
                    this.shown = true;
                }
                if(obj.getString("action").equals("SWIPED")){
                    this.swiped = true;
                    this.shown = true;
                }
            }
        }
    }
    /**
     * The SHOWN and SWIPED columns are not read because the flags are recomputed from ACTIONS. The
     * three time columns must be non-null, since each getAsLong result is unboxed into a Date.
     */
    public FelizObject(ContentValues values) throws JSONException{
        this.id = values.getAsString(FelizObjectDataTable.COLUMN_ID_NAME);
        this.type = values.getAsString(FelizObjectDataTable.COLUMN_TYPE_NAME);
        this.createdTime = new Date(values.getAsLong(FelizObjectDataTable.COLUMN_CREATED_TIME_NAME));
        this.modifiedTime = new Date(values.getAsLong(FelizObjectDataTable.COLUMN_MODIFIED_TIME_NAME));
        this.receivedTime = new Date(values.getAsLong(FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME));
        this.group = values.getAsString(FelizObjectDataTable.COLUMN_GROUP_NAME);
        this.data = new JSONObject(values.getAsString(FelizObjectDataTable.COLUMN_DATA_NAME));
        this.actions = new JSONArray(values.getAsString(FelizObjectDataTable.COLUMN_ACTIONS_NAME));
        this.shown = false;
        this.swiped = false;
        syncActionsAndBooleans();
    }
    /**
     * The flags are omitted because the JSON constructor derives them again from actions; a null
     * group makes org.json's put drop the key, which that constructor then reads back as "".
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id",this.id);
        json.put("type",this.type);
        json.put("createdTime",this.createdTime.getTime());
        json.put("modifiedTime",this.modifiedTime.getTime());
        json.put("receivedTime",this.receivedTime.getTime());
        json.put("group",this.group);
        json.put("data",this.data);
        json.put("actions",this.actions);
        return json;
    }
    /**
     * Resyncs first so the SHOWN and SWIPED columns match the actions array as it stands at this
     * call.
     */
    public ContentValues toContentValues() throws JSONException {
        syncActionsAndBooleans();
        ContentValues values = new ContentValues();
        values.put(FelizObjectDataTable.COLUMN_ID_NAME, this.id);
        values.put(FelizObjectDataTable.COLUMN_TYPE_NAME, this.type);
        values.put(FelizObjectDataTable.COLUMN_CREATED_TIME_NAME, this.createdTime.getTime());
        values.put(FelizObjectDataTable.COLUMN_MODIFIED_TIME_NAME, this.modifiedTime.getTime());
        values.put(FelizObjectDataTable.COLUMN_RECEIVED_TIME_NAME, this.receivedTime.getTime());
        values.put(FelizObjectDataTable.COLUMN_GROUP_NAME, this.group);
        values.put(FelizObjectDataTable.COLUMN_DATA_NAME, this.data.toString());
        values.put(FelizObjectDataTable.COLUMN_ACTIONS_NAME, this.actions.toString());
        values.put(FelizObjectDataTable.COLUMN_SHOWN_NAME, this.shown);
        values.put(FelizObjectDataTable.COLUMN_SWIPED_NAME, this.swiped);
        return values;
    }
    /**
     * Returns null when toJSON fails, after printing the stack trace.
     */
    @Override
    public String toString() {
        String str = null;
        try {
            str = this.toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }
}
