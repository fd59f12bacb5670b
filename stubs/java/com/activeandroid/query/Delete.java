// Replacement for ActiveAndroid (DELETE on a model table: new Delete().from(X.class)...)
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type, true);
    }
}
