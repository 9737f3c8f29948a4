package com.solronia.host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the device's documents provider of its external storage, which the host
 * (Robolectric) lacks: the document trees that the storage picker hands out (result 1003) live
 * here. "primary:a/b" is the file a/b of the external storage folder. StandInCamera installs it
 * with the stand-in device.
 */
public class StandInDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE};

    /** Registers the provider under its authority with the host's content resolver. */
    static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StandInDocumentsProvider.class).create(info);
    }

    private static File file(String id) {
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    private static Cursor rows(String[] projection, String parent, String... ids) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (String id : ids) {
            id = parent == null ? id : parent + "/" + id;
            // Every file that is not a folder is typed image/jpeg. Android's external storage
            // provider derives the type from the file's extension.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_DISPLAY_NAME, file(id).getName())
                    .add(Document.COLUMN_MIME_TYPE, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg");
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // This gives no root rows, unlike Android's external storage provider, which lists its
        // primary root.
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        return rows(projection, null, id);
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        return rows(projection, parent, file(parent).list());
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        // A display name is one name, as on the device: a slash in it is no folder.
        String id = parent + "/" + name.replace('/', '_');
        try {
            // If the name already exists, mkdirs or createNewFile fails and the call throws;
            // Android's provider picks a free name instead.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? file(id).mkdirs() : file(id).createNewFile()) return id;
        } catch (IOException e) {
            // Refused below.
        }
        throw new FileNotFoundException(id);
    }

    @Override
    public String renameDocument(String id, String name) {
        String renamed = id.substring(0, id.lastIndexOf('/') + 1) + name;
        // A failed rename still returns the new id, where Android's provider throws.
        file(id).renameTo(file(renamed));
        return renamed;
    }

    @Override
    public void deleteDocument(String id) {
        // A failed delete is ignored, and a folder with contents stays.
        file(id).delete();
    }
}
