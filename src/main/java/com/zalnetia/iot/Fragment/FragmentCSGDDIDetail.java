/*
 * Shows one data item: its latest value, a line chart and a scrollable list of readings. A
 * background loop polls the instant-value endpoint about every 3 seconds until the view is
 * destroyed. When a manual time range for this item was saved in TD.TimeRangeHM, the chart instead
 * shows that whole range. The list then shows history for the range and pages further back as the
 * user scrolls. onCreateView must bind the views before onActivityCreated starts the loop, because
 * InitGetHistory writes to them and sets DataItemIDJA, DataItemType and UpdatePeriod for every
 * later request. The worker threads share TimeRangeJOB, CSMillis/CEMillis, isFetching, TRAdapter
 * and the loop flags with the main thread, and they change views only through main-looper posts.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.SFunc.STrend;
import com.zalnetia.iot.TD;
import com.github.mikephil.charting.charts.LineChart;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs in two modes chosen once at start. In real-time mode the list and chart are replaced on
 * every poll. In range mode the polling loop only refreshes the value text, while the list grows
 * backwards in windows of ListGapMillis.
 */
public class FragmentCSGDDIDetail extends Fragment {

    /**
     * Host activity; it supplies the shared header views, the intent data (GetIntentJOB) and page
     * navigation, and is null when the fragment is not attached.
     */
    private CBMain Act;
    private SMethods SM;
    private STrend ST;
    /**
     * Built lazily by the first NotifyRVUpdate call; later calls only swap its rows, so the layout
     * manager and scroll listener are attached just once.
     */
    private RVAdapter TRAdapter;
    private LinearLayoutManager LLM;
    /**
     * Created together with TRAdapter; Get_History_Handler resets it after every history fetch so
     * that scrolling can trigger the next page.
     */
    private EndlessRecyclerViewScrollListener REVSListener;

    /**
     * One-element array holding MainDataItemID, sent as "dataitems" by both the instant and the
     * history requests.
     */
    private JSONArray DataItemIDJA;
    private JSONObject TimeRangeJOB;

    /**
     * Seconds between samples, read from the intent's "update_period" and forced to 30 when
     * missing or not positive; it sizes ListGapMillis and is the unit for list history requests.
     */
    private int UpdatePeriod = 30;
    /**
     * CSMillis..CEMillis is the window the list last requested in range mode, and ListGapMillis is
     * its width; onLoadMore moves the window back one width at a time.
     */
    private long CSMillis, CEMillis, ListGapMillis;  // For Get History
    private String MainDataItemID;

    private boolean TimeRangeSelected = false;
    private int DataItemType = 0; // 0 = Number, 1 = On/Off, 2 = Hex
    /**
     * Loop condition of the polling thread; clearing it in onDestroyView stops the loop after the
     * current pass.
     */
    private boolean RunGetTask = false;
    /**
     * Set by pull-to-refresh so the polling thread stops waiting and polls at once; the loop's
     * finally block clears it after every pass.
     */
    private boolean EscapeSleep = false;

    /**
     * Reused by the polling thread for UpdateTimeRange, which moves it back five minutes, so each
     * use first resets it with setTimeInMillis.
     */
    private final Calendar Cal = Calendar.getInstance();

    // view
    private TextView TV_TR_DIName, TV_TR_DIValue, TV_TR_UpdateTime, TV_TR_NoValue;
    private LineChart LC_TR_Data;
    private RecyclerView RV_TR_Data;
    private SwipeRefreshLayout SR_TR_Main;
    private EditText EDT_TR_StartTime, EDT_TR_EndTime;
    private Button BT_TR_RangeSetting;
    private LinearLayout LN_TR_List;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so none
     * of the state is passed in here.
     */
    public FragmentCSGDDIDetail() { }

    /**
     * Sets up the header and views only when an activity is attached; the no-data and time-range
     * views are filled in later by the polling setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cs_gd_di_detail, container, false);

        Act = (CBMain) getActivity();

        if(Act != null){

            SM = Act.SM;
            SetHeader(Act, SM);

            // 綁定 view
            FindViews(view);
            ViewShowHandler();
        }

        return view;
    }

    /**
     * Polling starts here rather than in onCreateView so that every view FindViews binds already
     * exists when InitGetHistory and the thread touch them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StartGetTask();
    }

    /**
     * Stopping the loop first ends the polling thread after its current pass. Nulling the
     * adapter's rows makes a history fetch still in flight skip its merge, because
     * Get_History_Handler checks DataJA for null.
     */
    @Override
    public void onDestroyView() {
        RunGetTask = false;
        if(TRAdapter != null){
            TRAdapter.DataJA = null;
        }
        super.onDestroyView();
    }

