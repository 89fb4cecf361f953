/*
 * Opens the SDK's user and analytics SQLite database, choosing its location once and storing that
 * choice in preferences so later opens reuse the same file. The path is either the bare name or a
 * file under a hidden folder in the app's files directory, and the static path fields it builds
 * are shared by every instance in the process.
 */
package com.oblalio.core.db;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;

import com.oblalio.core.common.bean.SdkInfo;
import com.oblalio.core.utils.LogUtil;
import com.oblalio.core.utils.PreferenceUtil;

import java.io.File;

class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "zw_user.db";
    public static String DB_SDCARD_PATH = null;
    private static final int DB_VERSION = 2;
    public static String JUNHAI_PATH = null;
    public static final String TABLE_NAME_ANALYSIS_EVENT = "AnalysisEvent";
    public static final String TABLE_NAME_USER = "user";

    DbHelper(Context context) {
        // The name is resolved before the superclass stores it, so the helper may open either a
        // bare name or an absolute path.
        super(context, getMyDatabaseName(context), null, DB_VERSION);
    }

    // Reuses the stored database path if valid; otherwise picks the default name or the path under files dir depending on the storage permission.
    private static String getMyDatabaseName(Context context) {
        // Both static paths are filled only on first call and kept for the process, so a later
        // package name is not picked up.
        if (JUNHAI_PATH == null) {
            JUNHAI_PATH = context.getFilesDir().getAbsolutePath() + File.separator + ".bt" + File.separator + SdkInfo.getInstance().getPackageName();
        }
        if (DB_SDCARD_PATH == null) {
            DB_SDCARD_PATH = JUNHAI_PATH + File.separator + DB_NAME;
        }
        String savedPath = PreferenceUtil.getString(context, "oblalio_core_user_db_path");
        // A stored path is reused only if it matches a current candidate; for example, a path
        // built from a different package name is rejected and chosen again.
        if (savedPath != null && (savedPath.equals(DB_NAME) || savedPath.equals(DB_SDCARD_PATH))) {
            return savedPath;
        }
        // Without the permission, the bare name places the database in the app's default
        // database directory.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PreferenceUtil.putString(context, "oblalio_core_user_db_path", DB_NAME);
            return DB_NAME;
        }
        File file = new File(JUNHAI_PATH);
        // SQLite does not create missing parent folders, so the directory must exist before the
        // database file is opened there.
        if (!file.exists()) {
            file.mkdirs();
        }
        PreferenceUtil.putString(context, "oblalio_core_user_db_path", DB_SDCARD_PATH);
        return DB_SDCARD_PATH;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        LogUtil.d("DbHelper  onCreate");
        // The "if not exists" clauses let these statements run against a file that already holds
        // the tables.
        database.execSQL("create table if not exists user(id INTEGER PRIMARY KEY AUTOINCREMENT,user_account varchar(32) not null , password varchar(32) not null,time int not null);");
        database.execSQL("create table if not exists AnalysisEvent (id INTEGER PRIMARY KEY AUTOINCREMENT,createTime int not null , event varchar(64) not null, userName varchar(64) not null , isUploader bit(1) not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LogUtil.d("DbHelper  onUpgrade");
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
