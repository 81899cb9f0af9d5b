/*
 * Exposes downloaded update packages in the app's cache directory as read-only content, so an
 * installer can open them by URI. Only a last path segment that passes isUpdateName is resolved.
 * query reports that file's display name and size, and all write operations throw.
 */
package com.prinovik.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  public boolean onCreate() { return true; }
  public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
  /**
   * Two to six numeric parts are allowed, e.g. MateCinema-1.2.apk or MateCinema-1.2.3.apk. The
   * pattern admits no slash, so the name stays a direct child of the cache directory.
   */
  static boolean isUpdateName(String name) {
    return name != null && name.length() <= 64 && name.matches("MateCinema-[0-9]+(?:\\.[0-9]+){1,5}\\.apk");
  }
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    if (!isUpdateName(name) || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), name), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    String name = uri.getLastPathSegment();
    if (!isUpdateName(name)) return null;
    MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
    // A missing file has length 0, so the row still appears, with size 0.
    cursor.addRow(new Object[] { name, new File(getContext().getCacheDir(), name).length() });
    return cursor;
  }
  public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
