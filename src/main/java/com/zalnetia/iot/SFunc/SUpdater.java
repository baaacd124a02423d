/*
 * Checks this client's version with a remote update server and, when the server reports a newer
 * one, takes the user through updating. VersionChecker sends the package name and device details
 * over a socket on a background thread. It reads back a JSON string through a stream that accepts
 * only String, then closes the activity, offers an update, or does nothing. The update dialog
 * sends packages whose name contains "cn" to a DownloadManager download of the APK and all others
 * to the Play Store page. While the download runs, a polling thread shows progress, and a
 * broadcast receiver starts the installer when the download with the stored id completes.
 */
package com.zalnetia.iot.SFunc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zalnetia.iot.CBMain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import org.json.JSONObject;

public class SUpdater {
    private CBMain Act;
    private SMethods SM;
    private final String AuthIP = "update-server.example";
    private AlertDialog.Builder PVTOD;
    /**
     * Time of the last accepted VersionChecker call in milliseconds; it starts at 0, so the first
     * call always proceeds.
     */
    private long PreCheckVersionMillis;
    /**
     * Id returned by enqueue; CompleteReceiver compares each completion broadcast against it, so
     * completions of other downloads are ignored.
     */
    private long DownloadId;
    private DownloadManager DM;//呼叫下載的 manager
    //下載完成的廣播監聽器
    private CompleteReceiver completeReceiver;
    private final static String FolderName = "CloudBridging";
    private final static String ApkName = "CBP2P";
    /**
     * Static, so one exit confirmation dialog is tracked for all instances and a second one is not
     * stacked on a showing one.
     */
    private static Dialog CED;
    /**
     * Static guard: while it is true, DownloadProcessListener returns without starting another
     * polling thread.
     */
    private static boolean DownloadListenerProcessing;


    /* Main s------------------------------------------------------------------------------------ */
    public SUpdater(CBMain Act) {
        this.Act = Act;
        SM = new SMethods(Act);
        //自動刪除已更新的APK
        AutoDeleteUpdateAPK();
    }

