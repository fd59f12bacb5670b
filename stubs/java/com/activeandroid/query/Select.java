// Replacement for ActiveAndroid (SELECT on a model table: new Select().from(X.class)...)
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type, false);
    }
}
