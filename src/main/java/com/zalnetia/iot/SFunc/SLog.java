package com.zalnetia.iot.SFunc;

import android.util.Log;

import com.zalnetia.iot.CBMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Each entry goes to logcat and is also kept as one line in the private folder
 * "Log" (SLog.txt), so records such as the login are still there after the app is closed.
 * Log never throws, so callers on worker threads can call it inside their own flow.
 */
public class SLog {
    private CBMain Act;
    private SMethods SM;
    private final static String FolderName = "Log";
    private final static String FileName = "SLog.txt";
    //超過此大小時，舊紀錄改名為 SLog.old.txt，新紀錄重新開始
    private final static long MaxFileSize = 512 * 1024;
    //logcat 單筆訊息的長度上限，較長的訊息分段輸出
    private final static int LogcatMaxLength = 4000;
    private final static Object FileLock = new Object();

    public SLog(CBMain Act) {
        this.Act = Act;
        SM = new SMethods(Act);
    }

    public void Log(String Tag, String Msg) {
        if (Tag == null) Tag = "SLog";
        if (Msg == null) Msg = "null";
        try {
            int Start = 0;
            do {
                Log.i(Tag, Msg.substring(Start, Math.min(Msg.length(), Start + LogcatMaxLength)));
                Start += LogcatMaxLength;
            } while (Start < Msg.length());
        } catch (Throwable T) {
        }
        try {
            WriteRecord(Tag, Msg);
        } catch (Throwable T) {
        }
    }

    private void WriteRecord(String Tag, String Msg) throws Exception {
        synchronized (FileLock) {
            String FolderPath = SM.GetFolderPath(FolderName, true);
            File LogFile = new File(FolderPath, FileName);
            if (LogFile.exists() && LogFile.length() > MaxFileSize) {
                File OldFile = new File(FolderPath, "SLog.old.txt");
                if (OldFile.exists()) OldFile.delete();
                if (!LogFile.renameTo(OldFile)) LogFile.delete();
            }
            String Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // One record per line: line breaks inside the message are written as "\n".
            String Line = Time + " [" + Tag + "] " + Msg.replace("\r", "").replace("\n", "\\n") + "\n";
            Writer W = null;
            try {
                W = new OutputStreamWriter(new FileOutputStream(LogFile, true), "UTF-8");
                W.write(Line);
                W.flush();
            } finally {
                if (W != null) W.close();
            }
        }
    }
}