    public void VersionChecker() {
        // Calls within 10 seconds of the last accepted call are dropped; for example, a call at
        // 15000 ms after one accepted at 8000 ms returns, because the gap is only 7000 ms.
        if (System.currentTimeMillis() - PreCheckVersionMillis <= 10000) return;
        else PreCheckVersionMillis = System.currentTimeMillis();

        new Thread() {
            public void run() {
                // Retries until one reply is fully handled. Any exception, such as a refused
                // connection, a read timeout or a missing JSON key, lands in the empty catch and
                // another attempt follows. The finally block sleeps 120 seconds after every
                // attempt, including the successful one, before the loop exits.
                while (true) {
                    try {
                        Socket socket = new Socket(AuthIP, 8200);
                        // A read that blocks for more than 20 seconds throws, which counts as a
                        // failed attempt.
                        socket.setSoTimeout(20000);
                        ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
                        JSONObject cliVersion = new JSONObject();
                        // The client reports its version as the fixed number 88, the same number
                        // compared with APPVersion below.
                        cliVersion.put("ClientVersion", String.valueOf(88));
                        cliVersion.put("Device", Build.DEVICE);
                        cliVersion.put("Model", Build.MODEL);
                        cliVersion.put("Product", Build.PRODUCT);
                        cliVersion.put("Brand", Build.BRAND);
                        // The server receives a two-element Object array: the package name first,
                        // then the JSON text.
                        Object[] CList = {Act.getPackageName(), cliVersion.toString()};
                        oos.writeObject(CList);//使用包名、客戶端軟體版本 查詢服務器
                        ObjectInputStream ois = StringObjectInputStream(socket.getInputStream());
                        // The reply must deserialize to a String holding JSON with isAuth,
                        // APPVersion and APKUrl; getBoolean, getInt and getString throw if any key
                        // is absent, which triggers a retry.
                        JSONObject serVersion = new JSONObject((String) ois.readObject());
                        boolean isAuth = serVersion.getBoolean("isAuth");
                        int APPVersion = serVersion.getInt("APPVersion");
                        String APKURL = serVersion.getString("APKUrl");
                        // An unauthorised client closes the activity. An authorised one is offered
                        // an update only when the server version is above 88: 89 shows the dialog,
                        // while 88 does nothing.
                        if (!isAuth) Act.finish();
                        else if (88 < APPVersion) {
                            ProgramVersionTooOldDialog(APKURL);
                        }
                        ois.close();
                        socket.close();
                        //查詢成功後不再重試
                        break;
                    } catch (Exception e) {
                    } finally {
                        try {
                            sleep(120000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }.start();
    }

    //服務器回覆僅為字串,只允許讀取 String
    private ObjectInputStream StringObjectInputStream(InputStream in) throws IOException {
        // Overrides class resolution so that any class in the stream other than java.lang.String,
        // and any proxy class, raises InvalidClassException before the class is resolved.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class");
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class");
            }
        };
    }

    private void ProgramVersionTooOldDialog(final String APKURL) {
        // Runs on the UI thread because this is called from the checker's background thread.
        Act.runOnUiThread(() -> {
            try {
                PVTOD = new AlertDialog.Builder(Act);
                PVTOD.setTitle("程式版本過舊");
                PVTOD.setMessage("更新程式?");
                PVTOD.setPositiveButton("更新", (dialog, which) -> {
                    // Package names containing "cn" download the APK directly; all others go to
                    // the Play Store.
                    if (Act.getPackageName().contains("cn")) ProgramUpdater(APKURL);
                    else GoPlayUpdate();
                });
                PVTOD.setNegativeButton("離開", ((dialog, which) -> Act.finish()));
                // The dialog can't be cancelled, so the user must choose either update or leave.
                PVTOD.setCancelable(false);
                PVTOD.show();
            } catch (Exception e) {
            }
        });
    }

    /* 去Play商店 */
    private void GoPlayUpdate() {
        String Url = Act.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store page for this package id, then closes the activity.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + Url));
        Act.startActivity(intent);
        Act.finish();
    }

    /* SD Download Mng */
    //下載程序
    private void ProgramUpdater(final String APKUrl) {
        try {
            // Nothing happens when external storage is not mounted, because the APK is saved under
            // the public Downloads folder.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                //註冊下載完成的廣播監聽器
                RegisterCompleteReceiver();
                // The receiver is registered before enqueue, so a completion broadcast that comes
                // soon after enqueue still reaches it.
                DM = (DownloadManager) Act.getSystemService(Context.DOWNLOAD_SERVICE);
                //下載
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APKUrl));
                // Saved as Downloads/FolderName/APK/ApkName.apk, the same folder that
                // AutoDeleteUpdateAPK clears the next time this class is constructed.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FolderName + "/" + "APK/" + ApkName + ".apk");
                //get DownloadManager Id
                DownloadId = DM.enqueue(request);
                SProgressDialogForDownload(true, "程式下載中...");
                //開實現顯示下載進度
                DownloadProcessListener(DownloadId);
            }
        } catch (Exception e) {
            SM.UIToast("更新發生錯誤");
            SM.DebugToast("ProgramUpdater\n" + e.getMessage());
        }
    }

    //開下載監聽
    private void DownloadProcessListener(final long downloadId) {
        // Only one polling thread runs at a time; a second call made while one is active returns
        // at once.
        if (DownloadListenerProcessing) return;
        else DownloadListenerProcessing = true;
        new Thread() {
            public void run() {
                int Status = -1;
                try {
                    // The loop ends on success, pause or failure. getBytesAndStatus reports a
                    // missing row as failed, so a download that was removed also ends the loop.
                    // Exceptions inside are swallowed and polling continues.
                    while (Status != DownloadManager.STATUS_SUCCESSFUL && Status != DownloadManager.STATUS_PAUSED && Status != DownloadManager.STATUS_FAILED) {
                        try {
                            int[] BytesAndStatus = getBytesAndStatus(downloadId);
                            Status = BytesAndStatus[2];
                            if (Status == DownloadManager.STATUS_PENDING) SM.SProgressDialog(true, "連線中... ");
                            else if (Status == DownloadManager.STATUS_RUNNING) {
                                // Progress is shown only when both byte counts are known and
                                // positive; for example, 512000 of 2048000 bytes gives 0.25 × 100
                                // = 25%.
                                if (BytesAndStatus[0] > 0 && BytesAndStatus[1] > 0) {
                                    int Progress = (int) ((float) BytesAndStatus[0] / (float) BytesAndStatus[1] * 100f);
                                    SM.SProgressDialog(true, "程式下載中... " + Progress + "%", 100);
                                }
                            } else if (Status == DownloadManager.STATUS_PAUSED) {
                                SM.UIToast("連線發生問題");
                                SM.SProgressDialog(false, "");
                            } else if (Status == DownloadManager.STATUS_SUCCESSFUL) {
                                SM.UIToast("下載完成");
                            } else if (Status == DownloadManager.STATUS_FAILED) {
                                SM.UIToast("下載失敗");
                                SM.SProgressDialog(false, "");
                            }
                            // Polls every half second.
                            sleep(500L);
                        } catch (Exception e) {
                        }
                    }
                } finally {
                    // Cleared in finally, so a later download can start a new listener even if
                    // this thread ended abnormally.
                    DownloadListenerProcessing = false;
                }
            }
        }.start();
    }

    // A download that is no longer listed reads as failed
    @SuppressLint("Range")
    private int[] getBytesAndStatus(long downloadId) {
        // Defaults of -1 bytes and a failed status, returned unchanged when the query gives no
        // row.
        int[] bytesAndStatus = new int[]{-1, -1, DownloadManager.STATUS_FAILED};
        DownloadManager.Query Query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            if ((c = DM.query(Query)) != null && c.moveToFirst()) {
                // Byte counts are read as int, so values above Integer.MAX_VALUE do not fit.
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    private void RegisterCompleteReceiver() {
        completeReceiver = new CompleteReceiver();
        // Receives completion broadcasts for every download on the device; onReceive filters them
        // by id.
        Act.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));//註冊廣播監聽系統的下載完成事件。
    }

    private void UnRegisterCompleteReceiver() {
        try {
            // The null check and the reset to null make repeated calls harmless; unregister errors
            // are ignored.
            if (completeReceiver != null) {
                Act.unregisterReceiver(completeReceiver);
                completeReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    //下載完成後
    private class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long DownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Only the most recently enqueued id is matched; any other completed download is
                // ignored.
                if (DownloadId == DownloadID) {
                    //取消下載的進度條畫面
                    SProgressDialogForDownload(false, "程式下載中...");
                    //解除下載完成的監聽
                    UnRegisterCompleteReceiver();
                    // The status is queried again because the broadcast alone does not say whether
                    // the download succeeded.
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(DownloadID);
                    Cursor c = DM.query(query);
                    if (c.moveToFirst()) {
                        @SuppressLint("Range") int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            @SuppressLint("Range") String local_uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            File APK = new File(Uri.parse(local_uri).getPath());
                            if (APK.exists()) {
                                //開始由App呼叫安裝
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri apkUri = FileProvider.getUriForFile(Act, "com.zalnetia.iot.cn.fileprovider", APK);
                                    Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    installIntent.setData(apkUri);
                                    Act.startActivity(installIntent);
                                } else {
                                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    installIntent.setDataAndType(Uri.fromFile(APK), "application/vnd.android.package-archive");
                                    Act.startActivity(installIntent);
                                }
                            } else {
                                SM.UIToast("下載失敗");
                            }
                        } else {
                            SM.UIToast("下載失敗");
                        }
                    }
                    c.close();
                }
            } catch (Exception e) {
                SM.UIToast("呼叫安裝失敗");
            } finally {
                // Whatever the outcome, the finally block hides any progress dialog that is still
                // showing.
                SM.SProgressDialog(false, "");
            }
        }
    }

    //清除下載的APK資料夾
    private void AutoDeleteUpdateAPK() {
        try {
            // Removes APKs left by an earlier update. The files are deleted before the folder
            // because File.delete removes only empty directories.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String CBDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                        + File.separator + FolderName + "/" + "APK";
                File Folder = new File(CBDirectoryPath);
                if (Folder.exists()) {
                    File[] APKList = Folder.listFiles();
                    for (File Apk : APKList) Apk.delete();
                    Folder.delete();
                }
            }
        } catch (Exception e) {
            SM.DebugToast("AutoDeleteUpdateAPK\n" + e.getMessage());
        }
    }

    /*SFunc------------------------------------------------------------------------------------  */
    private void SProgressDialogForDownload(final boolean Show, final String Msg) {
        try {
            Act.runOnUiThread(() -> {
                SM.SProgressDialog(Show, Msg);
                // While the download shows its dialog, the Back key asks for confirmation instead
                // of dismissing it; returning true consumes the key.
                if (Show && SM.NPGSDialog != null) {
                    SM.NPGSDialog.setOnKeyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            ConfirmExit("下載未完成");
                            return true;
                        }
                        return false;
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /* Exit Method--------------------------------------------------------------------------------*/
    /* 下載尚未結束點擊back時 */
    private void ConfirmExit(String Title) {
        // Builds a new dialog only when none is showing. Choosing "否" closes just this dialog and
        // the download continues.
        if (CED == null || !CED.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Act);
            builder.setTitle(Title);
            builder.setMessage("確定要離開?");
            builder.setPositiveButton("是", (dialog, which) -> Act.finish());
            builder.setNegativeButton("否", null);
            CED = builder.show();
        }
    }
}
