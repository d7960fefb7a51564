package com.callatia.remoteagent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands a downloaded update under the cache's updates/ folder to the system installer as a
 * read-only content:// URI. Not exported: the installer reads through the granted URI permission.
 */
public final class UpdateFileProvider extends ContentProvider {
    /**
     * uriForFile forms the authority as package name plus this suffix, so its URIs resolve only if
     * the provider is registered under that same authority.
     */
    private static final String AUTHORITY_SUFFIX = ".updates";
    /**
     * getType returns this for every URI without checking the name or whether the file exists.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** Refuses, with IllegalArgumentException, any file outside the updates/ folder. */
    static Uri uriForFile(Context context, File file) {
        // Resolves the name inside the folder, then compares it with the given file's canonical
        // form. Example: cache/other.apk becomes cache/updates/other.apk, which differs, so it
        // throws.
        File updateFile = updateFile(context, file.getName());
        if (!updateFile.equals(canonical(file))) {
            throw new IllegalArgumentException("Not an update file: " + file);
        }
        // Only the file name goes into the path, as a single segment, which is the shape fileFor
        // accepts.
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(updateFile.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        // No setup is needed; the folder is resolved from the context on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" or "rt" are refused.
        if (!"r".equals(mode)) {
            throw new SecurityException("Update files are read-only");
        }
        // Throws FileNotFoundException if the name is valid but the file is missing.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    /** Answers the display name and size the installer asks for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored: the cursor always has both columns and
        // one row. For a missing file, File.length() gives 0.
        File file = fileFor(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Update files are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update files are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update files are read-only");
    }

    private File fileFor(Uri uri) {
        // A path of two segments, or an empty path, is rejected before any name is resolved.
        if (uri.getPathSegments().size() != 1) {
            throw new IllegalArgumentException("Not an update file: " + uri);
        }
        // The last segment arrives decoded, so a name such as ".." reaches updateFile, where the
        // parent check refuses it.
        return updateFile(getContext(), uri.getLastPathSegment());
    }

    private static File updateFile(Context context, String name) {
        // The folder is canonicalized too, so it compares equal to a canonical file's parent even
        // when the cache path has links.
        File folder = canonical(new File(context.getCacheDir(), "updates"));
        File file = canonical(new File(folder, name));
        // Requires a direct child: "sub/x.apk" has parent updates/sub, and ".." resolves above the
        // folder, so both are refused.
        if (!folder.equals(file.getParentFile())) {
            throw new IllegalArgumentException("Not an update file: " + name);
        }
        return file;
    }

    /**
     * Turns IOException into IllegalArgumentException, so callers only ever see that one exception
     * type for a bad path.
     */
    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an update file: " + file, e);
        }
    }
}
