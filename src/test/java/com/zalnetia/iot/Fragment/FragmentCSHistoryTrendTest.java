/*
 * Robolectric tests of the history trend page, where each RecyclerView row holds a LineChart for
 * one group, a button for each series and the graph's own time range. OpenTrends logs in and
 * switches to the trend tab. Row, Chart and Text read from the row at a given adapter position.
 * End stops the driver and clears the static TD.TimeRangeHM.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;
import com.zalnetia.iot.TD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** The history trend: graph/list with their series (溫濕度: 溫度, 濕度; 水位與幫浦: 水位, 抽水幫浦). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class FragmentCSHistoryTrendTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
        TD.TimeRangeHM.clear();
    }

    private View Row(int Pos) {
        RecyclerView RV = App.Act.findViewById(R.id.RV_CS_HT_Trend);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws for positions off screen.
        return RV.findViewHolderForAdapterPosition(Pos).itemView;
    }

    private LineChart Chart(int Pos) {
        return Row(Pos).findViewById(R.id.LC_HT_Data);
    }

    private String Text(int Pos, int Id) {
        return ((TextView) Row(Pos).findViewById(Id)).getText().toString();
    }

    @Test
    public void graphsWithSeriesHiddenAndShownAndARangePerGraph() {
        OpenTrends();
        assertEquals("溫度", Text(0, R.id.BT_HT_DI_A));
        assertEquals("濕度", Text(0, R.id.BT_HT_DI_B));
        assertEquals("抽水幫浦", Text(1, R.id.BT_HT_DI_B));
        assertEquals(View.INVISIBLE, Row(0).findViewById(R.id.BT_HT_DI_C).getVisibility());
        // Both 溫度 and 濕度 are drawn at first, 溫度 first in red.
        assertEquals(2, Chart(0).getData().getDataSetCount());
        assertEquals(Color.parseColor("#E53935"), Chart(0).getData().getDataSetByIndex(0).getColor());

        ILineDataSet Pump = Chart(1).getData().getDataSetByIndex(1);
        Set<Float> PumpValues = new HashSet<>();
        // The distinct y values of the pump series must be exactly 0 and 1.
        for (int A = 0; A < Pump.getEntryCount(); A++) PumpValues.add(Pump.getEntryForIndex(A).getY());
        assertEquals("the pump's on and off over a day", new HashSet<>(java.util.Arrays.asList(0f, 1f)), PumpValues);

        // Tapping 溫度 hides it, leaving 濕度, whose blue is now data set 0.
        App.Tap("BT_HT_DI_A");
        // The chart is rebuilt after the tap, so the loop is idled before it is read.
        App.Idle(300);
        assertEquals(1, Chart(0).getData().getDataSetCount());
        assertEquals(Color.parseColor("#1E88E5"), Chart(0).getData().getDataSetByIndex(0).getColor());
        assertEquals("the other graph keeps its series", 2, Chart(1).getData().getDataSetCount());
        // A second tap shows 溫度 again.
        App.Tap("BT_HT_DI_A");
        App.Idle(300);
        assertEquals(2, Chart(0).getData().getDataSetCount());

        String DayStart = Text(1, R.id.EDT_HT_StartTime);
        // The click goes to row 1's own button, so the range menu belongs to the second graph.
        Row(1).findViewById(R.id.BT_HT_SelectTime).performClick();
        App.Idle(300);
        // A graph's menu has no option to remove its range.
        assertFalse("a graph's range can't be cleared", App.Screen().contains("不限時間"));
        App.Tap("最近 6 小時");
        assertTrue(App.WaitFor("水位與幫浦", 10000));
        App.Idle(1500);
        assertNotEquals(DayStart, Text(1, R.id.EDT_HT_StartTime));
        assertEquals("the other graph keeps its day", DayStart, Text(0, R.id.EDT_HT_StartTime));
        // Counting in seconds, 6 h is 21 600, while the untouched first graph still spans more
        // than 23 h, or 82 800.
        assertTrue(Chart(1).getXAxis().getAxisMaximum() <= 6 * 3600);
        assertTrue(Chart(0).getXAxis().getAxisMaximum() > 23 * 3600);
    }

    private void OpenTrends() {
        App = new AppDriver();
        App.Idle(1600);
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("BT_AH_IndicatorB");
        assertTrue(App.WaitFor("水位與幫浦", 10000));
        // The extra idle lets the rows bind their charts before the tests read them.
        App.Idle(500);
    }

    @Test
    public void hidingTheFirstSeriesCentresTheValueAxisOnTheOthers() {
        OpenTrends();
        App.Tap("BT_HT_DI_A");
        App.Idle(300);
        ILineDataSet Humidity = Chart(0).getData().getDataSetByIndex(0);
        YAxis Axis = Chart(0).getAxisLeft();
        // With 濕度 ranging from 60 to 80, Middle is 70, and an axis from 40 to 100 has the same
        // centre; a gap of up to 1 is allowed.
        float Middle = (Humidity.getYMin() + Humidity.getYMax()) / 2;
        assertEquals(Middle, (Axis.getAxisMinimum() + Axis.getAxisMaximum()) / 2, 1f);
    }

    @Test
    public void aRefreshKeepsTheSearchResults() throws Exception {
        OpenTrends();
        // The search dialog here is used without choosing an option, searching for 水位.
        App.Tap("IMV_AH_Right");
        App.Type("EDT_DS_Search", "水位");
        App.Done("EDT_DS_Search");
        assertTrue(App.WaitFor("TV_AH_Topic: 搜尋結果", 10000));
        // What the pull gesture ends in: the spinner shows and the layout's listener runs.
        SwipeRefreshLayout SR = App.Act.findViewById(R.id.SR_CS_HT_Trend);
        Field Listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        Listener.setAccessible(true);
        SR.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) Listener.get(SR)).onRefresh();
        // Until waits for the spinner to go off, which marks the reload as done.
        assertTrue(App.Until(() -> !SR.isRefreshing()));
        App.Idle(300);
        String S = App.Screen();
        // After the reload, the results still show only the matching graph, and the header still
        // reads 搜尋結果.
        assertTrue(S, S.contains("TV_AH_Topic: 搜尋結果") && S.contains("水位與幫浦") && !S.contains("溫濕度"));
    }
}
