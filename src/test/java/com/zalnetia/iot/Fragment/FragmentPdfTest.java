package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.LoopbackPdf;
import com.zalnetia.iot.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FragmentPdf, hosted in CBMain by a caller over the account page. CBMain.ChangePage has no case
 * for it, so the caller sets the page JOB through ChangePage and puts the fragment into LN_Frame
 * itself, with the arguments ChangePage would give it.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPdfTest {
    private LoopbackPdf Server;
    private AppDriver App;

    @Before
    public void Start() throws Exception {
        Server = new LoopbackPdf();
        App = new AppDriver();
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("IMV_AH_Left");
        assertTrue(App.WaitFor("TV_ACC_Email", 10000));
    }

    @After
    public void End() {
        App.Stop();
        Server.Stop();
    }

    private void Host(String Url) throws Exception {
        JSONObject JOB = new JSONObject().put("GoPageID", R.layout.fragment_pdf)
                .put("IntentJOB", new JSONObject().put("Title", "使用手冊").put("GoURL", Url));
        App.Act.ChangePage(JOB);
        Bundle Args = new Bundle();
        Args.putString("IntentJOB", JOB.toString());
        FragmentPdf Pdf = new FragmentPdf();
        Pdf.setArguments(Args);
        App.Act.getSupportFragmentManager().beginTransaction().replace(R.id.LN_Frame, Pdf).commit();
        App.Idle(200);
    }

    @Test
    public void downloadsThePdfAndPagesThroughIt() throws Exception {
        Host(Server.Url("/manual.pdf"));
        assertTrue(App.WaitFor("第 1 / 2 頁", 10000));
        assertTrue(App.Screen().contains("TV_AH_Topic: 使用手冊"));
        assertTrue(App.Screen().contains("第 2 / 2 頁"));
    }

    @Test
    public void failedDownloadShowsTheMessageAndNoPages() throws Exception {
        Host(Server.Url("/missing.pdf"));
        assertTrue(App.WaitFor("下載失敗 HTTP 404", 10000));
        assertTrue(App.Screen().contains("TV_AH_Topic: 使用手冊"));
        assertEquals(0, ((ViewGroup) App.Act.findViewById(R.id.layout)).getChildCount());
    }

    @Test
    public void backArrowClosesTheScreen() throws Exception {
        Host(Server.Url("/manual.pdf"));
        assertTrue(App.WaitFor("第 1 / 2 頁", 10000));
        App.Tap("IMV_AH_Left");
        // Back goes one step in CBMain's history, whose top is the host page: the group list shows.
        assertTrue(App.WaitFor("TV_AH_Topic: 雲端服務", 10000));
        assertFalse(App.Screen().contains("第 1 / 2 頁"));
        assertFalse(App.Act.getSupportFragmentManager().findFragmentById(R.id.LN_Frame) instanceof FragmentPdf);
    }
}
