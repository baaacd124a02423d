package com.zalnetia.iot.SFunc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of a picked file into a path that can be read with File APIs.
 */
public class SFileUtils {
    //無法直接讀取原檔時，複製到 cache 內此資料夾
    private final static String CopyFolderName = "SFileUtils";

    /**
     * file:// gives its path. content:// is looked up in MediaStore's DATA column (for document
     * Uris through the document id). When no readable path is found, the content is copied into
     * the app's cache folder under its display name and that copy's path is returned. Returns null
     * when nothing can be read.
     */
    public static String getPath(Context Con, Uri FileUri) {
        if (Con == null || FileUri == null)
            return null;
        try {
            String Scheme = FileUri.getScheme();
            if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(Scheme))
                return FileUri.getPath();
            if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(Scheme))
                return null;

            String Path = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(Con, FileUri)) {
                Path = GetDocumentPath(Con, FileUri);
            } else {
                Path = GetColumn(Con, FileUri, MediaStore.MediaColumns.DATA, null, null);
            }
            if (Path != null && new File(Path).canRead())
                return Path;
            return CopyToCache(Con, FileUri);
        } catch (Exception E) {
            return null;
        }
    }

    private static String GetDocumentPath(Context Con, Uri FileUri) {
        String DocID = DocumentsContract.getDocumentId(FileUri);
        String Authority = FileUri.getAuthority();
        if ("com.android.externalstorage.documents".equals(Authority)) {
            String[] Split = DocID.split(":", 2);
            if (Split.length == 2 && "primary".equalsIgnoreCase(Split[0]))
                return Environment.getExternalStorageDirectory() + File.separator + Split[1];
        } else if ("com.android.providers.downloads.documents".equals(Authority)) {
            if (DocID.startsWith("raw:"))
                return DocID.substring(4);
            try {
                Uri ContentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocID));
                return GetColumn(Con, ContentUri, MediaStore.MediaColumns.DATA, null, null);
            } catch (Exception E) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(Authority)) {
            String[] Split = DocID.split(":", 2);
            if (Split.length < 2)
                return null;
            Uri ContentUri;
            switch (Split[0]) {
                case "image": ContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; break;
                case "video": ContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; break;
                case "audio": ContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
                default: return null;
            }
            return GetColumn(Con, ContentUri, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID + "=?", new String[]{Split[1]});
        }
        return null;
    }

    /** One column of the first row the content resolver answers for FileUri, or null. */
    private static String GetColumn(Context Con, Uri FileUri, String Column, String Selection, String[] SelectionArgs) {
        Cursor C = null;
        try {
            C = Con.getContentResolver().query(FileUri, new String[]{Column}, Selection, SelectionArgs, null);
            if (C != null && C.moveToFirst()) {
                int Index = C.getColumnIndex(Column);
                if (Index >= 0)
                    return C.getString(Index);
            }
        } catch (Exception E) {
        } finally {
            if (C != null)
                C.close();
        }
        return null;
    }

    private static String CopyToCache(Context Con, Uri FileUri) {
        String Name = GetColumn(Con, FileUri, OpenableColumns.DISPLAY_NAME, null, null);
        if (Name == null || Name.trim().length() == 0) {
            // Without a display name the extension comes from the MIME type, so the caller's
            // file type check still sees .jpg for a JPEG.
            String Type = Con.getContentResolver().getType(FileUri);
            Name = System.currentTimeMillis() + ("image/jpeg".equals(Type) ? ".jpg" : "");
        }
        Name = Name.replace("/", "_");
        File Folder = new File(Con.getCacheDir(), CopyFolderName);
        if (!Folder.exists() && !Folder.mkdirs())
            return null;
        File Target = new File(Folder, Name);
        InputStream IS = null;
        OutputStream OS = null;
        try {
            IS = Con.getContentResolver().openInputStream(FileUri);
            if (IS == null)
                return null;
            OS = new FileOutputStream(Target);
            CopyStream(IS, OS);
            return Target.getAbsolutePath();
        } catch (Exception E) {
            Target.delete();
            return null;
        } finally {
            try {
                if (OS != null) OS.close();
                if (IS != null) IS.close();
            } catch (Exception Ex) {
            }
        }
    }

    /** Writes all that IS gives into OS and flushes it; neither stream is closed. */
    static void CopyStream(InputStream IS, OutputStream OS) throws IOException {
        byte[] Buffer = new byte[8192];
        int Len;
        while ((Len = IS.read(Buffer)) != -1)
            OS.write(Buffer, 0, Len);
        OS.flush();
    }
}