    /**
     * Reuses the activity's shared header: it sets the title, routes the left icon to BackPrePage
     * and keeps the calendar icon hidden on this page.
     */
    public void SetHeader(final CBMain Act, SMethods SM){

        Act.TV_AH_Topic.setText(SM.IDStr(R.string.CS_GD_DI_Header_Name));

        /* Header Left */
        ImageView IMV_Left = Act.IMV_AH_Left;
        IMV_Left.setImageResource(R.drawable.ic_back);
        IMV_Left.setOnClickListener(v -> BackPrePage());

        /* Header Right */
        ImageView IMV_Right2 = Act.IMV_AH_Right2;
        IMV_Right2.setImageResource(R.drawable.ic_calendar);
        IMV_Right2.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes this item's saved range from TD.TimeRangeHM before leaving, so a later visit does
     * not pick it up in TimeRangeReader.
     */
    public void BackPrePage(){
        if(MainDataItemID != null && MainDataItemID.length() > 0){
            if(TD.TimeRangeHM.get(MainDataItemID) != null){
                TD.TimeRangeHM.remove(MainDataItemID);
            }
        }
        SM.SProgressDialog();
        Act.BackPrePage();
    }


    /**
     * Binds views and wires the three touch actions: pull-to-refresh, tap to clear the chart
     * highlight, and the range button.
     */
    private void FindViews(View view){

        TV_TR_DIName = view.findViewById(R.id.TV_TR_DIName);
        TV_TR_DIValue = view.findViewById(R.id.TV_TR_DIValue);
        TV_TR_UpdateTime = view.findViewById(R.id.TV_TR_UpdateTime);
        TV_TR_NoValue = view.findViewById(R.id.TV_TR_NoValue);

        EDT_TR_StartTime = view.findViewById(R.id.EDT_TR_StartTime);
        EDT_TR_EndTime = view.findViewById(R.id.EDT_TR_EndTime);

        LC_TR_Data = view.findViewById(R.id.LC_TR_Data);
        LN_TR_List = view.findViewById(R.id.LN_TR_List);
        RV_TR_Data = view.findViewById(R.id.RV_TR_Data);

        // Set SwipeRefreshLayout
        SR_TR_Main = view.findViewById(R.id.SR_TR_Main);
        // The listener only raises a flag; the polling thread sees it within 500 ms, polls again
        // and then stops the spinner in its finally block.
        SR_TR_Main.setOnRefreshListener(() -> EscapeSleep = true);

        BT_TR_RangeSetting = view.findViewById(R.id.BT_TR_RangeSetting);

        // 清除highlight
        View LN_TR_Main = view.findViewById(R.id.LN_TR_Main);
        // Tapping the page background removes any value marker the user selected on the chart.
        LN_TR_Main.setOnClickListener(v -> LC_TR_Data.highlightValues(null));

        // 進入SelectTime page
        BT_TR_RangeSetting.setOnClickListener(v -> {
            try {

                // Asks the activity to open the time selection page, telling it through the intent
                // data which page to return to and which item's range to edit.
                JSONObject TmpJOB = Act.GetFragmentTmpJOB();
                TmpJOB.put("GoPageID", R.layout.fragment_selectcommontime);

                JSONObject IntentJOB = Act.GetIntentJOB();
                String TimeID = SM.JSONStrGetter(IntentJOB, "DataItemID");
                IntentJOB.put("FromPage", R.layout.fragment_cs_gd_di_detail);
                IntentJOB.put("TimeID", TimeID);

                // Publishes the current range under the item id so the selection page starts from
                // it. On return, TimeRangeReader uses it only if that page marked it "Manual".
                TD.TimeRangeHM.put(TimeID, TimeRangeJOB);

                Act.ChangePage(TmpJOB);

            }catch (Exception e){
                SM.UIToast(R.string.CM_Error_PrepareData);
                SM.DebugToast("BT_HT_SelectTime", e.getMessage());
            }
        });

    }

    /**
     * Applies two intent flags once: a false "history_enable" removes the range button, and any
     * "cloud_status" other than 2 shows a network warning toast.
     */
    private void ViewShowHandler(){

        JSONObject JOB = Act.GetIntentJOB();

        if(!SM.JSONBoolGetter(JOB, "history_enable")){
            BT_TR_RangeSetting.setVisibility(View.GONE);
        }

        if(SM.JSONIntGetter(JOB, "cloud_status") != 2){
            SM.UIToast(R.string.CS_GD_DI_Status_NetErr);
        }
    }

    /**
     * Called from worker threads, so all view changes are posted to the main looper. With no data,
     * real-time mode keeps the chart because the loop draws a flat line from the intent value,
     * while history mode hides it.
     */
    private void HaveValueHandler(boolean HaveData, boolean RealTimeMode){

        new Handler(Looper.getMainLooper()).post(() -> {

            if(HaveData){ // 有資料

                TV_TR_NoValue.setVisibility(View.GONE);
                LN_TR_List.setVisibility(View.VISIBLE);
                // Hex items never get a chart, so showing data must not reveal it.
                if(DataItemType != 2){
                    LC_TR_Data.setVisibility(View.VISIBLE);
                }

            }else{ // 無資料

                LN_TR_List.setVisibility(View.GONE);
                TV_TR_NoValue.setVisibility(View.VISIBLE);

                if(RealTimeMode){
                    LC_TR_Data.setVisibility(View.VISIBLE);
                    TV_TR_NoValue.setText(R.string.CS_GD_DI_RealTime_NoValue);
                }else{
                    LC_TR_Data.setVisibility(View.GONE);
                    TV_TR_NoValue.setText(R.string.CS_GD_DI_History_NoValue);
                }
            }
        });
    }

    /**
     * Prepares the mode, and in range mode starts the first chart and list fetches, then launches
     * the polling thread.
     */
    private void StartGetTask(){

        RunGetTask = true;

        SM.SProgressDialog(true, R.string.CM_Loading, 0);
        JSONObject InitializeJOB = InitGetHistory();

        // An empty result means InitGetHistory found no DataItemID or failed. The page leaves
        // after one second, which gives its error toast time to appear.
        if(InitializeJOB.length() == 0){
            new Handler().postDelayed(this::BackPrePage, 1000);
            return;
        }

        TimeRangeSelected = SM.JSONBoolGetter(InitializeJOB, "TimeRangeSelected");
        DataItemIDJA = SM.JAGetter(InitializeJOB, "DataItemIDJA");

        // Get History initial
        float Count = (float)99/((float)60/UpdatePeriod);
        ListGapMillis = (long)(Count*60000);

        // Range mode sends the whole range to the chart (skipped for hex) but only the newest
        // window to the list.
        if(TimeRangeSelected){ // 選定日期畫面

            if(DataItemType != 2){
                FetchTrendRangeHistory();
            }

            // 取得資料
            CEMillis = TD.GetDateTimeMillis(SM, TimeRangeJOB, "E");
            // For a 10:00–12:00 range with the 49.5 min window, CSMillis becomes 11:10:30; a range
            // shorter than the window starts at its own start time.
            CSMillis = Math.max(CEMillis - ListGapMillis, TD.GetDateTimeMillis(SM, TimeRangeJOB, "S"));

            Get_History_Handler(
                    SM.MillisToSecStr(CSMillis),
                    SM.MillisToSecStr(CEMillis),
                    true
            );

            SM.UIToast(R.string.CS_GD_DI_Trend_Hint_SelectedRange);
        }

        // Hex values are shown only as text and in the list, so the chart is hidden for them in
        // both modes.
        LC_TR_Data.setVisibility((DataItemType == 2)? View.GONE : View.VISIBLE);

        new Thread(){
            @Override
            public void run() {
                super.run();

                // Each pass fetches instant values, updates the value text, and in real-time mode
                // the list, chart and range text, then waits until about 3 seconds have passed
                // since its start.
                while (RunGetTask){

                    try{

                        // parameter
                        long Start = System.currentTimeMillis();

                        // Returns an empty array on any request or server error, which the else
                        // branch below treats like "no readings".
                        JSONArray RealTimeJA = Get_InstantVal();

                        if(RealTimeJA.length() > 0){

                            JSONArray TrendJA = new JSONArray();
                            // Reversing puts the last element of the server array first; that
                            // element is read as the newest reading, and the list shows rows in
                            // this newest-first order.
                            for(int i = RealTimeJA.length()-1 ; i >= 0 ; i--){
                                TrendJA.put(RealTimeJA.getJSONObject(i));
                            }

                            // UI更新
                            JSONObject LastJOB = TrendJA.getJSONObject(0);
                            // Server times are in seconds, and MillisToTime takes milliseconds.
                            long UpdateTime = SM.JSONLongGetter(LastJOB, "time")*1000;

                            final String Time = SM.IDStr(R.string.CS_GD_DI_Trend_Title_UpdateTime) + " : " + SM.MillisToTime(String.valueOf(UpdateTime), "Both");
                            final String Value = ValueFormatHandler(SM, DataItemType, SM.JSONStrGetter(LastJOB, "value"));

                            new Handler(Looper.getMainLooper()).post(() -> {
                                TV_TR_DIValue.setText(Value);
                                TV_TR_UpdateTime.setText(Time);
                            });

                            // One reading alone cannot draw a line, so a copy of it stamped five
                            // minutes before this pass is put in front, giving a flat line over
                            // the window. NewJOB is a reparsed copy because index 0 is overwritten
                            // next.
                            if(RealTimeJA.length() == 1){

                                JSONObject NewJOB = new JSONObject(SM.JOBGetter(RealTimeJA, 0).toString());
                                Object LastValue = NewJOB.get("value");

                                long Time5MinsAgo = (Start/1000)-300;
                                JSONObject TmpJOB = new JSONObject();
                                TmpJOB.put("time", Time5MinsAgo);
                                TmpJOB.put("value", LastValue);

                                // put(0, …) replaces the only element and the append restores the
                                // reading, giving [copy at Start−300 s, reading].
                                RealTimeJA.put(0, TmpJOB);
                                RealTimeJA.put(NewJOB);
                            }

                            // Only real-time mode replaces the list and chart and moves
                            // TimeRangeJOB to the last five minutes, so that opening the range
                            // page starts from what is on screen.
                            if(!TimeRangeSelected){ // 即時資料畫面
                                NotifyRVUpdate(TrendJA);
                                UpdateTrend(RealTimeJA);

                                Cal.setTimeInMillis(Start);
                                UpdateTimeRange(Cal);
                            }

                        }else{

                            // With no readings, real-time mode still draws a flat line from the
                            // intent's last "value" across the past five minutes.
                            if(!TimeRangeSelected){
                                JSONObject JOB = Act.GetIntentJOB();

                                String LastValue = SM.JSONStrGetter(JOB, "value");
                                // This local copy shadows the field and is read fresh from the
                                // intent on every pass, with the same fallback of 30 seconds.
                                int UpdatePeriod = SM.JSONIntGetter(JOB, "update_period", 30);
                                if(UpdatePeriod <= 0){
                                    UpdatePeriod = 30;
                                }

                                // For a 30 s period this gives 10 points at Start−300, −270, … −30
                                // s; periods over 300 s give 0 points and an empty chart.
                                int Num = 300/UpdatePeriod;
                                long Time = (Start/1000) - 300;
                                JSONArray ValueJA = new JSONArray();
                                for(int i = 0 ; i < Num ; i++){

                                    JSONObject ValueJOB = new JSONObject();
                                    ValueJOB.put("time", Time);
                                    ValueJOB.put("value", LastValue);
                                    ValueJA.put(ValueJOB);

                                    Time += UpdatePeriod;
                                }

                                UpdateTrend(ValueJA);
                                Cal.setTimeInMillis(Start);
                                UpdateTimeRange(Cal);
                            }
                        }

                        // In range mode the first history fetch sets the no-data view instead, so
                        // the loop leaves it alone.
                        if(!TimeRangeSelected){
                            HaveValueHandler(RealTimeJA.length() > 0, true);
                        }
                        SM.SProgressDialog();

                        // Wait up to 3 seconds, or until a refresh is requested
                        while ((System.currentTimeMillis() - Start) < 3000) {
                            sleep(500);
                            if (EscapeSleep) {
                                break;
                            }
                        }

                    }catch (Exception e){
                        // A failing pass is only logged; the loop goes on to the next pass, since
                        // RunGetTask is unchanged.
                        e.printStackTrace();

                    }finally {
                        // Runs after every pass, failed or not, so a pending refresh request and
                        // the spinner never stay set.
                        EscapeSleep = false;
                        SM.SProgressDialog();
                        new Handler(Looper.getMainLooper()).post(() -> SR_TR_Main.setRefreshing(false));
                    }
                }
            }
        }.start();
    }

    /**
     * Sets MainDataItemID, UpdatePeriod and DataItemType, loads or resets TimeRangeJOB, and shows
     * the item name and the intent's value. It returns {DataItemIDJA, TimeRangeSelected}, or an
     * empty object when the id is missing or a step throws.
     */
    private JSONObject InitGetHistory(){

        JSONObject InitJob = new JSONObject();

        try{

            JSONObject JOB = Act.GetIntentJOB();
            MainDataItemID = SM.JSONStrGetter(JOB, "DataItemID");

            // The -1 default sends a missing "update_period" through the same fallback as zero or
            // negative values, giving 30.
            UpdatePeriod = SM.JSONIntGetter(JOB, "update_period", -1);
            if(UpdatePeriod <= 0){
                UpdatePeriod = 30;
            }

            if(MainDataItemID.length() > 0){

                JSONArray ALLDataItemIDJA = new JSONArray();
                ALLDataItemIDJA.put(MainDataItemID);
                InitJob.put("DataItemIDJA", ALLDataItemIDJA);

                boolean TimeRangeSelected = TimeRangeReader(MainDataItemID);
                InitJob.put("TimeRangeSelected", TimeRangeSelected);

                // The type string sets the value code: "Boolean" or "Bit" (compared by SM.SEquals)
                // gives 1, any type containing "HEX" in any case, such as "Hex16", gives 2, and
                // everything else is numeric.
                String Type = SM.JSONStrGetter(JOB, "Type");

                // Set Data Value Type
                if(SM.SEquals(Type, "Boolean", "Bit")){
                    DataItemType = 1;

                }else if(Type.toUpperCase().contains("HEX")){
                    DataItemType = 2;

                }else{
                    DataItemType = 0;
                }

                // 即時資料
                TV_TR_DIName.setText(SM.JSONStrGetter(JOB, "DIName"));
                // Shows the intent's raw value until the first poll replaces it with the formatted
                // one.
                TV_TR_DIValue.setText(SM.JSONStrGetter(JOB, "value"));

            }else{
                SM.UIToast(R.string.CM_Error_LostInfo);
            }

        }catch (Exception e){
            SM.UIToast(R.string.CM_Error_PrepareData);
        }

        return InitJob;
    }

    /**
     * A saved range is used only when all four checks pass: it belongs to this item, it was made
     * for this page, both dates are valid, and its Type is "Manual". Otherwise TimeRangeJOB is
     * reset to an "Auto" last-five-minutes range and false is returned.
     */
    private boolean TimeRangeReader(String IntentDataItemID) throws Exception{

        // The returned object is kept and, when rejected, filled in place by InitTimeRangeJOB
        // rather than replaced.
        TimeRangeJOB = TD.GetTimeRangeJOB(IntentDataItemID);

        String DataItemID = SM.JSONStrGetter(TimeRangeJOB, "DataItemID");
        String Type = SM.JSONStrGetter(TimeRangeJOB, "Type");
        int PageID = SM.JSONIntGetter(TimeRangeJOB, "PageID");

        // 檢查是否相符
        boolean CanUseJOB = IntentDataItemID.equals(DataItemID);
        // 檢查Page是否相符
        CanUseJOB = CanUseJOB && PageID == R.layout.fragment_cs_gd_di_detail;
        // 檢查時間格式
        CanUseJOB = CanUseJOB && TD.DateTimeChecker(SM, TimeRangeJOB, "S") &&
                TD.DateTimeChecker(SM, TimeRangeJOB, "E");
        // 檢查是否為手動
        CanUseJOB = CanUseJOB && Type.equals("Manual");

        // A "Manual" range forces range mode, and its start and end are shown in the two date
        // fields.
        if(CanUseJOB){ // 相符，顯示日期區間

            EDT_TR_StartTime.setText(TD.GetDateTimeStr(SM, TimeRangeJOB, "S"));
            EDT_TR_EndTime.setText(TD.GetDateTimeStr(SM, TimeRangeJOB, "E"));

            return true;

        }else{ // 不相符，初始化

            InitTimeRangeJOB(IntentDataItemID);

            return false;
        }
    }

    /**
     * Writes end = now and start = now − 5 minutes into TimeRangeJOB. Calendar.add carries over
     * date boundaries, so 00:03 gives a start of 23:58 on the previous day.
     */
    private void InitTimeRangeJOB(String IntentDataItemID) throws Exception {

        TimeRangeJOB.put("TimeID", IntentDataItemID);
        TimeRangeJOB.put("DataItemID", IntentDataItemID);
        TimeRangeJOB.put("PageID", R.layout.fragment_cs_gd_di_detail);
        TimeRangeJOB.put("Type", "Auto");

        final Calendar Cal = Calendar.getInstance();
        TimeRangeJOB.put("EYear", Cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so one is added to store months as 1–12; UpdateTimeRange
        // does the same.
        TimeRangeJOB.put("EMonth", Cal.get(Calendar.MONTH)+1);
        TimeRangeJOB.put("EDay", Cal.get(Calendar.DATE));
        TimeRangeJOB.put("EHour", Cal.get(Calendar.HOUR_OF_DAY));
        TimeRangeJOB.put("EMinute", Cal.get(Calendar.MINUTE));
        TimeRangeJOB.put("ESec", Cal.get(Calendar.SECOND));

        Cal.add(Calendar.MINUTE, -5);
        TimeRangeJOB.put("SYear", Cal.get(Calendar.YEAR));
        TimeRangeJOB.put("SMonth", Cal.get(Calendar.MONTH)+1);
        TimeRangeJOB.put("SDay", Cal.get(Calendar.DATE));
        TimeRangeJOB.put("SHour", Cal.get(Calendar.HOUR_OF_DAY));
        TimeRangeJOB.put("SMinute", Cal.get(Calendar.MINUTE));
        TimeRangeJOB.put("SSec", Cal.get(Calendar.SECOND));

        String StartTime, EndTime;
        // A field set that fails TD.DateTimeChecker shows as empty text rather than a partial
        // date.
        if(TD.DateTimeChecker(SM, TimeRangeJOB, "S")){
            StartTime = TD.GetDateTimeStr(SM, TimeRangeJOB, "S");
        }else {
            StartTime = "";
        }

        if(TD.DateTimeChecker(SM, TimeRangeJOB, "E")){
            EndTime = TD.GetDateTimeStr(SM, TimeRangeJOB, "E");
        }else {
            EndTime = "";
        }

        // 設定日期資訊
        EDT_TR_StartTime.setText(StartTime);
        EDT_TR_EndTime.setText(EndTime);
    }

    /**
     * Called from the polling thread. It moves the passed Calendar back five minutes as a side
     * effect, and the date text is set by a main-looper post that reads TimeRangeJOB when it runs.
     */
    private void UpdateTimeRange(Calendar Cal) throws Exception{

        TimeRangeJOB.put("EYear", Cal.get(Calendar.YEAR));
        TimeRangeJOB.put("EMonth", Cal.get(Calendar.MONTH)+1);
        TimeRangeJOB.put("EDay", Cal.get(Calendar.DATE));
        TimeRangeJOB.put("EHour", Cal.get(Calendar.HOUR_OF_DAY));
        TimeRangeJOB.put("EMinute", Cal.get(Calendar.MINUTE));
        TimeRangeJOB.put("ESec", Cal.get(Calendar.SECOND));

        Cal.add(Calendar.MINUTE, -5);
        TimeRangeJOB.put("SYear", Cal.get(Calendar.YEAR));
        TimeRangeJOB.put("SMonth", Cal.get(Calendar.MONTH)+1);
        TimeRangeJOB.put("SDay", Cal.get(Calendar.DATE));
        TimeRangeJOB.put("SHour", Cal.get(Calendar.HOUR_OF_DAY));
        TimeRangeJOB.put("SMinute", Cal.get(Calendar.MINUTE));
        TimeRangeJOB.put("SSec", Cal.get(Calendar.SECOND));

        new Handler(Looper.getMainLooper()).post(() -> {

            String StartTime = (TD.DateTimeChecker(SM, TimeRangeJOB, "S"))?
                    TD.GetDateTimeStr(SM, TimeRangeJOB, "S") : "";

            String EndTime = (TD.DateTimeChecker(SM, TimeRangeJOB, "E"))?
                    TD.GetDateTimeStr(SM, TimeRangeJOB, "E") : "";

            // 設定日期資訊
            EDT_TR_StartTime.setText(StartTime);
            EDT_TR_EndTime.setText(EndTime);
        });
    }

    /**
     * Posts the token and item list to /api/history/instant on the calling worker thread. Only a
     * success code yields data, taken from the first entry of "data" because just one item is
     * requested.
     */
    private JSONArray Get_InstantVal(){

        JSONArray DataJA = new JSONArray();

        try {
            JSONObject SendData = new JSONObject();
            SendData.put("token", TD.GetTokenInfo(SM, "Token"));
            SendData.put("dataitems", DataItemIDJA);

            final JSONObject ResData = SM.SFetch( "/api/history/instant", SendData);

            if(SM.GetFetchResult(ResData)){

                String ResCode = SM.GetResCode(ResData);
                String ErrorMsg = SM.JSONStrGetter(ResData, "error_msg");

                switch (ResCode) {

                    case TD.SRC_INVALID_TOKEN:
                        SM.SWToast(R.string.SRC_INVALID_TOKEN);
                        break;

                    case TD.SRC_ITEM_NOT_EXIST:
                        SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                        break;

                    case TD.SRC_INVALID_PERMISSION:
                        SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                        break;

                    // Error codes show a toast and leave DataJA empty, so callers cannot tell an
                    // error from an item with no readings.
                    case TD.SRC_SUCCESS:

                        JSONArray InstantValueJA = SM.JAGetter(ResData, "data");
                        JSONObject DataItemJOB = SM.JOBGetter(InstantValueJA, 0);
                        DataJA = SM.JAGetter(DataItemJOB, "values");

                        break;

                    default:
                        SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                        break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return DataJA;
    }

    /** Get_History_Handler
     *
     * 取得歷史資料
     * @param StartTime  指定時間區間起始
     * @param EndTime    指定時間區間結束
     * @param FirstFetch 是否為第一次取得
     */
    private void Get_History_Handler(final String StartTime, final String EndTime, final boolean FirstFetch){

        // Drops a request that arrives while an earlier one is still fetching, so fast scrolling
        // cannot start overlapping pages; the flag is cleared in Get_History's finally or in the
        // catch below.
        if(isFetching){ return; }
        isFetching = true;

        new Thread(){

            @Override
            public void run() {
                super.run();

                try {

                    // The response is cut to the requested seconds window, inclusive, and then
                    // reversed so the newest reading comes first, matching the list order.
                    JSONArray HistoryDataJA = HisTimeFilter(Get_History(StartTime, EndTime, 0, UpdatePeriod), StartTime, EndTime);
                    JSONArray PrintJA = new JSONArray();

                    for (int i = HistoryDataJA.length() - 1; i >= 0; i--) {
                        PrintJA.put(HistoryDataJA.getJSONObject(i));
                    }

                    // Existing rows stay on top and the older window's rows are appended below,
                    // because paging only moves back in time.
                    if (TRAdapter != null) {
                        if (TRAdapter.DataJA != null) {
                            PrintJA = MergeDataJA(TRAdapter.DataJA, PrintJA);
                        }
                    }
                    NotifyRVUpdate(PrintJA);

                    // Only the first fetch decides between the list and the no-data message; later
                    // empty pages leave the view as it is.
                    if(FirstFetch){
                        HaveValueHandler(PrintJA.length() > 0, false);
                    }

                } catch (Exception e) {
                    isFetching = false;
                }finally {
                    // Resetting after every attempt, including failed ones, sets loading back on
                    // with a zero count, so the next scroll that sees items clears it and paging
                    // can go on.
                    if(REVSListener != null){
                        REVSListener.resetState();
                    }
                }
            }
        }.start();
    }

    private boolean isFetching = false;
    /**
     * Requests 100 records from Offset at the given unit, which is raised to at least 2. While the
     * server reports "left" > 0 it calls itself from "end_index" and appends that result, so one
     * call returns every page of the range.
     */
    private JSONArray Get_History(String StartTime,  String EndTime, int Offset, int Unit){

        JSONArray DataJA = new JSONArray();
        if(Unit < 2){
            Unit = 2;
        }

        try{
            JSONObject SendData = new JSONObject();
            SendData.put("token", TD.GetTokenInfo(SM, "Token"));
            SendData.put("start_time", StartTime);
            SendData.put("end_time", EndTime);
            SendData.put("offset", Offset);
            // Page size per request; the recursion below follows the server's end_index until
            // nothing is left.
            SendData.put("count", 100);
            SendData.put("unit", Unit);
            SendData.put("dataitems", DataItemIDJA);

            final JSONObject ResData = SM.SFetch("/api/history/data", SendData);

            if(SM.GetFetchResult(ResData)){

                String ResCode = SM.GetResCode(ResData);
                String ErrorMsg = SM.JSONStrGetter(ResData, "error_msg");

                switch (ResCode) {

                    case TD.SRC_INVALID_TOKEN:
                        SM.SWToast(R.string.SRC_INVALID_TOKEN);
                        break;

                    case TD.SRC_ITEM_NOT_EXIST:
                        SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                        break;

                    case TD.SRC_INVALID_PERMISSION:
                        SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                        break;

                    case TD.SRC_SUCCESS:

                        JSONArray DataJA_TMP = SM.JAGetter(ResData, "data");
                        JSONObject ValueJOB = DataJA_TMP.getJSONObject(0);

                        DataJA = SM.JAGetter(ValueJOB, "values");

                        int EndIndex = SM.JSONIntGetter(ResData, "end_index");
                        int Left = SM.JSONIntGetter(ResData, "left"); // When Left > 0
                        // Each extra page adds one level of recursion, so a long range at a small
                        // unit means many nested requests on this worker thread.
                        if(Left > 0){
                            DataJA = MergeDataJA(DataJA, Get_History(StartTime, EndTime, EndIndex, Unit));
                        }
                        break;

                    default:
                        SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                        break;
                }
            }

        }catch (Exception e){
            SM.UIToast(R.string.CM_Error_PrepareData);
        }finally {
            // Runs after every call, nested ones included, and releases the guard that
            // Get_History_Handler set.
            isFetching = false;
        }

        return DataJA;
    }

    /**
     * Concatenates the first array's objects and then the second's, with no sorting or removal of
     * duplicates. If either argument is null the result is empty.
     */
    private JSONArray MergeDataJA(JSONArray JANew, JSONArray JAOld) throws Exception{

        JSONArray JAReturn = new JSONArray();

        if(JANew != null && JAOld != null){

            for(int i = 0 ; i < JANew.length() ; i++){
                JAReturn.put(JANew.getJSONObject(i));
            }

            for(int i = 0 ; i < JAOld.length() ; i++){
                JAReturn.put(JAOld.getJSONObject(i));
            }
        }

        return JAReturn;
    }

    /**
     * Converts second strings, as made by SM.MillisToSecStr, to numbers for the filter below.
     */
    private JSONArray HisTimeFilter(JSONArray DataJA, String StartTime, String EndTime){

        long StartSec = (SM.StL(StartTime));
        long EndSec = (SM.StL(EndTime));

        return HisTimeFilter(DataJA, StartSec, EndSec);
    }

    /**
     * Keeps records whose "time" in seconds lies within [StartSec, EndSec], ends included. A null
     * or empty input is returned as it is.
     */
    private JSONArray HisTimeFilter(JSONArray DataJA, long StartSec, long EndSec){

        if(DataJA == null || DataJA.length() <= 0){
            return DataJA;
        }

        JSONArray TmpJA = new JSONArray();
        JSONObject TmpJOB;

        long RecordSec;
        for(int i = 0 ; i < DataJA.length() ; i++){

            TmpJOB = SM.JOBGetter(DataJA, i);
            RecordSec = SM.JSONLongGetter(TmpJOB, "time");

            if(RecordSec >= StartSec && RecordSec <= EndSec){
                TmpJA.put(TmpJOB);
            }
        }

        return TmpJA;
    }

    /**
     * Loads the whole saved range for the chart on its own thread. It returns silently if either
     * date fails TD.DateTimeChecker.
     */
    private void FetchTrendRangeHistory(){

        new Thread(){
            @Override
            public void run() {
                super.run();

                try{

                    if(!TD.DateTimeChecker(SM, TimeRangeJOB, "S") ||
                            !TD.DateTimeChecker(SM, TimeRangeJOB, "E")){
                        return;
                    }

                    long StartMillis = TD.GetDateTimeMillis(SM, TimeRangeJOB, "S");
                    long EndMillis = TD.GetDateTimeMillis(SM, TimeRangeJOB, "E");
                    // Spreads the range over about 200 points: a 2 h range gives 7,200,000/198,000
                    // = 36, and 7200 s / 36 = 200 samples. Ranges under 396 s give less than 2,
                    // which Get_History raises to 2.
                    int CalUnit = (int)((EndMillis - StartMillis) / 198000);

                    String StartStr = SM.MillisToSecStr(StartMillis);
                    String EndStr = SM.MillisToSecStr(EndMillis);

                    JSONArray HistoryDataJA = HisTimeFilter(Get_History(StartStr, EndStr, 0, CalUnit), StartStr, EndStr);
                    UpdateTrend(HistoryDataJA);

                }catch (Exception e){
                    SM.UIToast(R.string.CM_Error_ProcessData);
                    SM.DebugToast("FetchTrendRangeHistory", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Only the first chart draw animates; later updates pass "False" so the chart does not replay
     * the animation on every poll.
     */
    private boolean TrendShowed = false;
    /**
     * Turns {time, value} records into {Time, Value} points, finds the time and value spans and
     * sends it all to STrend on the main looper. Hex items are skipped here too.
     */
    private void UpdateTrend(final JSONArray DataJA){

        try {

            // 不處理十六進制
            if(DataItemType == 2){ return; }

            JSONArray Data = new JSONArray();

            float Max = 0, Min = 0;
            long MinTime = 0, MaxTime = 0;

            for(int i = 0 ; i < DataJA.length() ; i++){

                JSONObject TrendJSON = DataJA.getJSONObject(i);

                JSONObject TmpJOB = new JSONObject();

                long TmpLong = SM.JSONLongGetter(TrendJSON, "time");

                // The first record sets both time bounds; later records widen MinTime or MaxTime.
                if(MinTime == 0 || MaxTime == 0){
                    MinTime = TmpLong;
                    MaxTime = MinTime;

                }else {
                    if(TmpLong < MinTime){
                        MinTime = TmpLong;

                    } else if(TmpLong > MaxTime){
                        MaxTime = TmpLong;
                    }
                }

                TmpJOB.put("Time", TmpLong);
                String StringValue = SM.JSONStrGetter(TrendJSON, "value");
                float FloatValue;
                // Boolean readings arrive as "true"/"false" text, and they are plotted as 1 and 0
                // rather than parsed as floats.
                if(StringValue.equalsIgnoreCase("false")){
                    FloatValue = 0;

                }else if(StringValue.equalsIgnoreCase("true")){
                    FloatValue = 1;

                }else{
                    FloatValue = SM.JSONFloatGetter(TrendJSON, "value");
                }
                TmpJOB.put("Value", FloatValue);

                if(i == 0){
                    Max = FloatValue;
                    Min = FloatValue;

                } else {
                    if(FloatValue > Max){
                        Max = FloatValue;

                    } else if(FloatValue < Min){
                        Min = FloatValue;
                    }
                }

                Data.put(TmpJOB);
            }

            // A flat series gets a 100-wide axis: all 20 → Min −30, clamped to 0 because Max ≥ 0 →
            // 0..100; all 200 → 150..250; all −20 → −70..30. An empty input takes this path with
            // 0, giving 0..100.
            if(Max == Min){ // Set default
                Min = Max - 50;

                if(Max >= 0 && Min < 0){
                    Min = 0;
                }
                Max = Min + 100;

            } else if((Max - Min) < 100){
                // Keep a range of at least 100 around the middle
                float Middle = (Min + Max) / 2;
                // Spreads of less than 100 are centred: Min 10 and Max 40 give a middle of 25 and
                // an axis of −25..75.
                Max = Middle + 50;
                Min = Middle - 50;
            }

            int DataNum = Data.length();
            int Granularity = 30;
            JSONArray MainTrendJA = new JSONArray();
            JSONObject DataJOB = new JSONObject();

            DataJOB.put("TrendJA", Data);
            MainTrendJA.put(DataJOB);

            JSONObject TrendJOB = new JSONObject();
            TrendJOB.put("MainTrendJA", MainTrendJA);
            TrendJOB.put("DataNum", DataNum);
            TrendJOB.put("Granularity", Granularity);
            TrendJOB.put("MinTime", MinTime);
            TrendJOB.put("MaxTime", MaxTime);
            // On/off items always use a fixed 0..1 axis, whatever the computed spread.
            TrendJOB.put("MinValue", (DataItemType == 1)? 0.0 : Min);
            TrendJOB.put("MaxValue", (DataItemType == 1)? 1.0 : Max);
            TrendJOB.put("Anim", TrendShowed? "False" : "True");

            if(!TrendShowed){
                TrendShowed = true;
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // The STrend helper is built on the main thread at the first draw and bound to
                    // LC_TR_Data for the rest of the view's life.
                    if(ST == null){
                        ST = new STrend(Act, LC_TR_Data);
                    }
                    ST.UpdateTrend(TrendJOB);
                }catch (Exception e){
                    SM.UIToast(R.string.CM_Error_UpdateView);
                }
            });

        }catch (Exception e){
            SM.UIToast(R.string.CM_Error_ProcessData);
            SM.DebugToast("UpdateTrend", e.getMessage());
        }
    }

    /**
     * Runs on the main looper because it is called from worker threads. A null array keeps the
     * current rows but still refreshes the list.
     */
    private void NotifyRVUpdate(final JSONArray DataJA){

        new Handler(Looper.getMainLooper()).post(() -> {

            try {
                if (TRAdapter != null) {

                    if (DataJA != null) {
                        TRAdapter.UpdateDataJA(DataJA);
                    }
                    TRAdapter.notifyDataSetChanged();

                } else {

                    // The first call creates the adapter, layout manager and scroll listener and
                    // plays the slide-in animation; this happens once per view.
                    TRAdapter = new RVAdapter(DataJA);

                    LLM = new LinearLayoutManager(Act, RecyclerView.VERTICAL, false);
                    RV_TR_Data.setLayoutManager(LLM);
                    RV_TR_Data.setAdapter(TRAdapter);

                    // Add listener
                    REVSListener = new EndlessRecyclerViewScrollListener(LLM) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                            // Paging applies only in range mode; in real-time mode every poll
                            // replaces the rows.
                            if(TimeRangeSelected){

                                // Once CSMillis reaches the range start there is nothing older to
                                // load, so the user gets the no-more toast.
                                long MinMillis = TD.GetDateTimeMillis(SM, TimeRangeJOB, "S");
                                if(CSMillis > MinMillis){
                                    // 讀取歷史資料
                                    CSMillis -= ListGapMillis;
                                    // Both branches end the new window one second before the old
                                    // CSMillis, so the inclusive filter does not repeat the
                                    // boundary record. From 11:10:30 with a 49.5 min width the
                                    // next window is 10:21:00–11:10:29. The one after that would
                                    // start at 09:31:30, so for a 10:00 start it becomes
                                    // 10:00:00–10:20:59.
                                    if(CSMillis < MinMillis){
                                        long Diff = MinMillis - CSMillis;
                                        CSMillis = MinMillis;
                                        CEMillis = MinMillis-Diff+ListGapMillis-1000;
                                    }else {
                                        CEMillis = CSMillis+ListGapMillis-1000;
                                    }

                                    Get_History_Handler(
                                            SM.MillisToSecStr(CSMillis),
                                            SM.MillisToSecStr(CEMillis),
                                            false
                                    );

                                }else{
                                    // Toast
                                    SM.UIToast(R.string.CS_GD_DI_Trend_Title_NoMore);
                                }
                            }
                        }
                    };

                    // Added once with the adapter; Get_History_Handler resets its state after each
                    // fetch.
                    RV_TR_Data.addOnScrollListener(REVSListener);
                    RV_TR_Data.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                }

            }catch (Exception e){
                SM.UIToast(R.string.CM_Error_UpdateView);
                SM.DebugToast("NotifyRVUpdate", e.getMessage());
            }
        });
    }


    /** Loads more items when the list is scrolled near its end */
    private abstract static class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener{

        // The current offset index of data you have loaded
        private int currentPage = 0;
        // The total number of items in the dataset after the last load
        private int previousTotalItemCount = 0;
        // True if we are still waiting for the last set of data to load.
        private boolean loading = true;
        // Sets the starting page index
        private int startingPageIndex = 0;

        /**
         * Kept as the general type so that onScrolled can look up positions for staggered, grid or
         * linear layouts; this page passes a LinearLayoutManager.
         */
        RecyclerView.LayoutManager mLayoutManager;

        private EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
            this.mLayoutManager = layoutManager;
        }

        /**
         * Returns the largest last-visible position across the spans, e.g. [7, 9, 8] → 9; an empty
         * array gives 0.
         */
        private int getLastVisibleItem(int[] lastVisibleItemPositions) {
            int maxSize = 0;
            for (int i = 0; i < lastVisibleItemPositions.length; i++) {
                if (i == 0) {
                    maxSize = lastVisibleItemPositions[i];
                }
                else if (lastVisibleItemPositions[i] > maxSize) {
                    maxSize = lastVisibleItemPositions[i];
                }
            }
            return maxSize;
        }

        /**
         * Starts a load when the last visible row is within 5 of the end: with 40 rows and row 36
         * visible, 36 + 5 > 40 triggers onLoadMore. GridLayoutManager is tested before
         * LinearLayoutManager because it is a subclass of it.
         */
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {

            int lastVisibleItemPosition = 0;
            int totalItemCount = mLayoutManager.getItemCount();

            if (mLayoutManager instanceof StaggeredGridLayoutManager) {

                int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
                // get maximum element within the list
                lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
            }
            else if (mLayoutManager instanceof GridLayoutManager) {
                lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            }
            else if (mLayoutManager instanceof LinearLayoutManager) {
                lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            }

            // If the total item count has shrunk, assume the
            // list is invalidated and should be reset back to initial state
            if (totalItemCount < previousTotalItemCount) {
                this.currentPage = this.startingPageIndex;
                this.previousTotalItemCount = totalItemCount;
                if (totalItemCount == 0) {
                    this.loading = true;
                }
            }
            // If it’s still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update the current page
            // number and total item count.
            if (loading && (totalItemCount > previousTotalItemCount)) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }

            // If it isn’t currently loading, we check to see if fewer than 5 items
            // remain below the last visible one and need to reload more data.
            // If we do need to reload some more data, we execute onLoadMore to fetch the data.
            if (!loading && (lastVisibleItemPosition + 5) > totalItemCount) {
                currentPage++;
                onLoadMore(currentPage, totalItemCount, view);
                loading = true;
            }
        }

        // Resets the paging state so that more data can be loaded
        private void resetState() {
            // Called after each history fetch, so the next growth in item count clears loading and
            // paging can fire again.
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = 0;
            this.loading = true;
        }

        // Defines the process for actually loading more data based on page
        public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    }

    /**
     * Shows readings in the order of DataJA, newest first, with each row's time and formatted
     * value.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder>{

        private JSONArray DataJA;
        private final long TodayStartMillis;

        /**
         * Takes local midnight when the adapter is created, so rows from today show only the time
         * and older rows show date and time.
         */
        private RVAdapter(JSONArray DataJAin){

            this.DataJA = DataJAin;

            final Calendar Cal = Calendar.getInstance();
            Cal.set(Calendar.HOUR_OF_DAY, 0);
            Cal.set(Calendar.MINUTE, 0);
            Cal.set(Calendar.SECOND, 0);
            Cal.set(Calendar.MILLISECOND, 0);
            TodayStartMillis = Cal.getTimeInMillis();
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged, as NotifyRVUpdate
         * does.
         */
        private void UpdateDataJA(final JSONArray DataJAin){
            this.DataJA = DataJAin;
        }

        // View Holder
        @Override
        public SViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cs_gd_di_detail, parent, false);
            return new SViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final SViewHolder SVH, final int Pos) {
            try{
                JSONObject DataJOB = DataJA.getJSONObject(Pos);

                long TimeMillis = (SM.JSONLongGetter(DataJOB, "time"))*1000;
                String TimeStr = String.valueOf(TimeMillis);

                // Row times are in seconds and are scaled to milliseconds before being compared
                // with midnight.
                String TimeMode = (TimeMillis >= TodayStartMillis)?  "Time" : "Both";
                SVH.TV_TR_UpdateTime.setText(SM.MillisToTime(TimeStr, TimeMode));

                String Value = ValueFormatHandler(SM, DataItemType, SM.JSONStrGetter(DataJOB, "value"));
                SVH.TV_TR_Value.setText(Value);

                SVH.LN_TR_Main.setVisibility(View.VISIBLE);

            }catch (Exception ignored){
            }

        }

        @Override
        public int getItemCount() {
            // Reads DataJA directly, so the row count always follows the latest UpdateDataJA call.
            return DataJA.length();
        }

        /**
         * Caches the three row views so rebinding does not repeat findViewById.
         */
        class SViewHolder extends RecyclerView.ViewHolder {

            private final LinearLayout LN_TR_Main;
            private final TextView TV_TR_UpdateTime, TV_TR_Value;

            private SViewHolder(View V) {

                super(V);

                LN_TR_Main = V.findViewById(R.id.LN_TR_Main);
                TV_TR_UpdateTime = V.findViewById(R.id.TV_TR_UpdateTime);
                TV_TR_Value = V.findViewById(R.id.TV_TR_Value);
            }
        }
    }

    /**
     * Maps a type string to the same codes InitGetHistory uses ("Boolean"/"Bit" → 1, containing
     * "HEX" → 2, else 0), but with exact string matches, then formats the value with that code.
     */
    public static String ValueFormatHandler(SMethods SM, String ItemType, String Value){

        int DataItemType = 0;
        if(ItemType.equals("Boolean") || ItemType.equals("Bit")) {
            DataItemType = 1;

        }else if(ItemType.toUpperCase().contains("HEX")){
            DataItemType = 2;
        }

        return ValueFormatHandler(SM, DataItemType, Value);
    }

    /**
     * On/off items always become "ON" or "OFF". Other types turn only the exact texts
     * "true"/"false" into "ON"/"OFF" and return any other value, such as "23.5" or a hex string,
     * unchanged.
     */
    public static String ValueFormatHandler(SMethods SM, int DataItemType, String Value){

        // ON / OFF
        if(DataItemType == 1){
            // A value is "OFF" when SM.SContains finds "0" or "false" in it; anything else, such
            // as "1" or "true", is "ON".
            Value = (SM.SContains(Value, "0", "false"))? "OFF" : "ON";

        }else if(Value.equals("true") || Value.equals("false")){
            Value = (Value.equals("true"))? "ON" : "OFF";
        }

        return Value;
    }
}
