/*
 * Stand-in for the pdfviewpager library's downloader, which is not served by Maven Central: fetches
 * a URL with HttpURLConnection on a worker thread into a local file and reports progress, success
 * or failure to its Listener on the main thread.
 */
package es.voghdev.pdfviewpager.library.remote;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL on a worker thread and reports progress, success or failure on the main thread;
 * DownloadFile is a concrete class here that does the download itself, unlike the library, where
 * DownloadFile is an interface and a separate class implements it.
 */
public class DownloadFile {
    public interface Listener {
        void onSuccess(String url, String destinationPath);

        void onFailure(Exception e);

        void onProgressUpdate(int progress, int total);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;

    private final Handler MainHandler = new Handler(Looper.getMainLooper());
    private final Listener TheListener;

    public DownloadFile(Listener listener) {
        TheListener = listener;
    }

    /** Starts the download of url into destinationPath on a new thread. */
    public void download(final String url, final String destinationPath) {
        new Thread(() -> {
            File Dest = new File(destinationPath);
            File Temp = new File(destinationPath + ".part");
            try {
                HttpURLConnection Conn = Open(url);
                try {
                    int Total = Conn.getContentLength();
                    File Parent = Dest.getParentFile();
                    if (Parent != null && !Parent.exists())
                        Parent.mkdirs();
                    try (InputStream In = Conn.getInputStream(); OutputStream Out = new FileOutputStream(Temp)) {
                        byte[] Buffer = new byte[16384];
                        int Done = 0, Read, LastReported = -1;
                        while ((Read = In.read(Buffer)) != -1) {
                            Out.write(Buffer, 0, Read);
                            Done += Read;
                            // Reports at most about a hundred steps, or every 64 KB when the size is unknown.
                            int Step = Total > 0 ? (int) (Done * 100L / Total) : Done / 65536;
                            if (Step != LastReported) {
                                LastReported = Step;
                                Post(Done, Total);
                            }
                        }
                    }
                } finally {
                    Conn.disconnect();
                }
                if (Dest.exists() && !Dest.delete())
                    throw new IOException("無法覆寫檔案 " + destinationPath);
                if (!Temp.renameTo(Dest))
                    throw new IOException("無法儲存檔案 " + destinationPath);
                MainHandler.post(() -> TheListener.onSuccess(url, destinationPath));
            } catch (final Exception e) {
                Temp.delete();
                MainHandler.post(() -> TheListener.onFailure(e));
            }
        }, "DownloadFile").start();
    }

    private void Post(final int done, final int total) {
        MainHandler.post(() -> TheListener.onProgressUpdate(done, total));
    }

    /** Opens the URL, following redirects (also between http and https). */
    private HttpURLConnection Open(String url) throws IOException {
        String Current = url;
        for (int Count = 0; Count <= MAX_REDIRECTS; Count++) {
            HttpURLConnection Conn = (HttpURLConnection) new URL(Current).openConnection();
            Conn.setConnectTimeout(CONNECT_TIMEOUT);
            Conn.setReadTimeout(READ_TIMEOUT);
            Conn.setInstanceFollowRedirects(false);
            int Code = Conn.getResponseCode();
            if (Code >= 300 && Code < 400) {
                String Location = Conn.getHeaderField("Location");
                Conn.disconnect();
                if (Location == null)
                    throw new IOException("下載失敗 HTTP " + Code);
                Current = new URL(new URL(Current), Location).toString();
                continue;
            }
            if (Code != HttpURLConnection.HTTP_OK) {
                Conn.disconnect();
                throw new IOException("下載失敗 HTTP " + Code);
            }
            return Conn;
        }
        throw new IOException("下載失敗：轉址次數過多");
    }
}
