/*
 * Keeps two tables in one app-private SQLite database: a log table of level, content and date, and
 * a pending_inout table of retry rows with pos, method, status and event time. The database file
 * and the log table are both named by the JniManager lookup for LOG_DB. Each public data method
 * first calls createDatabase, directly or through the overload it delegates to, then opens its own
 * handle and closes it in finally, so no connection is held between calls. Inserts skip exact
 * duplicates, and sendAll posts each log row through ApiManager, whose success callback deletes
 * that row by rowid. Exceptions are logged and swallowed, leaving false, an empty list or no
 * change.
 */
package com.dranotia.android.skep.worker.util.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.JniManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LogDatabase {

    private static final String TAG = "log_db";
    /**
     * Lazily created single instance; the class holds no other state, so all data lives in the
     * database file.
     */
    private static LogDatabase mInstance;

    /**
     * The retry table has a fixed name here, unlike the log table, whose name is looked up.
     */
    private static final String TABLE_PENDING_INOUT = "pending_inout";

    private LogDatabase() {

    }

    public static LogDatabase getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check under the
        // class lock stops two racing threads from each creating one.
        if (mInstance == null) {
            synchronized (LogDatabase.class) {
                if (mInstance == null) {
                    mInstance = new LogDatabase();
                }
            }
        }

        return mInstance;
    }

    /**
     * True only when the log table has at least one row; an exception also yields false, so false
     * means either empty or unreadable.
     */
    public boolean emptyCheckDatabase(Context context) {
        createDatabase(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean isData = false;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return false;
            // The table is queried under the same name the database was opened with, matching how
            // createDatabase made it.
            cursor = db.rawQuery("SELECT * FROM " + JniManager.getInstance().getData("LOG_DB") + " LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                isData = true;
            }
        } catch (Exception err) {
            Log.e(TAG, "emptyCheckDatabase error : " + err.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return isData;
    }

    /**
     * Same as emptyCheckDatabase but for the retry table; LIMIT 1 means at most one row is read
     * whatever the table size.
     */
    public boolean emptyCheckPendingInout(Context context) {
        createDatabase(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean isData = false;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return false;
            cursor = db.rawQuery("SELECT * FROM " + TABLE_PENDING_INOUT + " LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                isData = true;
            }
        } catch (Exception err) {
            Log.e(TAG, "emptyCheckPendingInout error : " + err.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return isData;
    }

    /**
     * Idempotent through IF NOT EXISTS, so it is cheap to call before every operation and makes a
     * first use on a fresh install work. There is no unique constraint, so duplicates are kept out
     * only by the insert methods' own checks.
     */
    public void createDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return;
            // The log table has no declared key; sendAll and resetLogDatabase address rows by
            // SQLite's implicit rowid.
            String sql = "CREATE TABLE IF NOT EXISTS " + JniManager.getInstance().getData("LOG_DB") + "(level INTEGER, content VARCHAR, date VARCHAR);";
            db.execSQL(sql);

            // AUTOINCREMENT keeps ids from being reused, so ordering by id follows insertion order
            // even after deletes.
            String sql2 = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDING_INOUT + "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "pos VARCHAR, " +
                    "method VARCHAR, " +
                    "status VARCHAR, " +
                    "event_time VARCHAR" +
                    ");";
            db.execSQL(sql2);
        } catch (Exception err) {
            Log.e(TAG, "createDatabase error : " + err.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Stamps the row with the current time and skips it when a row with the same level, content
     * and date already exists.
     */
    public void insertQuery(Context context, int level, String content) {
        createDatabase(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return;
            // The date is taken once, before the scan, so the comparison and the insert use the
            // same string.
            String date = getCurrentLogDate();
            // Duplicates are found by reading every row in Java rather than with a WHERE clause,
            // so the cost grows with the number of stored logs.
            cursor = db.rawQuery("SELECT level, content, date FROM " + JniManager.getInstance().getData("LOG_DB"), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int dbLevel = cursor.getInt(0);
                    String dbContent = cursor.getString(1);
                    String dbDate = cursor.getString(2);
                    // The date stops at seconds, so logging level 1 with "timeout" twice in the
                    // same second stores one row, while a repeat a second later stores a second
                    // row.
                    if (dbLevel == level && content.equals(dbContent) && date.equals(dbDate)) {
                        Log.d(TAG, "중복 로그 저장 안함 : " + content);
                        // Returning inside try still runs finally, so the cursor and database are
                        // closed on the duplicate path too.
                        return;
                    }
                } while (cursor.moveToNext());
            }

            ContentValues values = new ContentValues();
            values.put("level", level);
            values.put("content", content);
            values.put("date", date);
            long value = db.insert(JniManager.getInstance().getData("LOG_DB"), null, values);
            Log.d(TAG, "로그 저장 result : " + value + " / level : " + level + " / content : " + content + " / date : " + date);
        } catch (Exception err) {
            Log.e(TAG, "insertQuery error : " + err.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    public void insertPendingInout(Context context, String pos, String method, String status) {
        // Stamps the event with the dash-separated format, not the slash one the log table uses.
        insertPendingInout(context, pos, method, status, getCurrentInoutDate());
    }

    /**
     * A row is stored only if no row matches all four of pos, method, status and event time; a
     * caller-supplied dt lets a retried event keep its original time.
     */
    public void insertPendingInout(Context context, String pos, String method, String status, String dt) {
        createDatabase(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return;

            // Values are bound as parameters rather than concatenated, and LIMIT 1 suffices
            // because only existence matters.
            cursor = db.rawQuery(
                    "SELECT id FROM " + TABLE_PENDING_INOUT +
                            " WHERE pos=? AND method=? AND status=? AND event_time=? LIMIT 1",
                    new String[]{pos, method, status, dt}
            );

            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "중복 근태 재시도 데이터 저장 안함 : pos=" + pos + " / method=" + method + " / status=" + status + " / dt=" + dt);
                return;
            }

            ContentValues values = new ContentValues();
            values.put("pos", pos);
            values.put("method", method);
            values.put("status", status);
            values.put("event_time", dt);

            // insert returns the new id, or -1 on failure; either way the result is only logged.
            long id = db.insert(TABLE_PENDING_INOUT, null, values);
            Log.d(TAG, "================================");
            Log.d(TAG, "근태 재시도 데이터 저장");
            Log.d(TAG, "id : " + id);
            Log.d(TAG, "pos : " + pos);
            Log.d(TAG, "method : " + method);
            Log.d(TAG, "status : " + status);
            Log.d(TAG, "dt : " + dt);
            Log.d(TAG, "================================");
        } catch (Exception err) {
            Log.e(TAG, "insertPendingInout error : " + err.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    /**
     * Returns the retry rows oldest first, as detached objects; the list is empty when the table
     * is empty or a read fails.
     */
    public ArrayList<PendingInout> getPendingInoutList(Context context) {
        createDatabase(context);
        ArrayList<PendingInout> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return list;

            cursor = db.rawQuery("SELECT id, pos, method, status, event_time FROM " + TABLE_PENDING_INOUT + " ORDER BY id ASC", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PendingInout item = new PendingInout();
                    item.id = cursor.getLong(0);
                    item.pos = cursor.getString(1);
                    item.method = cursor.getString(2);
                    item.status = cursor.getString(3);
                    item.event_time = cursor.getString(4);
                    list.add(item);
                    Log.d(TAG, "pending id : " + item.id + " / pos : " + item.pos + " / method : " + item.method + " / status : " + item.status + " / dt : " + item.event_time);
                } while (cursor.moveToNext());
            }
        } catch (Exception err) {
            Log.e(TAG, "getPendingInoutList error : " + err.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return list;
    }

    /**
     * Removes one retry row by the id from getPendingInoutList; an unknown id deletes nothing and
     * the logged count is 0.
     */
    public void deletePendingInout(Context context, long id) {
        createDatabase(context);
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return;
            int value = db.delete(TABLE_PENDING_INOUT, "id=?", new String[]{String.valueOf(id)});
            Log.d(TAG, "근태 재시도 데이터 삭제 id : " + id + " / result : " + value);
        } catch (Exception err) {
            Log.e(TAG, "deletePendingInout error : " + err.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Plain holder whose fields mirror the retry table's columns; id is the key deletePendingInout
     * needs.
     */
    public static class PendingInout {
        public long id;
        public String pos;
        public String method;
        public String status;
        public String event_time;
    }

    public void sendAll(Context context, UserInfo userInfo) {
        // With no user info nothing is sent, and the tables are not even created.
        if (userInfo == null) return;
        createDatabase(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return;
            // rowid is selected explicitly because the log table has no column of its own to
            // identify a row for deletion.
            cursor = db.rawQuery("SELECT level, content, date, rowid FROM " + JniManager.getInstance().getData("LOG_DB"), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Read into a local per iteration so each callback deletes the row it was
                    // created for, not whichever row the cursor is on later.
                    long rowid = cursor.getLong(3);
                    // level is stored as INTEGER but read as text, so a stored 2 goes into the
                    // request as "2".
                    String level = cursor.getString(0);
                    String content = cursor.getString(1);
                    String date = cursor.getString(2);
                    Log.d(TAG, "level : " + level + " / content : " + content + " / date : " + date);

                    HashMap parameterMap = new HashMap<>();
                    // Every parameter key is a JniManager lookup, so the request field names are
                    // not written in this code.
                    parameterMap.put(JniManager.getInstance().getData("LOG_LEVEL"), level);
                    parameterMap.put(JniManager.getInstance().getData("OS_TYPE"), userInfo.os_type);
                    parameterMap.put(JniManager.getInstance().getData("USER_NO"), userInfo.user_no);
                    parameterMap.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
                    parameterMap.put(JniManager.getInstance().getData("CONTENT"), content);
                    parameterMap.put(JniManager.getInstance().getData("DATE"), date);

                    // Each row is sent in its own call, one after another, while the cursor stays
                    // open. A row is deleted only once the server has taken it, so a failed send
                    // and a row stored meanwhile stay for the next time.
                    String url = ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("LOGGING");
                    ApiManager.getInstance().callApiGetResult(url, "LOGGING", (type, resultCode, data) -> {
                        // Any result code other than SUCCESS leaves the row in place.
                        if (resultCode == ApiListener.SUCCESS) resetLogDatabase(context, rowid);
                    }, parameterMap);
                } while (cursor.moveToNext());
            } else {
                // Reached when the log table is empty, so no request is made.
                Log.d(TAG, "전송할 단절 로그 없음");
            }
        } catch (Exception err) {
            Log.e(TAG, "sendAll error : " + err.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    /**
     * Deletes the sent row of the log table through a second handle, and keeps the table itself.
     */
    private void resetLogDatabase(Context context, long rowid) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(JniManager.getInstance().getData("LOG_DB"), Context.MODE_PRIVATE, null);
            if (db == null) return;
            // The rowid is bound as a string; if the row is already gone, delete matches nothing
            // and no error is raised.
            db.delete(JniManager.getInstance().getData("LOG_DB"), "rowid=?", new String[]{String.valueOf(rowid)});
            Log.d(TAG, "기존 단절 로그 삭제 완료");
        } catch (Exception err) {
            Log.e(TAG, "resetLogDatabase error : " + err.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Second resolution here sets the duplicate window in insertQuery to one second.
     */
    private String getCurrentLogDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    private String getCurrentInoutDate() {
        // Dashes rather than slashes, so dates in the two tables are not in the same string
        // format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
