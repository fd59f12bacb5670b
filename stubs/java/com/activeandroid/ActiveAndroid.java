// Replacement for ActiveAndroid (opens the app database, makes the model tables, runs transactions)
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * Opens the manifest-named database and runs CREATE TABLE IF NOT EXISTS for each listed model on
 * every start; its onCreate and onUpgrade are empty, so raising the version migrates nothing,
 * unlike ActiveAndroid, which builds tables in onCreate and runs migration scripts in onUpgrade.
 */
public final class ActiveAndroid {
    private static SQLiteDatabase sDb;

    /**
     * Reads AA_DB_NAME, AA_DB_VERSION and AA_MODELS (comma-separated class names) from the
     * manifest meta-data and creates one table per model if it is not there yet.
     */
    public static void initialize(Context context) {
        try {
            Bundle md = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            sDb = new SQLiteOpenHelper(context, String.valueOf(md.get("AA_DB_NAME")), null,
                    Integer.parseInt(String.valueOf(md.get("AA_DB_VERSION")))) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            for (String name : String.valueOf(md.get("AA_MODELS")).split(",")) {
                Class<?> c = Class.forName(name.trim());
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Model.tableName(c))
                        .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field f : Model.columns(c)) {
                    Column col = f.getAnnotation(Column.class);
                    String type = f.getType().getSimpleName().toLowerCase();
                    sql.append(", ").append(col.name()).append(type.equals("float") || type.equals("double")
                            ? " REAL" : f.getType() == String.class ? " TEXT" : " INTEGER");
                    if (col.unique())
                        sql.append(" UNIQUE ON CONFLICT ").append(col.onUniqueConflict());
                }
                sDb.execSQL(sql.append(')').toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static SQLiteDatabase getDatabase() {
        return sDb;
    }

    public static void beginTransaction() {
        sDb.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDb.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDb.endTransaction();
    }

    /** No model cache is kept, so there is nothing to clear. */
    public static void clearCache() {
    }
}
