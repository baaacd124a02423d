/*
 * Each test starts LoopbackPdf and an AppDriver, opens PdfViewActivity through Open with an Intent
 * carrying title and url, and checks the pager, the toast or the back arrow. Open captures the
 * Intent the app's activity started and checks that the manifest resolves it. It then builds the
 * activity with Robolectric and polls until pages or a toast appear. End tears down the activity,
 * the app and the server, in that order.
 */
package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** PdfViewActivity, opened from CBMain by an Intent with extras "title" and "url". */
@RunWith(RobolectricTestRunner.class)
public class PdfViewActivityTest {
    private LoopbackPdf Server;
    private AppDriver App;
    private ActivityController<PdfViewActivity> Pdf;

    @Before
    public void Start() throws Exception {
        Server = new LoopbackPdf();
        App = new AppDriver();
    }

    @After
    public void End() {
        // Pdf stays null when a test never reached Open.
        if (Pdf != null) Pdf.pause().stop().destroy();
        App.Stop();
        Server.Stop();
    }

    /** Opens the screen as a caller does, then waits until the pager is shown or a toast is. */
    private PdfViewActivity Open(String Url) {
        App.Act.startActivity(new Intent(App.Act, PdfViewActivity.class).putExtra("title", "使用手冊").putExtra("url", Url));
        // Under Robolectric, startActivity only records the Intent; it is taken back here and
        // launched below.
        Intent Started = shadowOf(App.Act).getNextStartedActivity();
        assertNotNull("declared in the manifest", App.Act.getPackageManager().resolveActivity(Started, 0));
        Pdf = Robolectric.buildActivity(PdfViewActivity.class, Started).setup();
        ViewGroup Layout = Pdf.get().findViewById(R.id.layout);
        // This tries at most 200 rounds of 50 ms, about 10 s, until the layout has a child or any
        // toast has shown. It returns either way, and the test asserts which of the two happened.
        for (int A = 0; A < 200 && Layout.getChildCount() == 0 && ShadowToast.getTextOfLatestToast() == null; A++) App.Idle(50);
        return Pdf.get();
    }

    @Test
    public void downloadsThePdfAndPagesThroughIt() {
        PdfViewActivity Act = Open(Server.Url("/manual.pdf"));
        assertEquals("使用手冊", ((TextView) Act.findViewById(R.id.TV_AH_Topic)).getText().toString());
        // The pager is expected as the first child that the activity adds to the layout.
        ViewPager Pager = (ViewPager) ((ViewGroup) Act.findViewById(R.id.layout)).getChildAt(0);
        assertEquals(2, Pager.getAdapter().getCount());
        // With smooth scroll off, the page switches at once; index 1 is the second page, so its
        // label reads 第 2 / 2 頁.
        Pager.setCurrentItem(1, false);
        App.Idle(100);
        assertEquals("第 2 / 2 頁", ((TextView) Pager.getChildAt(Pager.getCurrentItem())).getText().toString());
        // A successful download shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadShowsTheMessageAndNoPages() {
        PdfViewActivity Act = Open(Server.Url("/missing.pdf"));
        assertEquals("下載失敗 HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) Act.findViewById(R.id.layout)).getChildCount());
    }

    @Test
    public void backArrowClosesTheScreen() {
        PdfViewActivity Act = Open(Server.Url("/manual.pdf"));
        Act.findViewById(R.id.IMV_AH_Left).performClick();
        assertTrue(Act.isFinishing());
    }
}
