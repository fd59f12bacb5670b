// Replacement for ActiveAndroid (runs a raw SQL statement on the app database)
package com.activeandroid.util;

import com.activeandroid.ActiveAndroid;

public final class SQLiteUtils {
    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }
}
