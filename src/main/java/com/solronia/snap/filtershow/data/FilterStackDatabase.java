package com.solronia.snap.filtershow.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** SKELETON */
public class FilterStackDatabase extends SQLiteOpenHelper {
    public FilterStackDatabase(Context context) { super(context, "filterstacks.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) { throw new UnsupportedOperationException(); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new UnsupportedOperationException(); }
}
