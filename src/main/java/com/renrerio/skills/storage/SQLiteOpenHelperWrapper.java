/*
 * Abstract SQLiteOpenHelper base whose constructor fixes the cursor factory to null, so subclasses
 * pass only context, database name and version.
 */
package com.renrerio.skills.storage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class SQLiteOpenHelperWrapper extends SQLiteOpenHelper {

    public SQLiteOpenHelperWrapper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

}
