/*
 * Serves audio rows by walking files on disk, so the player's media queries have data under
 * Robolectric; its write methods change nothing.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's MediaStore (the "media" authority), which Robolectric does not have.
 * Only the audio table's query is served: one row per audio file, hidden ones left out, found under the
 * external storage directory (the "internal" volume looks under the system's media folder), with _id, title (the
 * file name without its extension) and _data (its path), ordered by the column that the query
 * names. Tests register it as the system would, with Robolectric.setupContentProvider.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "title", "_data"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://media/<volume>/audio/media
        File root = "internal".equals(uri.getPathSegments().get(0))
                ? new File(Environment.getRootDirectory(), "media")
                : Environment.getExternalStorageDirectory();
        List<File> files = new ArrayList<>();
        collectAudio(root, files);
        // Projection and selection are ignored, so all rows and three columns always come back,
        // unlike MediaStore, which applies both.
        final int sortColumn = sortOrder == null ? 0 : Arrays.asList(COLUMNS).indexOf(sortOrder.trim());
        List<String[]> rows = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            rows.add(new String[]{String.valueOf(rows.size() + 1), name.substring(0, name.lastIndexOf('.')), file.getPath()});
        }
        rows.sort((a, b) -> a[sortColumn].compareTo(b[sortColumn]));
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (String[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collectAudio(File folder, List<File> out) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isHidden()) continue;
            if (file.isDirectory()) collectAudio(file, out);
            else if (file.getName().toLowerCase().matches(".*\\.(mp3|wav|flac|ogg|aac|m4a|ape|mpga)")) out.add(file);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
