package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.p2p.SP2P;
import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The real-time page of one P2P item, opened from the device page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")  // a taller screen, so whole lists show
public class FragmentP2PRealTimeTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    private int Rows() {
        RecyclerView RV = App.Act.findViewById(R.id.RV_RT_Data);
        // An adapter that has not been set yet counts as 0 rows, so the polling loops can call
        // this before any data is bound.
        return RV.getAdapter() == null ? 0 : RV.getAdapter().getItemCount();
    }

    @Test
    public void showsTheValueChartAndListAsTheDeviceSends() {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        App.Tap("濕度");
        P2PSteps.Expect(App, "TV_AH_Topic: 即時資料\nTV_RT_DIName: 濕度");
        // The deadline is 10 s of real time, and the loop idles in 200 ms steps until three rows
        // show or time runs out.
        long End = System.currentTimeMillis() + 10000;
        while (Rows() < 3 && System.currentTimeMillis() < End) App.Idle(200);
        assertTrue("a row a second", Rows() >= 3);
        LineChart Chart = App.Act.findViewById(R.id.LC_RT_Data);
        // This is the double overload with a delta of 1, so the chart may hold one entry more or
        // less than the list has rows: 4 rows against 5 entries passes, 4 against 6 fails.
        assertEquals(Rows(), Chart.getData().getEntryCount(), 1);
        ILineDataSet Line = Chart.getData().getDataSetByIndex(0);
        String Value = ((TextView) App.Act.findViewById(R.id.TV_RT_DIValue)).getText().toString();
        // The value label must match the Y of the chart's newest entry within 0.001, so the label
        // and the last plotted point come from the same sample.
        assertEquals(Float.parseFloat(Value), Line.getEntryForIndex(Line.getEntryCount() - 1).getY(), 0.001);

        // back keeps the session, and the device page goes on with it
        App.Back();
        P2PSteps.Expect(App, "TV_DD_Name: 運轉備註");
        // After Back, the SP2P singleton must still report the device as connected.
        assertTrue(SP2P.getInstance(App.Act).isDeviceConnected());
    }

    @Test
    public void aSilentDeviceEndsInTheTimeoutMessage() throws Exception {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        // The device is dropped before the tap, so the real-time page asks for data and never gets
        // a reply.
        P2PSteps.DropDevice(P2PSteps.DID_01);
        App.Tap("濕度");
        P2PSteps.Expect(App, "等待裝置回應…");
        // This waits up to 40 s for the timeout toast, then expects the app to be back on the
        // device page; on failure it prints the screen dump.
        assertTrue(App.Screen(), App.WaitFor("toast: 等待裝置回應逾時", 40000));
        P2PSteps.Expect(App, "TV_DD_DeviceName: 溫室控制器");
    }

    @Test
    public void theListChangesOnlyWhenItIsToldSo() throws Exception {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        App.Tap("濕度");
        long End = System.currentTimeMillis() + 10000;
        while (Rows() < 2 && System.currentTimeMillis() < End) App.Idle(200);
        // The count is taken once two rows have shown. It must stay the same across the sleep
        // below, because nothing on the main looper runs while the test thread sleeps.
        int Shown = Rows();
        Thread.sleep(2500);   // the device sends meanwhile; the main thread, which tells the list, waits
        assertEquals(Shown, Rows());
    }

    @Test
    public void leftBeforeTheDeviceRepliedThePageLeavesTheNextOneAlone() throws Exception {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        P2PSteps.DropDevice(P2PSteps.DID_01);
        App.Tap("濕度");
        P2PSteps.Expect(App, "TV_AH_Topic: 即時資料");
        App.Back();
        P2PSteps.Expect(App, "TV_DD_Name: 運轉備註");
        // This moves the main looper 31 s forward after the page is left unanswered. The device
        // page that is now shown must get no 逾時 text from the old page's pending work, and must
        // stay in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        App.Idle(2500);
        String Screen = App.Screen();
        assertFalse(Screen, Screen.contains("逾時"));
        assertTrue(Screen, Screen.contains("TV_DD_DeviceName: 溫室控制器"));
    }
}
