package com.solronia.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the host's path from ContentResolver.query to a DocumentsProvider: Robolectric's
 * resolver calls the provider's query(uri, projection, selection, args, sortOrder), which
 * DocumentsProvider refuses, where a device's resolver passes the query as a Bundle. This shadow
 * passes it on in that form, so DocumentFile can list and find documents.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return realProvider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
