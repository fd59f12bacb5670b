// Replacement for ActiveAndroid (the where/orderBy part of a Select or Delete, run with bound arguments)
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<String>();
    private String mOrderBy;
    /**
     * Only executeSingle sets this, since this stub has no limit method, unlike ActiveAndroid's
     * From.
     */
    private String mLimit;

    From(Class<T> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /** Several where calls are AND-ed; arguments are bound as strings, booleans as 1/0. */
    public From<T> where(String clause, Object... args) {
        mWhere.append(mWhere.length() > 0 ? " AND (" : "(").append(clause).append(')');
        for (Object a : args)
            mArgs.add(a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a));
        return this;
    }

    public From<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** The matching rows (a Delete removes them and returns an empty list). */
    public List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = Model.tableName(mType);
        String where = mWhere.length() > 0 ? mWhere.toString() : null;
        String[] args = mArgs.toArray(new String[mArgs.size()]);
        List<T> rows = new ArrayList<T>();
        if (mDelete) {
            db.delete(table, where, args);
            return rows;
        }
        Cursor c = db.query(table, null, where, args, null, null, mOrderBy, mLimit);
        try {
            while (c.moveToNext())
                rows.add(Model.load(mType, c));
        } finally {
            c.close();
        }
        return rows;
    }

    public T executeSingle() {
        mLimit = "1";
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
