/*
 * Turns a content or file URI into a filesystem path, or null when it cannot. On KitKat and later,
 * getPath picks a case for document URIs by provider authority, building the path from the
 * document id or looking it up through getDataColumn. Other content URIs also go to getDataColumn,
 * and file URIs give their path. getDataColumn reads the DATA column of the first row of a content
 * query and closes the cursor on every exit.
 */
package app.project

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/** Resolves a URI to a real filesystem path, where possible. */
object UriPathResolver {

    fun getPath(context: Context, uri: Uri): String? {
        // A document URI from any other provider matches none of the three branches and falls
        // through to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Document ids have the form "type:rest", e.g. "primary:Download/a.json" gives
                // type "primary" and path "Download/a.json"; "primary:" (the root) gives path "".
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                return if ("primary".equals(type, ignoreCase = true)) {
                    Environment.getExternalStorageDirectory().toString() + "/" + split.getOrElse(1) { "" }
                } else {
                    // Other volumes, such as a removable card, are mounted under their volume id.
                    "/storage/" + type + "/" + split.getOrElse(1) { "" }
                }
            } else if (isDownloadsDocument(uri)) {
                // Download document ids are a row number, or "raw:" followed by the file's path;
                // any other id gives null.
                val id = DocumentsContract.getDocumentId(uri)
                // For example "raw:/storage/emulated/0/Download/a.json" gives
                // "/storage/emulated/0/Download/a.json".
                if (id.startsWith("raw:")) return id.substring(4)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id such as "image:1234" gives type "image" and row id "1234"; the id must
                // have a part after the colon, since split[1] is read.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                var contentUri: Uri? = null
                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                // Other media types have no table here, so they give null.
                return if (contentUri == null) null else getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else {
            // The !! on scheme throws for a URI without a scheme.
            if ("content".equals(uri.scheme!!, ignoreCase = true)) {
                // For this provider the last path segment is returned as it is, without a query.
                return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(context, uri, null, null)
            } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
                return uri.path
            }
        }
        return null
    }

    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = MediaStore.MediaColumns.DATA
        val projection = arrayOf(column)
        try {
            // Exceptions from the query are not caught here; finally still closes the cursor
            // before they reach the caller.
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                // A result without the DATA column makes this throw; an empty result falls through
                // to null below.
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * These checks compare the authority exactly, so a null authority gives false.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }
}
