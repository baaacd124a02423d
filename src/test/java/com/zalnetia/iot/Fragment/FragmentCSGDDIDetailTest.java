/*
 * Logs in, opens a group and then one of its data items, and checks the detail page: real-time
 * values in chart and list, a hex item without chart or range, and chosen ranges paged back
 * through history. The screen size is fixed at 360×760 dp for every test. Rows binds each adapter
 * position itself, so rows scrolled off screen are counted too. TD.TimeRangeHM is static and
 * cleared after each test, so a range chosen in one test does not carry into the next.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;
import com.zalnetia.iot.TD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** A data item's detail: real time from history/instant, and a chosen range paged from history/data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class FragmentCSGDDIDetailTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
        // Static map holding the chosen time range; left filled, it would carry into the next
        // test.
        TD.TimeRangeHM.clear();
    }

    private void OpenItem(String Name) {
        App = new AppDriver();
        // Waits out the welcome dialog, as OpenAccount does.
        App.Idle(1600);
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("一號溫室");
        assertTrue(App.WaitFor(Name, 10000));
        App.Tap(Name);
        // The detail page is ready once its value row shows.
        assertTrue(App.WaitFor("TV_TR_Value", 10000));
    }

    /** The list's rows as their time texts, every row bound as the list binds it. */
    private List<String> Rows() {
        RecyclerView RV = App.Act.findViewById(R.id.RV_TR_Data);
        RecyclerView.Adapter<RecyclerView.ViewHolder> A = (RecyclerView.Adapter<RecyclerView.ViewHolder>) RV.getAdapter();
        List<String> Out = new ArrayList<>();
        for (int P = 0; P < A.getItemCount(); P++) {
            // A new holder of view type 0 for every position, so each row is bound even if off
            // screen; this assumes the list has a single view type.
            RecyclerView.ViewHolder VH = A.createViewHolder(RV, 0);
            A.bindViewHolder(VH, P);
            // Each row is recorded by its update-time text, which the paging test relies on to
            // detect repeats.
            Out.add(((TextView) VH.itemView.findViewById(R.id.TV_TR_UpdateTime)).getText().toString());
        }
        return Out;
    }

    @Test
    public void realTimeValuesInChartAndList() {
        OpenItem("溫度");
        assertEquals("26.5", ((TextView) App.Find("TV_TR_DIValue")).getText().toString());
        assertTrue(App.Screen().contains("更新時間"));
        List<String> Rows = Rows();
        // Five minutes of 30 s samples is 10 points; at least 9 allows for the window's edge.
        assertTrue("about five minutes of 30 s samples", Rows.size() >= 9);
        assertTrue(((LineChart) App.Act.findViewById(R.id.LC_TR_Data)).getData().getEntryCount() >= 9);
    }

    @Test
    public void hexItemWithoutHistoryHasNoChartNorRange() {
        OpenItem("狀態碼");
        assertEquals("0x00A3", ((TextView) App.Find("TV_TR_DIValue")).getText().toString());
        assertEquals(View.GONE, App.Act.findViewById(R.id.LC_TR_Data).getVisibility());
        assertEquals(View.GONE, App.Act.findViewById(R.id.BT_TR_RangeSetting).getVisibility());
    }

    @Test
    public void rangeShorterThanAPageListsOnlyItsRows() {
        OpenItem("濕度");
        App.Tap("BT_TR_RangeSetting");
        App.Tap("IMV_AH_Right2");
        Calendar Start = Calendar.getInstance();
        // Start 30 minutes back; the end keeps the picker's default after its confirm button.
        Start.add(Calendar.MINUTE, -30);
        App.Tap("EDT_ST_StartTime");
        // Sets the open date and time picker to Start.
        FragmentCSGDGroupTest.Pick(App, Start);
        App.Tap("EDT_ST_EndTime");
        App.Tap("確定");
        App.Tap("BT_ST_Send");
        assertTrue(App.WaitFor("顯示所選時間範圍的資料", 10000));
        assertTrue(App.WaitFor("TV_TR_Value", 10000));
        int Rows = Rows().size();
        // 30 minutes of 60 s samples is about 30 rows; 29 to 32 allows for both ends, far short of
        // a full page of 99.
        assertTrue("30 min of 60 s samples, not a page of 99: " + Rows, Rows >= 29 && Rows <= 32);
    }

    @Test
    public void markerShowsTheTimeOfAPointAsTheRealTimeWindowMoves() throws Exception {
        OpenItem("灑水器");
        // At 10 s per sample, 25 s adds two or more points and pushes the oldest out of the
        // window.
        App.Idle(25000);  // 10 s samples: the five minutes shown have moved on by two or more
        LineChart LC = App.Act.findViewById(R.id.LC_TR_Data);
        ILineDataSet Set = LC.getData().getDataSetByIndex(0);
        Entry Earliest = Set.getEntryForIndex(0);
        // Earliest by x value, since entry order is not assumed.
        for (int A = 1; A < Set.getEntryCount(); A++) if (Set.getEntryForIndex(A).getX() < Earliest.getX()) Earliest = Set.getEntryForIndex(A);
        IMarker M = LC.getMarker();
        // Fills the marker for that point without a highlight; its private TimeText is read next.
        M.refreshContent(Earliest, null);
        long Shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(ReflectionHelpers.getField(M, "TimeText")).getTime();
        // 310,000 ms is five minutes plus 10 s of slack.
        assertTrue("the earliest point is within the last five minutes", System.currentTimeMillis() - Shown < 310_000L);
    }

    @Test
    public void chosenRangePagesBackToItsStartWithoutRepeats() {
        OpenItem("濕度");
        App.Tap("BT_TR_RangeSetting");
        App.Tap("最近 6 小時");
        assertTrue(App.WaitFor("顯示所選時間範圍的資料", 10000));
        assertTrue(App.WaitFor("TV_TR_Value", 10000));
        RecyclerView RV = App.Act.findViewById(R.id.RV_TR_Data);
        // Up to 10 scrolls to the last row, each followed by 1.5 s for the next page to load,
        // stopping once the end-of-data text shows.
        for (int A = 0; A < 10 && !App.Screen().contains("沒有更多資料了"); A++) {
            RV.scrollToPosition(RV.getAdapter().getItemCount() - 1);
            App.Idle(1500);
        }
        assertTrue("the end of the range says so", App.Screen().contains("沒有更多資料了"));
        List<String> Rows = Rows();
        // 60 s samples over 6 h, in pages of 99 min walking back from the end
        assertEquals("no row repeats", Rows.size(), new HashSet<>(Rows).size());
        // 6 h of 60 s samples is 360 rows, give or take one at the ends; at 99 per page that is
        // four pages of 99, 99, 99 and 63.
        assertTrue(Rows.size() >= 359 && Rows.size() <= 361);
        // More than 100 chart points means the chart took in rows past the first page.
        assertTrue(((LineChart) App.Act.findViewById(R.id.LC_TR_Data)).getData().getEntryCount() > 100);
    }
}
