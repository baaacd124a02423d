/*
 * Shows a live readout of one data item received over a P2P link: its latest value, an update
 * time, a history list and, except for hex items, a line trend. The item's details come from the
 * activity's intent JSON. A background thread connects through the SP2P singleton and registers a
 * listener. That listener turns each message batch into {time, value} points, merges them into
 * MainDataJA, sorts and deduplicates them by time, then pushes them to the list and trend on the
 * main thread. A 30 s timer closes the page if the device never sends a timestamped data message.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.SFunc.STrend;
import com.github.mikephil.charting.charts.LineChart;
import com.p2p.SP2P;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentP2PRealTime extends Fragment {
    private CBMain Act;
    private SMethods SM;
    /**
     * Assigned on the background thread in StartP2PService, so it stays null until that thread
     * runs; onDestroyView checks for that.
     */
    private SP2P SP;
    private STrend ST;
    private LineChart LC_RT_Data;

    private LinearLayout LN_RT_Main;
    private TextView TV_RT_DIName,TV_RT_DIValue,TV_RT_UpdateTime;

    private RecyclerView RV_RT_Data;
    private LinearLayoutManager LLM;
    private RVAdapter RTAdapter;

    /**
     * Cleared only by BackPrePageNow, so leaving through the header's back arrow leaves the P2P
     * connection open in onDestroyView, while any other teardown disconnects.
     */
    private boolean RunDisconnectP2P = true;
    /**
     * Set by the P2P listener on the first message with non-empty "data" and a "ts"; read by the
     * delayed main-thread checks that show the wait hint or close the page.
     */
    private boolean DeviceIsReply = false;

    /**
     * Time-sorted points, each {"time": seconds, "value": raw value}; replaced with a new array on
     * every batch rather than edited in place.
     */
    private JSONArray MainDataJA = new JSONArray();
    /**
     * Set in IntentReader: 1 for "Boolean"/"Bit", 2 for any type containing "HEX", 0 otherwise; 2
     * hides the trend and skips trend data.
     */
    private int DataItemType = 0;
    private String DataItemName = "", LatestValue = "";
    /**
     * False until the first trend draw, so only that draw asks STrend to animate.
     */
    private boolean TrendShowed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater Inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must be a CBMain; the intent is read later in onActivityCreated,
        // after the views used there are bound.
        View view = Inflater.inflate(R.layout.fragment_p2p_realtime, container, false);
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        SetHeader();
        FindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentReader();
    }

    @Override
    public void onDestroyView() {
        // Closes any progress dialog still showing, since the page it belongs to is going away.
        if (SP != null && RunDisconnectP2P) SP.Disconnect();
        SM.SProgressDialog();
        super.onDestroyView();
    }

    /**
     * The header views belong to the activity, not this fragment's layout, so they are looked up
     * through Act.
     */
    private void SetHeader(){
        ((TextView) Act.findViewById(R.id.TV_AH_Topic)).setText(SM.IDStr(R.string.P2P_RT_Header_Name));

        ImageView IMV_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_Left.setImageResource(R.drawable.ic_back);
        IMV_Left.setOnClickListener(v->BackPrePageNow());

        ImageView IMV_Right2 = Act.findViewById(R.id.IMV_AH_Right2);
        IMV_Right2.setImageResource(R.drawable.ic_notify);
        IMV_Right2.setVisibility(View.VISIBLE);
        IMV_Right2.setOnClickListener(v->Act.ChangePage(R.layout.fragment_notification));
    }

    private void FindViews(View view){
        LN_RT_Main = view.findViewById(R.id.LN_RT_Main);
        TV_RT_DIName = view.findViewById(R.id.TV_RT_DIName); TV_RT_DIValue = view.findViewById(R.id.TV_RT_DIValue);
        TV_RT_UpdateTime = view.findViewById(R.id.TV_RT_UpdateTime);
        LC_RT_Data = view.findViewById(R.id.LC_RT_Data); RV_RT_Data = view.findViewById(R.id.RV_RT_Data);
    }

    private void IntentReader(){
        JSONObject JOB = Act.GetIntentJOB();

        String InitStr = SM.JSONStrGetter(JOB, "InitStr"), DID = SM.JSONStrGetter(JOB, "DID");
        DataItemName = SM.JSONStrGetter(JOB, "Name"); LatestValue = SM.JSONStrGetter(JOB, "Value");
        // "Time" arrives in seconds, while MillisToTime takes milliseconds as a string.
        long Time = SM.JSONLongGetter(JOB, "Time") * 1000;
        String TimeStr = SM.IDStr(R.string.CS_GD_DI_Trend_Title_UpdateTime) + " : " + SM.MillisToTime(SM.LtS(Time), "Both");
        TV_RT_DIName.setText(DataItemName); TV_RT_DIValue.setText(LatestValue); TV_RT_UpdateTime.setText(TimeStr);

        String Type = SM.JSONStrGetter(JOB, "Type");
        // The "Boolean"/"Bit" match is exact and case-sensitive, while the hex match ignores case,
        // so a type such as "uint16_hex" gives 2.
        if (Type.equals("Boolean") || Type.equals("Bit")) DataItemType = 1;
        else if (Type.toUpperCase().contains("HEX")) DataItemType = 2;
        else DataItemType = 0;
        LC_RT_Data.setVisibility(DataItemType == 2 ? View.GONE : View.VISIBLE);

        // InitStr, DID and Name are all required to connect; if any is empty, a toast is shown and
        // the page closes after 2 s.
        if (InitStr.length() > 0 && DID.length() > 0 && DataItemName.length() > 0){
            StartP2PService(InitStr, DID);
        }else {
            SM.UIToast(R.string.CM_Error_LostInfo);
            BackPrePage();
        }
    }

    private void BackPrePage(){
        // The 2 s delay keeps the preceding toast visible before the page is left. Skipped if the
        // page was already left, so that no other page is popped.
        new Handler(Looper.getMainLooper()).postDelayed(()->{ if (isAdded()) Act.BackPrePage(); }, 2000);
    }

    public void BackPrePageNow(){
        // Cleared before leaving so that onDestroyView, reached as the page is left, skips
        // Disconnect.
        RunDisconnectP2P = false;
        Act.BackPrePage();
    }

    private void StartP2PService(final String InitStr, final String DID){
        // The connect result is awaited on this thread, and all UI work below is posted to the
        // main thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    SP = SP2P.getInstance(Act);
                    // The progress dialog is shown only when SP2P reports no existing device
                    // connection.
                    if (!SP.isDeviceConnected()) SM.SProgressDialog(true, R.string.P2P_DD_Hint_Connecting, 0);

                    JSONObject ResultJOB = SP.StartConnectTaskHandler(InitStr, DID, 1000, SM.GetRandNum(10));
                    // Both a "Success" ResCode and a HandleSession of 0 or more are needed; any
                    // other result shows a toast and leaves the page after 2 s.
                    if (SM.JSONStrGetter(ResultJOB,"ResCode").equals("Success")) {
                        if (SM.JSONIntGetter(ResultJOB, "HandleSession") >= 0) {
                            // After 800 ms, if the device has not replied yet, the dialog switches
                            // to the waiting-for-reply hint.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!DeviceIsReply && isAdded()) SM.SProgressDialog(true, R.string.P2P_DD_Hint_WaitReply, 0);
                            }, 800);
                            // After 30 s with no message from the device, the page is closed,
                            // unless it was left meanwhile.
                            // DeviceIsReply is set on the first message with data and a "ts",
                            // even if it carries no value for this item; the data SP2P replays
                            // for a reused session has no "ts" and does not count.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!DeviceIsReply && isAdded()) {
                                    SM.SProgressDialog();
                                    SM.UIToast(R.string.P2P_DD_Err_WaitReplyTimeout);
                                    BackPrePage();
                                }
                            }, 30000);
                            // Each batch may hold several messages; each one that carries this
                            // item's value adds a point, but the list, trend and labels are
                            // refreshed only once per batch.
                            SP.setP2PListener(MsgAL -> {
                                try {
                                    if (MsgAL.size() > 0) {
                                        boolean HaveData = false;
                                        for (int x=0; x < MsgAL.size(); x++) {
                                            String Msg = MsgAL.get(x);

                                            JSONObject JOB_Msg = SM.JOBGetter(Msg);
                                            JSONObject JOB_Data = SM.JOBGetter(JOB_Msg, "data", false);
                                            String TS = SM.JSONStrGetter(JOB_Msg, "ts");
                                            if (JOB_Data.length() > 0 && TS.length() > 0 && DataItemName.length() > 0){
                                                DeviceIsReply = true;
                                                // Only the first element of this item's array in
                                                // "data" is used as the point's value.
                                                JSONArray ValueJA = SM.JAGetter(JOB_Data, DataItemName);
                                                if (ValueJA.length() > 0){
                                                    // Seconds since the epoch, parsed from "ts" in the
                                                    // phone's time zone; see ParseTSTime.
                                                    long PointTime = ParseTSTime(SM, TS);
                                                    JSONObject MainJOB = new JSONObject();
                                                    MainJOB.put("time", PointTime);
                                                    MainJOB.put("value", ValueJA.get(0));
                                                    LatestValue = SM.JSONStrGetter(ValueJA, 0);

                                                    JSONArray ValueDataJA = new JSONArray();
                                                    ValueDataJA.put(MainJOB);
                                                    // Merged into a copy: the list's adapter holds MainDataJA.
                                                    MainDataJA = MergeDataJA(MergeDataJA(new JSONArray(), MainDataJA), ValueDataJA);
                                                    HaveData = true;
                                                }
                                            }
                                        }

                                        // A batch with no value for this item changes nothing on
                                        // screen, not even the update time.
                                        if (!HaveData) return;

                                        // The first batch with data closes the connecting or
                                        // waiting dialog.
                                        if (SM.NPGSDialog != null && SM.NPGSDialog.isShowing()) SM.SProgressDialog();

                                        // Sorting also drops duplicate times, keeping the newest
                                        // copy; see SortMergeDataJA.
                                        MainDataJA = SortMergeDataJA(MainDataJA);
                                        NotifyRVUpdate(MainDataJA);

                                        // The trend only shows the latest 150 points
                                        JSONArray ReduceDataJA = new JSONArray();
                                        if (DataItemType != 2) {
                                            // With 200 points, Start is 50 and indexes 50 to 199
                                            // are kept; with 40 points, Start is 0 and all are
                                            // kept.
                                            int ED = MainDataJA.length(), MaxDataNum = 150, Start = ED >= MaxDataNum ? ED - MaxDataNum : 0;
                                            for (int x = Start; x < ED; x++) ReduceDataJA.put(MainDataJA.getJSONObject(x));
                                        }

                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            // The update time shown is the phone's clock at
                                            // display time, not the message's "ts".
                                            TV_RT_UpdateTime.setText(SM.IDStr(R.string.CS_GD_DI_Trend_Title_UpdateTime) + " : " + SM.MillisToTime(String.valueOf(System.currentTimeMillis()), "Both"));

                                            // Formatted the same way as the list rows; LatestValue
                                            // holds the formatted text until the next raw value
                                            // replaces it.
                                            LatestValue = FragmentCSGDDIDetail.ValueFormatHandler(SM, DataItemType, LatestValue);
                                            TV_RT_DIValue.setText(LatestValue);

                                            if (DataItemType != 2 && ReduceDataJA.length() > 0) UpdateTrend(ReduceDataJA);
                                            if (LN_RT_Main.getVisibility() != View.VISIBLE) {
                                                LN_RT_Main.setVisibility(View.VISIBLE);
                                                LN_RT_Main.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                                            }
                                        });
                                    }
                                }catch (Exception e){SM.DebugToast("StartP2PService", e.getMessage());}
                            });
                        }else {
                            SM.UIToast(R.string.P2P_DD_Err_StartP2PFailed);
                            BackPrePage();
                        }
                    }else {
                        SM.UIToast(R.string.P2P_DD_Err_StartP2PFailed);
                        BackPrePage();
                    }
                }catch (Exception e){
                    SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("StartP2PService", e.getMessage());
                    BackPrePage();
                }
            }
        }.start();
    }

    /**
     * Appends each object of JASec to JAOne and returns JAOne itself; with either one null, JAOne
     * is returned unchanged. Elements that are not JSON objects make getJSONObject throw.
     */
    private JSONArray MergeDataJA(JSONArray JAOne, JSONArray JASec) throws Exception{
        if (JAOne != null && JASec != null){
            for (int x=0; x<JASec.length(); x++) JAOne.put(JASec.getJSONObject(x));
        }
        return JAOne;
    }

    /**
     * Sorts ascending by "time" with Collections.sort, which is stable, so among equal times the
     * later-merged (newer) point comes last. The loop below keeps an entry only if the next one
     * has a different time. For example, times 5, 3, 5' sort to 3, 5, 5', and only 3 and 5' are
     * kept.
     */
    private JSONArray SortMergeDataJA(JSONArray MergedJA) throws Exception{
        ArrayList<JSONObject> SortingJALT = new ArrayList<>();
        for (int i=0; i<MergedJA.length(); i++) SortingJALT.add(MergedJA.getJSONObject(i));

        Collections.sort(SortingJALT, (JOB_A, JOB_B) -> {
            long A = SM.JSONLongGetter(JOB_A, "time"), B = SM.JSONLongGetter(JOB_B, "time");
            return A < B ? -1 : (A == B ? 0 : 1);
        });

        // Entries sharing a timestamp keep only the last one
        JSONArray SortMergeJA = new JSONArray();
        int Size = SortingJALT.size();
        for (int i=0; i<Size; i++){
            JSONObject SubJOB = SortingJALT.get(i);
            if (i < Size - 1) {
                JSONObject SubJOB_2 = SortingJALT.get(i + 1);
                if (SM.JSONLongGetter(SubJOB, "time") != SM.JSONLongGetter(SubJOB_2, "time"))
                    SortMergeJA.put(SubJOB);
            }else
                SortMergeJA.put(SubJOB);
        }

        return SortMergeJA;
    }

    /**
     * Expects a "date T time" string: the date part is split on "-", and the time part is cut at
     * the first "." and split on ":". The fields are set in the default time zone. If the string
     * has no "T", indexing throws, the exception is caught, and the current time is returned. The
     * result is in seconds, so leftover milliseconds from the current time are dropped.
     */
    public static long ParseTSTime(SMethods SM, String TS){
        Calendar C = Calendar.getInstance(); C.setTimeInMillis(System.currentTimeMillis());

        try{
            String[] ST1 = TS.split("T");
            String[] ST2 = ST1[0].split("-");
            String[] ST3 = ST1[1].split("\\."); ST3 = ST3[0].split(":");
            // Calendar months are zero-based
            C.set(SM.StI(ST2[0]), SM.StI(ST2[1]) - 1, SM.StI(ST2[2]), SM.StI(ST3[0]), SM.StI(ST3[1]), SM.StI(ST3[2]));
        }catch (Exception e){e.printStackTrace();}
        return C.getTimeInMillis() / 1000;
    }

    private void NotifyRVUpdate(JSONArray DataJA){
        Act.runOnUiThread(()->{
            // The first call creates the adapter and a reversed vertical layout, so the highest
            // positions (newest points) are drawn at the top.
            if (RTAdapter == null) {
                RTAdapter = new RVAdapter(DataJA);
                LLM = new LinearLayoutManager(Act, RecyclerView.VERTICAL, true);
                LLM.setStackFromEnd(true);
                RV_RT_Data.setLayoutManager(LLM); RV_RT_Data.setAdapter(RTAdapter);
                RV_RT_Data.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
            }else if (DataJA != null) {
                // TPosition is taken from the old list before the swap. With 10 old rows it is 8,
                // so the list follows new data only when row 8 or 9 was visible.
                int LVP = LLM.findLastVisibleItemPosition(), TPosition = RTAdapter.DataJA.length() - 2;
                RTAdapter.UpdateDataJA(DataJA);
                RTAdapter.notifyDataSetChanged();
                if (LVP >= TPosition)
                    RV_RT_Data.postDelayed(() -> RV_RT_Data.scrollToPosition(DataJA.length() - 1), 500);
            }
        });
    }

    /**
     * Builds STrend's input on the main thread. Each point becomes {"Time", "Value"}, with "false"
     * and "true" read as 0 and 1. The loop also tracks the time and value extremes used for the
     * axes.
     */
    private void UpdateTrend(final JSONArray DataJA){
        new Handler(Looper.getMainLooper()).post(()->{
            try {
                JSONArray TrendJA = new JSONArray();
                float MaxValue = 0, MinValue = 0; long MinTime = 0, MaxTime = 0;
                for (int x=0; x < DataJA.length(); x++) {
                    JSONObject A = DataJA.getJSONObject(x), B = new JSONObject();
                    long NowTime = SM.JSONLongGetter(A, "time");
                    // Both time bounds start from the first point, and a later point widens only
                    // one side at a time.
                    if (MinTime == 0 || MaxTime == 0) {
                        MinTime = NowTime; MaxTime = MinTime;
                    }else {
                        if (NowTime < MinTime) MinTime = NowTime;
                        else if (NowTime > MaxTime) MaxTime = NowTime;
                    }
                    B.put("Time", NowTime);

                    String SubValueStr = SM.JSONStrGetter(A, "value"); float SubValue;
                    if (SubValueStr.equalsIgnoreCase("false")) SubValue = 0;
                    else if (SubValueStr.equalsIgnoreCase("true")) SubValue = 1;
                    else SubValue = SM.JSONFloatGetter(A, "value");
                    B.put("Value", SubValue);

                    if (x == 0) MinValue = MaxValue = SubValue;
                    else if (SubValue > MaxValue) MaxValue = SubValue;
                    else if (SubValue < MinValue) MinValue = SubValue;

                    TrendJA.put(B);
                }

                // Keep the value axis at least 100 wide
                if (MaxValue == MinValue){
                    // If all values are 20, the minimum is -30, which is clamped to 0 because the
                    // maximum is non-negative, so the axis is 0 to 100; if all are -20, it is -70
                    // to 30.
                    MinValue = MaxValue - 50; if (MaxValue >= 0 && MinValue < 0) MinValue = 0; MaxValue = MinValue + 100;
                }else if (MaxValue - MinValue < 100) {
                    // If the values run from 10 to 30, the center is 20 and the axis becomes -30
                    // to 70; spans of 100 or more are left as they are.
                    float Center = (MinValue+MaxValue) / 2; MaxValue = Center + 50; MinValue = Center - 50;
                }

                JSONArray MainTrendJA = new JSONArray();
                // STrend takes a list of series; this page always sends exactly one.
                MainTrendJA.put(new JSONObject().put("TrendJA", TrendJA));
                JSONObject DataJOB = new JSONObject();
                DataJOB.put("MainTrendJA", MainTrendJA);
                DataJOB.put("DataNum", TrendJA.length());
                DataJOB.put("Granularity", 2);
                DataJOB.put("MinTime", MinTime);
                DataJOB.put("MaxTime", MaxTime);
                // Boolean items use a fixed 0 to 1 axis in place of the widened range.
                DataJOB.put("MinValue", DataItemType == 1 ? 0.0 : MinValue);
                DataJOB.put("MaxValue", DataItemType == 1 ? 1.0 : MaxValue);
                DataJOB.put("Anim", TrendShowed ? "False" : "True");

                if (!TrendShowed) TrendShowed = true;
                // The STrend is created on the first draw and reused afterwards.
                if (ST == null) ST = new STrend(Act, LC_RT_Data);
                ST.UpdateTrend(DataJOB);
            }catch (Exception e){SM.UIToast(R.string.CM_Error_UpdateView);}
        });
    }

    /**
     * Binds one history row per point in DataJA. That array is swapped whole by UpdateDataJA on
     * each batch, before notifyDataSetChanged is called.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder>{
        private JSONArray DataJA;
        /**
         * Local midnight when the adapter was created; every row is compared against this fixed
         * value.
         */
        private final long TodayStartMillis;
        RVAdapter(JSONArray _DataJA){
            DataJA = _DataJA;
            Calendar C = Calendar.getInstance();
            C.set(Calendar.HOUR_OF_DAY, 0);
            C.set(Calendar.MINUTE, 0);
            C.set(Calendar.SECOND, 0);
            C.set(Calendar.MILLISECOND, 0);
            TodayStartMillis = C.getTimeInMillis();
        }

        private void UpdateDataJA(JSONArray _DataJA){DataJA = _DataJA;}

        class SViewHolder extends RecyclerView.ViewHolder{
            private final LinearLayout LN_TR_Main;
            private final TextView TV_TR_UpdateTime, TV_TR_Value;
            private SViewHolder(View view) {
                super(view);
                LN_TR_Main = view.findViewById(R.id.LN_TR_Main);
                TV_TR_UpdateTime = view.findViewById(R.id.TV_TR_UpdateTime); TV_TR_Value = view.findViewById(R.id.TV_TR_Value);
            }
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View Item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_cs_gd_di_detail, viewGroup, false);
            return new SViewHolder(Item);
        }

        @Override
        public void onBindViewHolder(@NonNull final SViewHolder SViewHolder, final int position) {
            try {
                JSONObject SubJOB = DataJA.getJSONObject(position);
                // "time" is stored in seconds, while the comparison and MillisToTime use
                // milliseconds.
                long SubTime = SM.JSONLongGetter(SubJOB, "time") * 1000;

                // Entries from today show only the time, older ones date and time
                String TimeType_Setter = SubTime >= TodayStartMillis ? "Time" : "Both";
                SViewHolder.TV_TR_UpdateTime.setText(SM.MillisToTime(String.valueOf(SubTime), TimeType_Setter));

                // Each row is formatted from its own raw value with the same formatter as the
                // value label.
                String SubValue = FragmentCSGDDIDetail.ValueFormatHandler(SM, DataItemType, SM.JSONStrGetter(SubJOB, "value"));
                SViewHolder.TV_TR_Value.setText(SubValue);
                SViewHolder.LN_TR_Main.setVisibility(View.VISIBLE);
            } catch (Exception exception) {
            }
        }

        @Override
        public int getItemCount() {
            return DataJA.length();
        }
    }
}
