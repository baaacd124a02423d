package com.zalnetia.iot.SFunc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.CBMain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import updatestub.UpdateServer;

/**
 * The version and licence check at start (SUpdater) against the update stand-in, and the update
 * prompt and download behind it. This class runs with update-server.example mapped to 127.0.0.1
 * (pom.xml: jdk.net.hosts.file).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder Tmp = new TemporaryFolder();
    private UpdateServer Update;
    private AppDriver App;

    @After
    public void End() throws Exception {
        // A download's polling thread ends first: its busy flag is static, and one still running
        // would keep the next test's download from being polled.
        Field Polling = SUpdater.class.getDeclaredField("DownloadListenerProcessing");
        Polling.setAccessible(true);
        for (int A = 0; A < 100 && App != null && Polling.getBoolean(null); A++) App.Idle(100);
        if (App != null) App.Stop();
        if (Update != null) Update.stop();
    }

    @Test
    public void refusedLicenceClosesTheApp() throws Exception {
        Update = UpdateServer.start(8200);
        App = new AppDriver();
        long End = System.nanoTime() + 10_000_000_000L;
        while (!App.Finishing() && System.nanoTime() < End) App.Idle(100);
        assertTrue("isAuth false closes the app", App.Finishing());
        Object[] Request = Update.getRequests().get(0);
        assertEquals(App.Act.getPackageName(), Request[0]);
        assertEquals("88", new JSONObject((String) Request[1]).getString("ClientVersion"));
    }

    /** The update prompt, as the check shows it when authorized with an APPVersion above 88, and
     * its 更新 tapped; returns the id of the download that this starts. */
    private long UpdateFromPrompt() throws Exception {
        Field SU = CBMain.class.getDeclaredField("SU");
        SU.setAccessible(true);
        Method Prompt = SUpdater.class.getDeclaredMethod("ProgramVersionTooOldDialog", String.class);
        Prompt.setAccessible(true);
        Prompt.invoke(SU.get(App.Act), "http://update-server.example/CBP2P.apk");
        assertTrue(App.WaitFor("程式版本過舊", 10000));
        App.Tap("更新");
        Cursor C = ((DownloadManager) App.Act.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(C.moveToFirst());
        return C.getLong(C.getColumnIndex(DownloadManager.COLUMN_ID));
    }

    private ShadowDownloadManager.ShadowRequest Request(long ID) {
        return shadowOf(shadowOf((DownloadManager) App.Act.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(ID));
    }

    @Test
    public void failedDownloadClosesItsProgress() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Tmp.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(Tmp.getRoot().toPath());
        App = new AppDriver();
        ShadowDownloadManager.ShadowRequest R = Request(UpdateFromPrompt());
        R.setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(App.WaitFor("程式下載中...", 10000));
        R.setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(App.Screen(), App.Until(() -> !App.Screen().contains("程式下載中")));
    }

    @Test
    public void updatePromptDownloadsAndInstalls() throws Exception {
        // A phone's shared storage: Download lies under the external storage directory.
        Path Storage = Tmp.getRoot().toPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(Storage);
        File APK = new File(Storage.toFile(), "Download/CloudBridging/APK/CBP2P.apk");
        APK.getParentFile().mkdirs();
        assertTrue(APK.createNewFile());
        App = new AppDriver();  // no update server is listening: the check retries quietly
        assertFalse("the APK of an earlier update is deleted at start", APK.exists());

        long ID = UpdateFromPrompt();
        ShadowDownloadManager.ShadowRequest R = Request(ID);
        assertEquals("http://update-server.example/CBP2P.apk", R.getUri().toString());
        assertEquals(APK, new File(R.getDestination().getPath()));
        R.setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(App.WaitFor("程式下載中...", 10000));

        // The download manager finishes: the file is in place and the broadcast goes out.
        APK.getParentFile().mkdirs();
        assertTrue(APK.createNewFile());
        R.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        App.Act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ID));
        Intent Install = null;
        for (int A = 0; A < 100 && Install == null; A++) {
            App.Idle(100);
            Install = shadowOf(App.Act.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, Install.getAction());
        assertEquals(Uri.parse("content://com.zalnetia.iot.cn.fileprovider/apk/CBP2P.apk"), Install.getData());
    }
}
