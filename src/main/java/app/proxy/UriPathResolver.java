/*
 * Finds the file path behind a content Uri by querying the MediaStore DATA column of the first
 * matching row, with optional selection and arguments. Gives null when no row matches, the column
 * is absent or the query fails; the cursor is closed on every path.
 */
package app.proxy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class UriPathResolver {
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String path = cursor.getString(columnIndex);
                cursor.close();
                return path;
            }
        } catch (Exception ignore) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
}
