/*
 * Stores account and password pairs in DbHelper's user table and reads back the most recently
 * saved one; each method opens the database and closes the helper before returning.
 */
package com.oblalio.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblalio.core.utils.TimeUtil;

/**
 * The accounts that logged in on this device, in DbHelper's user table; one row an account.
 */
public class UserDao {
    private final DbHelper dbHelper;

    public UserDao(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void save(String account, String password) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removing the account's old row first keeps one row per account, and the new row becomes
        // the one getLastUser finds first when ids grow with each insert.
        db.delete(DbHelper.TABLE_NAME_USER, "user_account = ?", new String[]{account});
        ContentValues values = new ContentValues();
        values.put("user_account", account);
        values.put("password", password);
        // Seconds since the epoch, parsed back to a long for the column.
        values.put("time", Long.parseLong(TimeUtil.unixTimeString()));
        db.insert(DbHelper.TABLE_NAME_USER, null, values);
        dbHelper.close();
    }

    /**
     * The last account saved, as {account, password}, or null.
     */
    public String[] getLastUser() {
        Cursor cursor = dbHelper.getReadableDatabase().query(DbHelper.TABLE_NAME_USER,
                new String[]{"user_account", "password"}, null, null, null, null, "id desc", "1");
        // Null when the table is empty; the finally block closes the cursor and helper even if
        // reading a column throws.
        try {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            cursor.close();
            dbHelper.close();
        }
    }
}
