/*
 * Keeps a small SQLite table of remembered BLE devices, one row per MAC with its name and the time
 * it was last saved, in milliseconds, as text. getInstance builds one shared helper and runs a
 * query at once so the database file and table exist before first use. saveDevice refreshes the
 * name and time of a known MAC, or for a new MAC first evicts the row with the oldest time when
 * four or more are stored and then inserts, so once four devices are kept a new one replaces the
 * oldest. Every read and write opens the writable database through the helper.
 */
package com.calvibex.audio.system.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvibex.audio.system.utils.BleData;
import com.calvibex.blelibrary.BtLog;

import java.util.ArrayList;
import java.util.List;

public class DataBase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;// 数据版本
    private static final String DATABASE_NAME = "user.db";// 数据库名称

    private static final String TABLE_NAME = "deviceList";

    private static final String NAME = "name";

    private static final String MAC = "mac";

    private static final String TIME = "time";

    private Context m_context = null;

    /**
     * Shared instance; volatile so the value set inside the lock is seen by the unlocked read at
     * the return.
     */
    private volatile static DataBase dbManager;

    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        m_context = context;
    }


    /**
     * The lock covers the null check so concurrent first calls build only one helper; the context
     * of the first call is the one kept for the instance's life.
     */
    public static DataBase getInstance(Context context) {
        synchronized (DataBase.class) {
            if (dbManager == null) {
                dbManager = new DataBase(context);
                dbManager.selectData();
            }
        }
        return dbManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The time column is TEXT holding currentTimeMillis, which is why removeLastDevice parses
        // it back to a long before comparing.
        String CREAT_TABLE_CMD = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MAC + " TEXT, "
                + NAME + " TEXT,"
                + TIME + " TEXT" + ");";

        db.execSQL(CREAT_TABLE_CMD);

    }

    public void selectData(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Opening the writable database makes the helper create the file and call onCreate if
        // needed; the query's rows are not used and the cursor is closed at once.
        db.rawQuery("SELECT * FROM " + TABLE_NAME + ";", null).close();
    }


    public void saveDevice(BleData bleData){
        // Null or empty MACs are ignored because the MAC is the key used to find an existing row.
        if(bleData.getMac() == null){
            return;
        }
        if(bleData.getMac().length() <= 0){
            return;
        }
        String mac = bleData.getMac();
        if(!isDataExist(mac)){
            // Eviction runs before the insert so it counts only the rows already stored: with four
            // stored, the oldest goes and the new one makes four again.
            removeLastDevice();
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put(NAME, bleData.getName());
            contentValues.put(MAC, bleData.getMac());
            contentValues.put(TIME, "" + System.currentTimeMillis());
            db.insert(TABLE_NAME, null, contentValues);
            db.setTransactionSuccessful();
            db.endTransaction();
        }else{
            updateData(bleData);
        }
    }

    private void updateData(BleData data) {
        SQLiteDatabase db = this.getWritableDatabase();
        String time = ""+System.currentTimeMillis();
        String cmd = "UPDATE " + TABLE_NAME + " SET "
                + TIME + "=?,"
                + NAME + "=? WHERE "
                + MAC + "=?;";
        BtLog.LogOut(cmd);
        // Values are bound as arguments, not joined into the SQL text; String.valueOf turns a null
        // name into the text null rather than SQL NULL.
        db.execSQL(cmd, new Object[]{time, String.valueOf(data.getName()), String.valueOf(data.getMac())});
    }

    public List<BleData> getBleData(){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + ";", null);
        List<BleData> list = new ArrayList<>();
        // Columns are looked up by name, so column order does not matter; with no ORDER BY, rows
        // come back in whatever order SQLite returns.
        if(cursor.getCount() != 0){
            while (cursor.moveToNext()) {
                String mac = cursor.getString(cursor.getColumnIndex(MAC));
                String name = cursor.getString(cursor.getColumnIndex(NAME));
                String time = cursor.getString(cursor.getColumnIndex(TIME));
                BleData data = new BleData();
                data.setMac(mac);
                data.setName(name);
                data.setTime(time);
                list.add(data);
            }
        }
        cursor.close();
        return list;
    }

    public void removeLastDevice(){
        List<BleData> list = getBleData();
        if(list.size() < 4){
            return;
        }
        // Finds the smallest stored time regardless of list order: for times 500, 200, 900, 300
        // the scan ends with 200. A non-numeric time text makes parseLong throw
        // NumberFormatException.
        long time = Long.parseLong(list.get(0).getTime());
        for(int i = 1;i < list.size();i++){
            BleData bleData = list.get(i);
            String saveTime = bleData.getTime();
            long saveTimeLong = Long.parseLong(saveTime);
            if(time > saveTimeLong){
                time = saveTimeLong;
            }
        }
        // Deletes by exact time text, so every row sharing that oldest time is removed.
        if(time > 0){
            removeLastDevice(""+time);
        }
    }

    public void removeDeviceWithMac(String mac) {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append(" delete from ");
        sqlBuffer.append(TABLE_NAME);
        sqlBuffer.append(" WHERE ");
        sqlBuffer.append(MAC);
        sqlBuffer.append("=");
        sqlBuffer.append("?");
        sqlBuffer.append(" ;");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sqlBuffer.toString(), new Object[]{String.valueOf(mac)});
    }

    public void removeLastDevice(String time){
        if(time == null || time.length() <= 0){
            return;
        }
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append(" delete from ");
        sqlBuffer.append(TABLE_NAME);
        sqlBuffer.append(" WHERE ");
        sqlBuffer.append(TIME);
        sqlBuffer.append("=");
        sqlBuffer.append("?");
        sqlBuffer.append(" ;");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sqlBuffer.toString(), new Object[]{time});

    }

    private void updateSchoolData(String x, String y, String id) {


    }

    public boolean isDataExist(String mac){
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf makes a null MAC match the text null; the cursor is closed on both return
        // paths.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + MAC + "=?;", new String[]{String.valueOf(mac)});
        if(cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public void clearSchoolData() {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
