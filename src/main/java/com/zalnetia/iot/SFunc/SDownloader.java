package com.zalnetia.iot.SFunc;

import com.zalnetia.iot.CBMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads files into a private folder of the app. SFileDownloader blocks, so it is called from
 * worker threads. The result always holds FolderPath (the absolute folder path) and
 * DownloadedSuccess ("True" or "False"); on success FilePath is the absolute path of the file,
 * equal to File.getAbsolutePath() of that file as listed from FolderPath.
 */
public class SDownloader {
    private CBMain Act;
    private SMethods SM;
    //關閉後不再下載，進行中的下載也會中止
    private volatile boolean DownLoadAble = true;
    private final static int TimeoutMillis = 30000;

    public SDownloader(CBMain Act) {
        this.Act = Act;
        SM = new SMethods(Act);
    }

    public void SetDownLoadAble(boolean Able) {
        DownLoadAble = Able;
    }

    /**
     * The file name is the URL's path with "/" turned into "_" (MainUrl + "/img/a.jpg" gives
     * "img_a.jpg"), so files of different folders on the server do not overwrite each other.
     * A file of that name is replaced only once the new one has been fully received.
     */
    public JSONObject SFileDownloader(String FileUrl, String FolderName) {
        JSONObject ResultJOB = new JSONObject();
        SM.JOBValueAdder(ResultJOB, "DownloadedSuccess", "False");
        HttpURLConnection Con = null;
        File TmpFile = null;
        try {
            File Folder = new File(SM.GetFolderPath(FolderName, true));
            String FolderPath = Folder.getAbsolutePath();
            SM.JOBValueAdder(ResultJOB, "FolderPath", FolderPath);
            if (!DownLoadAble || FileUrl == null)
                return ResultJOB;

            URL url = new URL(FileUrl);
            File TargetFile = new File(FolderPath, GetFileName(url));

            Con = (HttpURLConnection) url.openConnection();
            Con.setRequestMethod("GET");
            Con.setConnectTimeout(TimeoutMillis);
            Con.setReadTimeout(TimeoutMillis);
            Con.setDoInput(true);
            if (Con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SM.DebugToast("SFileDownloader", "Code: " + Con.getResponseCode() + " " + FileUrl);
                return ResultJOB;
            }

            // Received into the cache folder first, so a cleanup of the target folder never sees
            // a half-written file.
            TmpFile = File.createTempFile("SDownload", ".tmp", Act.getCacheDir());
            boolean Completed = true;
            InputStream IS = null;
            OutputStream OS = null;
            try {
                IS = Con.getInputStream();
                OS = new FileOutputStream(TmpFile);
                byte[] Buffer = new byte[8192];
                int Len;
                while ((Len = IS.read(Buffer)) != -1) {
                    if (!DownLoadAble) {
                        Completed = false;
                        break;
                    }
                    OS.write(Buffer, 0, Len);
                }
                OS.flush();
            } finally {
                if (OS != null) OS.close();
                if (IS != null) IS.close();
            }
            if (!Completed)
                return ResultJOB;

            if (TargetFile.exists())
                TargetFile.delete();
            if (!TmpFile.renameTo(TargetFile))
                CopyFile(TmpFile, TargetFile);

            SM.JOBValueAdder(ResultJOB, "FilePath", TargetFile.getAbsolutePath());
            SM.JOBValueAdder(ResultJOB, "DownloadedSuccess", "True");
        } catch (Exception E) {
            SM.DebugToast("SFileDownloader", E.getMessage());
        } finally {
            try {
                if (Con != null)
                    Con.disconnect();
                if (TmpFile != null && TmpFile.exists())
                    TmpFile.delete();
            } catch (Exception Ex) {
            }
        }
        return ResultJOB;
    }

    private String GetFileName(URL url) {
        String Path = url.getPath();
        while (Path.startsWith("/"))
            Path = Path.substring(1);
        String Name = Path.replace("/", "_").replaceAll("[^A-Za-z0-9._%-]", "_");
        if (Name.length() == 0 || Name.startsWith("."))
            Name = "File" + Math.abs(url.toString().hashCode()) + Name;
        return Name;
    }

    private void CopyFile(File Source, File Target) throws Exception {
        InputStream IS = null;
        OutputStream OS = null;
        try {
            IS = new FileInputStream(Source);
            OS = new FileOutputStream(Target);
            SFileUtils.CopyStream(IS, OS);
        } finally {
            if (OS != null) OS.close();
            if (IS != null) IS.close();
        }
    }
}
