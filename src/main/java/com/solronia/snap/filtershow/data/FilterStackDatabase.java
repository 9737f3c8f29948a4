/*
 * Opens the filter stack database through SQLiteOpenHelper, which calls onCreate on first use to
 * make its single table.
 */
package com.solronia.snap.filtershow.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The saved filter stacks: one row per stack, its name and its serialized value. */
public class FilterStackDatabase extends SQLiteOpenHelper {
    public FilterStackDatabase(Context context) {
        super(context, "filterstacks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE filterstack (_id INTEGER PRIMARY KEY, stack_id TEXT, stack BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table, with every saved stack in it, and then builds it again
        // empty.
        db.execSQL("DROP TABLE IF EXISTS filterstack");
        onCreate(db);
    }
}
