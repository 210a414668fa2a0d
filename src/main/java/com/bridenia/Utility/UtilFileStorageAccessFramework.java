/*
 * Copies and inspects files given either as plain paths or as Storage Access Framework content
 * URIs. A string counts as a URI when it contains ://, and copyFile opens plain file streams or
 * content resolver streams on that basis. For a destination URI it first creates a new document
 * through getDocumentFileFromUri, which names it with getNameFromURI. The application context from
 * MyAppInit is used wherever no Context is passed in.
 */
package com.bridenia.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.View.misc.MyAppInit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

public class UtilFileStorageAccessFramework {

    public static final String TAG = "UtilFileSAF";

    //检查是否可以写入文件
    public static boolean checkHasWriteAccessToSdCard(Context context, Uri uri) {
        boolean writeStatus = false;
        if (uri != null) {
            try {
                DocumentFile documentFile = getDocumentFileFromUri(uri);
                if (documentFile == null) return false;
                OutputStream outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
                outputStream.close();
                writeStatus = DocumentsContract.deleteDocument(context.getContentResolver(), documentFile.getUri());
                Log.d(TAG, "file write successfully");
            } catch (IOException e) {
                Log.e(TAG, "Something went wrong : " + e.getMessage(), e);
            }
        }
        return writeStatus;
    }

    //SAF
    private static DocumentFile getDocumentFileFromUri(Uri uri) {
        String name = UtilFileStorageAccessFramework.getNameFromURI(uri);
        String mimeType = MyAppInit.getAppContext().getContentResolver().getType(uri);
        return DocumentFile.fromTreeUri(MyAppInit.getAppContext(), uri).createFile(mimeType, name);
    }

    /**
     * Opens source and destination from either a path or a URI and hands both streams to the
     * stream overload. A destination URI gets a new document created in that tree rather than
     * being written in place. Returns false when either stream is missing, because a
     * FileNotFoundException is only printed and leaves that stream null.
     */
    public static boolean copyFile(String srcPath, String desPath, boolean encrypt) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            if (!srcPath.contains("://")) {
                inputStream = new FileInputStream(srcPath);
            } else {
                DocumentFile documentFile = DocumentFile.fromSingleUri(MyAppInit.getAppContext(), Uri.parse(srcPath));
                inputStream = MyAppInit.getAppContext().getContentResolver().openInputStream(documentFile.getUri());
            }

            if (!desPath.contains("://")) {
                outputStream = new FileOutputStream(desPath);
            } else {
                DocumentFile documentFile = getDocumentFileFromUri(Uri.parse(desPath));
                outputStream = documentFile == null ? null : MyAppInit.getAppContext().getContentResolver().openOutputStream(documentFile.getUri());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inputStream == null || outputStream == null) {
            return false;
        }
        return copyFile(inputStream, outputStream, encrypt);
    }

    /**
     * Copies in 1 KB chunks, XORing with the same fixed value as UtilFile.copyFile when bEncrypt
     * is set, then flushes and closes both streams. An IOException is logged, reported to
     * Crashlytics and returned as false.
     */
    private static boolean copyFile(InputStream inputStream, OutputStream outputStream, boolean bEncrypt) {
        try {
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff)) > 0) {
                if (bEncrypt) {
                    int flag = 0x2B;
                    for (int i = 0; i < buff.length; i++) {
                        buff[i] = (byte) (buff[i] ^ flag);
                    }
                }
                outputStream.write(buff, 0, len);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Content URIs give the DISPLAY_NAME of the first result row, and file URIs give their last
     * path segment. Anything else, including a content query with no row, falls through to the
     * text after the last slash of the path, so /a/b/c.txt gives c.txt. A URI with no scheme
     * throws inside the try, and it, like a path with no slash, yields unknown.
     */
    public static String getNameFromURI(Uri fileUri) {
        try {
            if (fileUri.getScheme().equals("content")) {
                try (Cursor cursor = MyAppInit.getAppContext().getContentResolver().query(fileUri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }
            } else if (fileUri.getScheme().equals("file")) {
                return fileUri.getLastPathSegment();
            }
            String result = fileUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                cut++;
                return result.substring(cut);
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return "unknown";
    }

    /**
     * From Android N on, returns a content URI from the app's FileProvider authority, since
     * exposing a file URI to other apps there raises FileUriExposedException. Earlier versions get
     * a plain file URI, and a null argument throws NullPointerException.
     */
    public static Uri getUriFromFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context.getApplicationContext(), "com.bridenia.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Builds a TreeDocumentFile through reflection with a null parent and the given URI, then
     * lists its children; any reflection failure is thrown to the caller.
     */
    public static DocumentFile[] listFiles(Context context, Uri self)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {
        Class<?> clazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
        Constructor<?> documentFileConstructor = clazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
        documentFileConstructor.setAccessible(true);
        DocumentFile document = (DocumentFile) documentFileConstructor.newInstance(null, context, self);
        return document.listFiles();
    }

    /**
     * Returns the parent of the given path or document URI, or null if it cannot be determined.
     */
    public static String GetParentDirectory(ContentResolver cr, String uriPath) throws FileNotFoundException {
        // A plain path returns File.getParent, which is null for a name without a separator.
        if (!uriPath.contains("://")) {
            return new File(uriPath).getParent();
        }
        // findDocumentPath gives the document ids from the root down to this document.
        DocumentsContract.Path path = DocumentsContract.findDocumentPath(cr, Uri.parse(uriPath));
        if (path == null) {
            return null;
        }
        List<String> segments = path.getPath();
        if (segments == null || segments.size() <= 0) {
            return null;
        }

        String escapedId;
        if (segments.size() > 1) {
            // With two or more ids, the second-to-last is the parent: for ids primary:, primary:A
            // and primary:A/b.txt the result is primary:A.
            escapedId = Uri.encode(segments.get(segments.size() - 2));
        } else {
            // cut the document id after its last '/' or ':'
            String documentId = segments.get(0);
            int index = Math.max(documentId.lastIndexOf('/'), documentId.lastIndexOf(':') + 1);
            if (index <= 0) {
                return null;
            }
            escapedId = Uri.encode(documentId.substring(0, index));
        }

        if (escapedId == null || escapedId.length() <= 0) {
            return null;
        }

        // The encoded parent id replaces everything after the input's last slash, so
        // .../document/primary%3AA%2Fb.txt becomes .../document/primary%3AA. An unchanged result
        // means there is no parent and gives null.
        int index2 = uriPath.lastIndexOf('/') + 1;
        if (index2 <= 0) {
            return null;
        }

        String targetUri = uriPath.substring(0, index2) + escapedId;
        if (targetUri.equals(uriPath)) {
            return null;
        }

        return targetUri;
    }

    //使用文件后缀名
    public static String RetrieveFileMimeType(String path) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            if (null != extension) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return MyAppInit.getAppContext().getContentResolver().getType(Uri.parse(path));
    }
}
