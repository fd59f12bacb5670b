// Replacement for ActiveAndroid (model base class: saves, deletes and loads the rows of a @Table class)
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long mId;

    public Long getId() {
        return mId;
    }

    /**
     * Inserts a new row (a unique column's own conflict clause decides what a clash does) or,
     * once the model has an Id, replaces its row. Returns the Id.
     */
    public Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(getClass())) {
                Object o = f.get(this);
                String name = f.getAnnotation(Column.class).name();
                if (o == null)
                    values.putNull(name);
                else
                    values.put(name, o instanceof Boolean ? ((Boolean) o ? "1" : "0") : o.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = tableName(getClass());
        if (mId == null) {
            // insertOrThrow throws when the insert fails, where ActiveAndroid's save calls insert,
            // which returns -1 instead.
            mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
        } else {
            values.put("Id", mId);
            // This stub replaces the whole row, deleting and reinserting it, where ActiveAndroid
            // updates the row with the given Id.
            ActiveAndroid.getDatabase().replaceOrThrow(table, null, values);
        }
        return mId;
    }

    public void delete() {
        ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
    }

    /** Rows of type whose foreignKey column holds this model's Id. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
        return fields;
    }

    /** A new instance of type filled from the cursor's current row. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T m = type.newInstance();
            ((Model) m).mId = cursor.getLong(cursor.getColumnIndex("Id"));
            for (Field f : columns(type)) {
                int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                Class<?> t = f.getType();
                if (cursor.isNull(i))
                    continue;
                if (t == int.class || t == Integer.class)
                    f.set(m, cursor.getInt(i));
                else if (t == long.class || t == Long.class)
                    f.set(m, cursor.getLong(i));
                else if (t == float.class || t == Float.class)
                    f.set(m, cursor.getFloat(i));
                else if (t == double.class || t == Double.class)
                    f.set(m, cursor.getDouble(i));
                else if (t == boolean.class || t == Boolean.class)
                    f.set(m, cursor.getInt(i) != 0);
                else
                    f.set(m, cursor.getString(i));
            }
            return m;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
