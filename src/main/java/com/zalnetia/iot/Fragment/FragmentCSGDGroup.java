/*
 * Shows one device group's header details and a list of alert logs for the group's data items. The
 * header details (name, location, alert state, image) come from the activity's intent object; the
 * alert logs are fetched from the server on a background thread. onActivityCreated checks the
 * project and group IDs, fills the header, loads the time range stored under TimeID and starts the
 * first fetch. Get_DeviceAlert keeps logs that touch that range, sorts them by start_time into
 * MainAlertJA and calls NotifyRVUpdate, which applies the search keyword and feeds the adapter on
 * the UI thread. CleanTimeRange decides whether onDestroyView drops the stored range; it is
 * cleared before moving to the time picker or notifications so the range is still there on return.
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
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.DialogSearch;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCSGDGroup extends Fragment {

    /**
     * Key for this screen's time range: TimeRangeReader loads the range with it, the time-picker
     * page receives it in the intent, and onDestroyView removes the entry with it.
     */
    private static final String TimeID = "GroupAlert";
    private TextView TV_GP_GroupName, TV_GP_Alert, TV_GP_Loc;
    private SwipeRefreshLayout SR_GP_Main;
    private ScrollView SCV_GP_Main;
    private ImageView IMV_GP_Alert;
    private RecyclerView RV_GP_Info;
    private CircleImageView CIMV_GP_Icon;
    private AppCompatEditText EDT_GP_StartTime, EDT_GP_EndTime;
    private CBMain Act;
    private SMethods SM;
    private JSONObject TimeRangeJOB;
    private JSONArray MainAlertJA, IntentDataItemJA;
    private String MainKeyword = "";
    private RVAdapter ALAdapter;
    private DialogSearch DS;
    /**
     * isFetching stops a second request from starting while one runs. CleanTimeRange stays true
     * unless the user leaves for a page whose result this screen needs to keep.
     */
    private boolean isSearchMode = false, isFetching = false, CleanTimeRange = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cs_gd_group, container, false);
        // Everything below needs the host to be a CBMain; when getActivity returns null no views
        // are bound and no header is set.
        Act = (CBMain) getActivity();
        if (Act != null) {
            SM = Act.SM;
            // DS must exist before SetHeader runs, because the search icon's click listener that
            // SetHeader installs uses it.
            DS = new DialogSearch(Act);
            SetHeader(false);
            //======================================== Set BottomBar   ========================================//
            FragmentCSGDDataItem.SetIndicator(Act, 3);
            //======================================== Find out all views   ========================================//
            FindViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Check ProjectID & GroupID
        String PID = SM.SPReadStringData("Project");
        String GroupID = SM.JSONStrGetter(Act.GetIntentJOB(), "id");
        if (PID.length() == 0) {
            SM.UIToast(R.string.CS_GD_Group_ER_Lost_ProjectID);
            Act.BackPrePage();
        } else if (GroupID.length() == 0) {
            SM.UIToast(R.string.CS_GD_Group_ER_Lost_GroupID);
            Act.BackPrePage();
        } else {
            IntentReader();
            TimeRangeReader();
            SM.DefineRVHeight(SCV_GP_Main, RV_GP_Info);
            // The data item IDs to query come from the intent. With an empty array no request is
            // made, and MainAlertJA stays null until a later successful fetch.
            IntentDataItemJA = SM.JAGetter(Act.GetIntentJOB(), "DataItemJA");
            if (IntentDataItemJA.length() > 0) Get_DeviceAlert(IntentDataItemJA);
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the entry means a fresh visit starts without a range. It is kept when
        // CleanTimeRange was cleared for the picker or notification page, so the chosen range
        // survives the round trip.
        if (CleanTimeRange) TD.TimeRangeHM.remove(TimeID);
        super.onDestroyView();
    }

/*================================================================================
 *****************************    Connect to Parent Activity ************************
 =================================================================================*/

    public void SetHeader(boolean SearchMode) {
        // Rebuilds the activity's shared header for normal or search mode. It sets the title, back
        // icon, notification icon and search icon, and records the mode so BackPrePage knows
        // whether to leave search first.
        isSearchMode = SearchMode;
        TextView TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setText(Act.SM.IDStr(R.string.CS_GD_Header_Name));
        ImageView IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_AH_Left.setImageResource(R.drawable.ic_back);
        // The back icon goes through this fragment's BackPrePage instead of the activity's, so
        // search mode is exited before the page is left.
        IMV_AH_Left.setOnClickListener(V -> BackPrePage());
        ImageView IMV_AH_Right = Act.findViewById(R.id.IMV_AH_Right);
        //===== Notify Icon =====//
        ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);
        IMV_AH_Right2.setImageResource(R.drawable.ic_notify);
        IMV_AH_Right2.setVisibility(View.VISIBLE);
        IMV_AH_Right2.setOnClickListener(V -> {
            // Keeps the stored time range when going to notifications, since onDestroyView would
            // otherwise remove it.
            CleanTimeRange = false;
            Act.ChangePage(R.layout.fragment_notification);
        });
        // The bottom indicator is hidden while search results are shown.
        Act.ShowIndicator(!SearchMode);
        if (SearchMode) {
            TV_AH_Topic.setText(Act.SM.IDStr(R.string.CM_SearchResult));
            IMV_AH_Right.setVisibility(View.INVISIBLE);
        } else {
            TV_AH_Topic.setText(Act.SM.IDStr(R.string.CS_GD_Header_Name));
            IMV_AH_Right.setImageResource(R.drawable.ic_search_white);
            IMV_AH_Right.setVisibility(View.VISIBLE);
            // Each click registers the keyword listener again on DS. The listener stores the
            // keyword, refilters the list, and switches the header to search mode only for a
            // non-empty keyword; an empty keyword restores the normal header.
            IMV_AH_Right.setOnClickListener(V -> {
                DS.ShowSearchDialog();
                DS.setOnKeywordListener((Keyword, pos) -> {
                    try {
                        MainKeyword = Keyword;
                        NotifyRVUpdate();
                        SetHeader(Keyword.length() > 0);
                    } catch (Exception e) {
                    }
                });
            });
        }
    }

    public void BackPrePage() {
        try {
            // In search mode, back clears the keyword, restores the full list and empties the
            // dialog's text instead of leaving. Only a second back returns to the group list.
            if (isSearchMode) {
                MainKeyword = "";
                NotifyRVUpdate();
                SetHeader(false);
                DS.SetEDTKeyword("");
            } else
                Act.BackPrePage(R.layout.fragment_cs_grouplist);
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    private void FindViews(View rootView) {
        SCV_GP_Main = rootView.findViewById(R.id.SCV_GP_Main);
        EDT_GP_StartTime = rootView.findViewById(R.id.EDT_GP_StartTime);
        EDT_GP_EndTime = rootView.findViewById(R.id.EDT_GP_EndTime);
        TV_GP_GroupName = rootView.findViewById(R.id.TV_GP_GroupName);
        TV_GP_Alert = rootView.findViewById(R.id.TV_GP_Alert);
        TV_GP_Loc = rootView.findViewById(R.id.TV_GP_Loc);
        RV_GP_Info = rootView.findViewById(R.id.RV_GP_Info);
        CIMV_GP_Icon = rootView.findViewById(R.id.CIMV_GP_Icon);
        IMV_GP_Alert = rootView.findViewById(R.id.IMV_GP_Alert);
        SR_GP_Main = rootView.findViewById(R.id.SR_GP_Main);
        // Pull-to-refresh repeats the fetch. With no data items no fetch runs, so nothing else
        // would stop the spinner, and it is stopped here.
        SR_GP_Main.setOnRefreshListener(() -> {
            if (IntentDataItemJA != null && IntentDataItemJA.length() > 0)
                Get_DeviceAlert(IntentDataItemJA);
            else SR_GP_Main.setRefreshing(false);
        });
        Button BT_GP_SelectTime = rootView.findViewById(R.id.BT_GP_SelectTime);
        BT_GP_SelectTime.setOnClickListener(V -> {
            // Puts the target page in the fragment temp object, and this page plus TimeID in the
            // intent object, so the picker knows where to return and which range to store.
            // CleanTimeRange is cleared so onDestroyView keeps that range.
            try {
                JSONObject TmpJOB = Act.GetFragmentTmpJOB();
                TmpJOB.put("GoPageID", R.layout.fragment_selectcommontime);
                JSONObject IntentJOB = Act.GetIntentJOB();
                IntentJOB.put("FromPage", R.layout.fragment_cs_gd_group);
                IntentJOB.put("TimeID", TimeID);
                CleanTimeRange = false;
                Act.ChangePage(TmpJOB);
            } catch (Exception e) {
                SM.UIToast(R.string.CM_Error_PrepareData);
                SM.DebugToast("BT_HT_SelectTime", e.getMessage());
            }
        });
    }

    //======================================== Always run once  ========================================//
    private void IntentReader() {
        try {
            JSONObject IntentJOB = Act.GetIntentJOB();
            // Alert state is compared with the exact string "true"; any other value, including an
            // empty one, shows the green icon and the no-alert text.
            String AlertStatus = SM.JSONStrGetter(IntentJOB, "alert");
            TV_GP_GroupName.setText(SM.JSONStrGetter(IntentJOB, "GroupName"));
            TV_GP_Loc.setText(SM.JSONStrGetter(IntentJOB, "location"));
            IMV_GP_Alert.setImageResource(AlertStatus.equals("true") ? R.drawable.ic_alarm_red : R.drawable.ic_alarm_green);
            TV_GP_Alert.setText(SM.IDStr(AlertStatus.equals("true") ? R.string.CS_Hint_Alert : R.string.CS_Hint_NoAlert));
            String FilePath = SM.JSONStrGetter(IntentJOB, "ImagePath");
            // The group image is replaced only when the path is non-empty and the file exists;
            // otherwise the layout's default icon stays. The bitmap is resized through SM with 256
            // as the size.
            if (FilePath.length() > 0 && new File(FilePath).exists())
                CIMV_GP_Icon.setImageBitmap(SM.GetResizedBitmap(FilePath, 256));
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    //======================================== NotifyChange  ========================================//
    private void NotifyRVUpdate() {
        // Posted to the UI thread because it is called both from the fetch thread and from the
        // search listener.
        Act.runOnUiThread(() -> {
            try {
                // Without a keyword, the full MainAlertJA is shown; it is still null before the
                // first successful fetch.
                JSONArray ShowJA = MainAlertJA;
                if (MainKeyword.length() > 0 && MainAlertJA != null && MainAlertJA.length() > 0) {
                    ShowJA = new JSONArray();
                    for (int a = 0; a < MainAlertJA.length(); a++) {
                        JSONObject JOB = MainAlertJA.getJSONObject(a);
                        String DI_Name = SM.JSONStrGetter(JOB, "dataitem_name");
                        long StartTime = SM.JSONLongGetter(JOB, "start_time");
                        long EndTime = SM.JSONLongGetter(JOB, "end_time");
                        // start_time and end_time are in seconds and are multiplied by 1000 for
                        // MillisToTime; for example, 1200 becomes 1200000. The keyword is matched
                        // against the data item name and both formatted times, so typing part of a
                        // date finds matching alerts. A time of zero or below gives an empty
                        // string that cannot match.
                        String ST = StartTime > 0 ? SM.MillisToTime(String.valueOf(StartTime * 1000), "Both") : "";
                        String ET = EndTime > 0 ? SM.MillisToTime(String.valueOf(EndTime * 1000), "Both") : "";
                        if (SM.SContains(MainKeyword, DI_Name, ST, ET))
                            ShowJA.put(JOB);
                    }
                    // An empty match shows a toast but is still pushed to the adapter, so the list
                    // is cleared rather than left showing stale rows.
                    if (ShowJA.length() == 0) SM.SWToast(R.string.CM_Error_NoData);
                }
                if (ALAdapter != null) {
                    // A null ShowJA (no fetch yet) leaves the adapter's current data in place and
                    // only refreshes it.
                    if (ShowJA != null) ALAdapter.SetDataJA(ShowJA);
                    ALAdapter.notifyDataSetChanged();
                } else {
                    ALAdapter = new RVAdapter(ShowJA);
                    // The reversed layout with stackFromEnd puts position 0 at the bottom. Since
                    // MainAlertJA is sorted by ascending start_time, the latest alert appears at
                    // the top.
                    LinearLayoutManager LLM = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, true);
                    LLM.setStackFromEnd(true);
                    RV_GP_Info.setLayoutManager(LLM);
                    RV_GP_Info.setAdapter(ALAdapter);
                    RV_GP_Info.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                }
            } catch (Exception e) {
                SM.UIToast(R.string.CM_Error_ProcessData);
            }
        });
    }

    //======================================== Fetch from Server  ========================================//
    private void Get_DeviceAlert(JSONArray DataItemJA) {
        // Only one request runs at a time; a call made during a fetch shows a connecting toast and
        // returns.
        if (!isFetching) {
            isFetching = true;
            new Thread() {
                public void run() {
                    try {
                        JSONObject SendJOB = new JSONObject();
                        // The request body pairs the stored token with the data item ID array. The
                        // server answers with a result code and, on success, a "logs" array.
                        String Token = TD.GetTokenInfo(SM, "Token");
                        SendJOB.put("token", Token);
                        SendJOB.put("ids", DataItemJA);
                        SM.SProgressDialog(R.string.CM_Hint_FetchingData);
                        JSONObject ResJOB = SM.SFetch("/api/log/alertOfDataitems", SendJOB);
                        if (SM.GetFetchResult(ResJOB)) { //---Have Responding and have response-----//
                            String ResCode = SM.GetResCode(ResJOB);
                            String ERM = SM.JSONStrGetter(ResJOB, "error_msg");
                            switch (ResCode) {
                                case TD.SRC_SUCCESS:
                                    JSONArray LogJA = SM.JAGetter(ResJOB, "logs");
                                    if (LogJA.length() > 0) {
                                        ArrayList<JSONObject> TmpAL = new ArrayList<>();
                                        // If either bound of the stored range is zero or below,
                                        // the else branch keeps every log unfiltered.
                                        long TRSMillis = TD.GetDateTimeMillis(SM, TimeRangeJOB, "S");
                                        long TREMillis = TD.GetDateTimeMillis(SM, TimeRangeJOB, "E");
                                        if (TRSMillis > 0 && TREMillis > 0) {
                                            for (int a = 0; a < LogJA.length(); a++) {
                                                JSONObject JOB = LogJA.getJSONObject(a);
                                                long StartTime = SM.JSONLongGetter(JOB, "start_time") * 1000;//-------Millis
                                                long EndTime = SM.JSONLongGetter(JOB, "end_time") * 1000;//-------Millis
                                                // While a range is active, logs lacking a positive
                                                // start or end time are dropped.
                                                if (StartTime > 0 && EndTime > 0) {
                                                    // A log is kept when it overlaps the selected range
                                                    // at either edge, spans it or lies inside it; all
                                                    // comparisons are inclusive, so a log ending exactly
                                                    // at the range start is still kept.
                                                    if (StartTime >= TRSMillis && EndTime <= TREMillis) { //-----Inside the range-----//
                                                        TmpAL.add(JOB);
                                                    } else if (StartTime <= TRSMillis && EndTime >= TRSMillis) {//-----Head side intersection, or spanning the range-----//
                                                        TmpAL.add(JOB);
                                                    } else if (StartTime >= TRSMillis && StartTime <= TREMillis) { //-----Rear side intersection-----//
                                                        TmpAL.add(JOB);
                                                    }
                                                }
                                            }
                                        } else {
                                            for (int a = 0; a < LogJA.length(); a++) {
                                                JSONObject JOB = LogJA.getJSONObject(a);
                                                TmpAL.add(JOB);
                                            }
                                        }
                                        ArrayList<JSONObject> FinalAL = new ArrayList<>();
                                        // Builds the sorted list by repeatedly taking the smallest
                                        // start_time. GetMinimumAlert removes each item it
                                        // returns, which is what lets this loop end; the cost
                                        // grows with the square of the log count.
                                        while (TmpAL.size() > 0) {
                                            JSONObject JOB = GetMinimumAlert(TmpAL);
                                            FinalAL.add(JOB);
                                        }
                                        JSONArray FinalJA = new JSONArray();
                                        for (JSONObject JOB : FinalAL) FinalJA.put(JOB);
                                        // MainAlertJA is replaced only when the server returns
                                        // logs. An empty result just shows a toast and leaves the
                                        // previous list on screen.
                                        MainAlertJA = FinalJA;
                                        NotifyRVUpdate();
                                    } else SM.SWToast(R.string.CM_Error_NoData);
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default:
                                    // Unrecognised codes show a generic message followed by the
                                    // server's error_msg text.
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERM);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        // Runs on every outcome: it closes the progress dialog, allows the next
                        // fetch, and stops the refresh spinner through the main looper, since
                        // views cannot be touched from this worker thread.
                        SM.SProgressDialog();
                        isFetching = false;
                        new Handler(Looper.getMainLooper()).post(() -> SR_GP_Main.setRefreshing(false));
                    }
                }
            }.start();
        } else SM.UIToast(R.string.CM_Hint_isConnecting);
    }

    //------------------- Check the minimum log from Array
    private JSONObject GetMinimumAlert(ArrayList<JSONObject> AlertAL) {
        // A linear scan for the smallest start_time; the strict less-than keeps the first of equal
        // entries, so ties stay in server order. The winner is removed from the caller's list.
        JSONObject MinJOB = null;
        for (JSONObject JOB : AlertAL) {
            if (MinJOB == null) {
                MinJOB = JOB;
            } else {
                long MinST = SM.JSONLongGetter(MinJOB, "start_time");
                long CurST = SM.JSONLongGetter(JOB, "start_time");
                if (CurST < MinST) MinJOB = JOB;
            }
        }
        AlertAL.remove(MinJOB);
        return MinJOB;
    }

    //======================================== Time Range Function  ========================================//
    //---- Read Time Range & Insert to EditText View
    private void TimeRangeReader() {
        try {
            // The range object is stored for the fetch even when invalid. The two text fields are
            // filled only when both bounds pass DateTimeChecker, so a half-set range leaves both
            // fields as the layout has them.
            TimeRangeJOB = TD.GetTimeRangeJOB(TimeID);
            boolean StartValid = TD.DateTimeChecker(SM, TimeRangeJOB, "S");
            boolean EndValid = TD.DateTimeChecker(SM, TimeRangeJOB, "E");
            if (StartValid && EndValid) {
                EDT_GP_StartTime.setText(TD.GetDateTimeStr(SM, TimeRangeJOB, "S"));
                EDT_GP_EndTime.setText(TD.GetDateTimeStr(SM, TimeRangeJOB, "E"));
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

/*================================================================================
 *****************************  Recycler View Adapter  **********************************
 =================================================================================*/

    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {

        private JSONArray DataJA;

        private RVAdapter(JSONArray DataJAin) {
            // Keeps the given array itself; the fragment swaps it through SetDataJA and then calls
            // notifyDataSetChanged.
            DataJA = DataJAin;
        }

        private void SetDataJA(JSONArray DataJAin) {
            DataJA = DataJAin;
        }

        @Override
        public SViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cs_gd_group, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SViewHolder holder, int position) {
            try {
                JSONObject JOB = DataJA.getJSONObject(position);
                // Times arrive in seconds and are multiplied by 1000 before formatting; a value of
                // zero or below shows the no-data text instead.
                long StartTime = SM.JSONLongGetter(JOB, "start_time");
                long EndTime = SM.JSONLongGetter(JOB, "end_time");
                String StartValue = SM.JSONStrGetter(JOB, "start_value");
                String EndValue = SM.JSONStrGetter(JOB, "end_value");
                // Boolean readings are shown as 1 or 0 so they look like numeric ones. A value
                // that reads as the string "null" is shown as the no-data text.
                StartValue = BoolChecker(StartValue);
                EndValue = BoolChecker(EndValue);
                String BindString = StartValue.equals("null") ? SM.IDStr(R.string.CM_Error_NoData) : StartValue;
                holder.TV_AL_DIName.setText(SM.JSONStrGetter(JOB, "dataitem_name"));
                holder.TV_AL_DIContent.setText(SM.JSONStrGetter(JOB, "msg"));
                // The message row is hidden when the message is empty, so rows without a message
                // take less space.
                holder.TV_AL_DIContent.setVisibility(SM.JSONStrGetter(JOB, "msg").length() > 0 ? View.VISIBLE : View.GONE);
                holder.TV_AL_ALTime.setText(StartTime > 0 ? SM.MillisToTime(String.valueOf(StartTime * 1000), "Both") : SM.IDStr(R.string.CM_Error_NoData));
                holder.TV_AL_DSTime.setText(EndTime > 0 ? SM.MillisToTime(String.valueOf(EndTime * 1000), "Both") : SM.IDStr(R.string.CM_Error_NoData));
                holder.TV_AL_ALValue.setText(BindString);
                holder.TV_AL_DSValue.setText(EndValue.equals("null") ? SM.IDStr(R.string.CM_Error_NoData) : EndValue);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            // No alerts fetched yet (e.g. a search before the first fetch) shows an empty list
            return DataJA == null ? 0 : DataJA.length();
        }

        /**
         * Case-insensitive: "TRUE" becomes "1", "False" becomes "0", and any other value,
         * including numbers, is returned unchanged.
         */
        private String BoolChecker(String Value) {
            if (Value.equalsIgnoreCase("true")) Value = "1";
            if (Value.equalsIgnoreCase("false")) Value = "0";
            return Value;
        }

        /*===================================  Find out View Holder  ===============================*/
        class SViewHolder extends RecyclerView.ViewHolder {
            /**
             * The AL fields show start_time and start_value, and the DS fields show end_time and
             * end_value, as set in onBindViewHolder.
             */
            private final TextView TV_AL_DIName, TV_AL_DIContent, TV_AL_DSTime, TV_AL_DSValue, TV_AL_ALTime, TV_AL_ALValue;

            private SViewHolder(View itemView) {
                super(itemView);
                TV_AL_DIName = itemView.findViewById(R.id.TV_AL_DIName);
                TV_AL_DIContent = itemView.findViewById(R.id.TV_AL_DIContent);
                TV_AL_DSTime = itemView.findViewById(R.id.TV_AL_DSTime);
                TV_AL_DSValue = itemView.findViewById(R.id.TV_AL_DSValue);
                TV_AL_ALTime = itemView.findViewById(R.id.TV_AL_ALTime);
                TV_AL_ALValue = itemView.findViewById(R.id.TV_AL_ALValue);
            }
        }
    }

}
