/*
 * Shows the data items whose IDs arrive in the activity's intent object, each with its device's
 * name and online status. A background thread sends those IDs to the data item endpoint and fills
 * DIInfoHM, keyed by data item ID. It then sends the distinct device IDs to the device endpoint to
 * fill DVInfoHM, sorts MainDataItemJA and hands it to the RecyclerView adapter on the UI thread.
 * The adapter holds only an ordered array of data item IDs and reads both maps when it binds a
 * row, so search and sort just swap or reorder that array. The activity's shared header switches
 * between normal and search-result mode, and back leaves search mode before it leaves the page.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.DialogSearch;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCSGDDevice extends Fragment {
    private CBMain Act;
    private SMethods SM;
    private DialogSearch DS;
    private RecyclerView RV_DV_Status;
    private SwipeRefreshLayout SR_DV_Status;
    private TextView TV_DV_BLDevice;
    private RVAdapter STAdapter;
    /**
     * Guards Get_DataHandler so that a refresh asked for while one is running only shows a hint;
     * it is reset in that method's finally block.
     */
    private boolean isFetching = false;
    /**
     * Written by SetHeader and read by BackPrePage to choose between restoring the full list and
     * leaving the page.
     */
    private boolean isSearchMode;
    /**
     * Maps a data item ID to an object holding DeviceID, DataItemID and DataItemName, built in
     * Get_DataHandler from the data item reply.
     */
    private HashMap<String, JSONObject> DIInfoHM = new HashMap<>();
    /**
     * Maps a device ID to the device object exactly as the server returned it; rows and sorting
     * read its "name" and "cloud_status".
     */
    private HashMap<String, JSONObject> DVInfoHM = new HashMap<>();
    /**
     * Full ordered list of data item IDs taken from the intent. Sorting replaces it with a new
     * array, while search results are separate arrays that are never stored here.
     */
    private JSONArray MainDataItemJA;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cs_gd_device, container, false);
        // The cast ties this fragment to a CBMain host; any other activity throws
        // ClassCastException here.
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        DS = new DialogSearch(Act);

        // Must run before SetHeader, which enables or disables SR_DV_Status and TV_DV_BLDevice and
        // would otherwise touch null fields.
        FindViews(view);
        SetHeader(false);
        FragmentCSGDDataItem.SetIndicator(Act, 2);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts only after onCreateView, because its result goes through NotifyRVUpdate
        // into RV_DV_Status, which FindViews sets.
        Get_DataHandler();
    }

    /**
     * Reconfigures the activity-owned header views, found through Act rather than the fragment's
     * view, on every call. The search listener and BackPrePage call it again to flip modes.
     */
    public void SetHeader(boolean SearchMode) {
        isSearchMode = SearchMode;

        final TextView TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setText(Act.SM.IDStr(R.string.CS_GD_Header_Name));

        ImageView IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_AH_Left.setImageResource(R.drawable.ic_back);
        IMV_AH_Left.setOnClickListener(v -> BackPrePage());

        ImageView IMV_AH_Right = Act.findViewById(R.id.IMV_AH_Right);
        final ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);
        IMV_AH_Right2.setImageResource(R.drawable.ic_notify);
        IMV_AH_Right2.setVisibility(View.VISIBLE);
        // The notification icon is set up the same way in both modes.
        IMV_AH_Right2.setOnClickListener(v -> Act.ChangePage(R.layout.fragment_notification));
        if(SearchMode) {
            TV_AH_Topic.setText(Act.SM.IDStr(R.string.CM_SearchResult));
            // Hiding the search icon in search mode stops a second search being opened over a
            // filtered list.
            IMV_AH_Right.setVisibility(View.INVISIBLE);
        } else {
            TV_AH_Topic.setText(Act.SM.IDStr(R.string.CS_GD_Header_Name));
            IMV_AH_Right.setImageResource(R.drawable.ic_search_white);
            IMV_AH_Right.setVisibility(View.VISIBLE);
            IMV_AH_Right.setOnClickListener(v -> {
                DS.ShowSearchDialog();
                // A keyword listener is registered on each tap of the search icon, and Pos is not
                // used. Filtering always reads MainDataItemJA, not the list on screen, so each
                // search starts from the full list.
                DS.setOnKeywordListener((Keyword, Pos) -> {
                    try {
                        if(Keyword.length() > 0) {
                            // With nothing loaded the list is left as it is, yet the header below
                            // still switches to search mode.
                            if(MainDataItemJA != null && MainDataItemJA.length() > 0) {
                                JSONArray JA = new JSONArray();
                                // Matches are taken in MainDataItemJA order, so the current sort
                                // is kept; for example, a device-name sort with two matching items
                                // shows them in that same relative order.
                                for(int i = 0; i < MainDataItemJA.length(); i++) {
                                    String DI_ID = MainDataItemJA.getString(i);
                                    JSONObject DI_JOB = DIInfoHM.get(DI_ID);
                                    String DI_Name = SM.JSONStrGetter(DI_JOB, "DataItemName");
                                    if(SM.SContains(DI_Name, Keyword)) {
                                        JA.put(DI_ID);
                                    }
                                }
                                NotifyRVUpdate(JA);
								// An empty result still replaces the list, so the user sees an
								// empty list along with the no-data toast.
								if(JA.length() == 0) {
									SM.SWToast(R.string.CM_Error_NoData);
								}
                            }
                            SetHeader(true);
                        } else {
                            // An empty keyword puts back the full list and leaves search mode.
                            NotifyRVUpdate(MainDataItemJA);
                            SetHeader(false);
                        }
                    } catch (Exception e) {
                    }
                });
            });
        }
        // Pull-to-refresh and the sort header are off during search so that neither a refetch
        // nor a sort can replace the filtered results.
        SR_DV_Status.setEnabled(!SearchMode);
        TV_DV_BLDevice.setEnabled(!SearchMode);
        Act.ShowIndicator(!SearchMode);
    }

    /**
     * In search mode, back restores the full list and clears the dialog's keyword so the next
     * search opens empty. Otherwise it returns to the group list page.
     */
    public void BackPrePage() {
        try {
            if(isSearchMode) {
                SetHeader(false);
                NotifyRVUpdate(MainDataItemJA);
                DS.SetEDTKeyword("");
            } else {
                Act.BackPrePage(R.layout.fragment_cs_grouplist);
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    private void FindViews(View view) {
        RV_DV_Status = view.findViewById(R.id.RV_DV_Status);

        SR_DV_Status = view.findViewById(R.id.SR_DV_Status);
        // Pull-to-refresh reads the ID list from the intent again and refetches both maps.
        SR_DV_Status.setOnRefreshListener(() -> Get_DataHandler());

        TV_DV_BLDevice = view.findViewById(R.id.TV_DV_BLDevice);
        // The tag holds the sort choice as a Boolean: false means by data item name, true by
        // device name. The first tap turns false into true and sorts by device name, and the next
        // tap sorts back by data item name.
        TV_DV_BLDevice.setTag(false);
        TV_DV_BLDevice.setOnClickListener(TV -> {
            boolean DeviceOrder = !(boolean)TV_DV_BLDevice.getTag();
            TV_DV_BLDevice.setTag(DeviceOrder);
            SortMainDataItemJA(DeviceOrder);
            NotifyRVUpdate(MainDataItemJA);
        });
    }

    /**
     * Called from the UI thread and from the fetch thread, so all adapter work is posted with
     * runOnUiThread. The first call creates the adapter and layout manager, and later calls only
     * swap the array. A null DataJA keeps the adapter's current array but still refreshes and
     * animates the list.
     */
    private void NotifyRVUpdate(JSONArray DataJA) {
        Act.runOnUiThread(() -> {
            if (STAdapter != null) {
                if(DataJA != null) {
                    STAdapter.UpdateDataJA(DataJA);
                }
                STAdapter.notifyDataSetChanged();
                RV_DV_Status.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
            } else {
                STAdapter = new RVAdapter(DataJA);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);
                RV_DV_Status.setLayoutManager(linearLayoutManager);
                RV_DV_Status.setAdapter(STAdapter);
                RV_DV_Status.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
            }
        });
    }

    /**
     * Each row is a data item ID. Names and status come from the outer maps at bind time, so after
     * the maps are refilled, a notify redraws the rows without a new adapter.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {//以自定義ViewHolder傳回
        private JSONArray DataJA;
        private boolean ShowDeviceInfo;


        private RVAdapter(JSONArray DataJAin) {
            DataJA = DataJAin;
            JSONObject jobIntent = Act.GetIntentJOB();
            // Read once when the adapter is built: only the exact string "True" shows the info
            // icon on every row.
            ShowDeviceInfo = SM.JSONStrGetter(jobIntent, "ShowDeviceInfo").equals("True");
        }

        /**
         * Only swaps the reference, so the caller must still call notifyDataSetChanged, as
         * NotifyRVUpdate does.
         */
        private void UpdateDataJA(JSONArray DataJAin) {
            DataJA = DataJAin;
        }

        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cs_gd_device, parent, false);
            return new SViewHolder(view);
        }

        @Override                       // 每一列被拉動進畫面時執行，設定每列的值
        public void onBindViewHolder(@NonNull final SViewHolder SVH, final int Pos) {
            try {
                // Lookup chain: the ID at Pos leads to its DIInfoHM entry, that entry's DeviceID
                // leads to the DVInfoHM entry, and both supply the row's texts.
                final String DI_ID = DataJA.getString(Pos);
                final JSONObject DI_JOB = DIInfoHM.get(DI_ID);
                final String DV_ID = SM.JSONStrGetter(DI_JOB, "DeviceID");
                final JSONObject DV_JOB = DVInfoHM.get(DV_ID);
                final String DV_status = SM.JSONStrGetter(DV_JOB, "cloud_status");
                SVH.TV_DV_DataItemName.setText(SM.JSONStrGetter(DI_JOB, "DataItemName"));
                SVH.TV_DV_DeviceName.setText(SM.JSONStrGetter(DV_JOB, "name"));
                // A cloud_status of "0" shows grey and offline; any other value shows green and
                // online.
                SVH.IMV_DV_Online.setImageResource((DV_status.equals("0") ? R.drawable.ic_status_grey : R.drawable.ic_status_green));
                SVH.TV_DV_Online.setText((DV_status.equals("0") ? R.string.CM_Title_Offline : R.string.CM_Title_Online));
                SVH.IMV_DV_Info.setVisibility((ShowDeviceInfo) ? View.VISIBLE : View.INVISIBLE);
                SVH.IMV_DV_Info.setOnClickListener(v -> {
                    try {
                        // The target page and the device ID are written into the activity's shared
                        // objects before ChangePage is called.
                        Act.GetFragmentTmpJOB().put("GoPageID", R.layout.fragment_cs_gd_dv_info);
                        Act.GetIntentJOB().put("DeviceID", DV_ID);
                        Act.ChangePage(R.layout.fragment_cs_gd_dv_info);
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override                       // 設定項目數
        public int getItemCount() {
            return DataJA.length();
        }

        class SViewHolder extends RecyclerView.ViewHolder {             // 類似list_row的控制類別
            private TextView TV_DV_DeviceName, TV_DV_DataItemName, TV_DV_Online;
            private ImageView IMV_DV_Info, IMV_DV_Online;

            private SViewHolder(View view) {
                super(view);
                TV_DV_DataItemName = view.findViewById(R.id.TV_DV_DataItemName);
                TV_DV_DeviceName = view.findViewById(R.id.TV_DV_DeviceName);
                TV_DV_Online = view.findViewById(R.id.TV_DV_Online);
                IMV_DV_Info = view.findViewById(R.id.IMV_DV_Info);
                IMV_DV_Online = view.findViewById(R.id.IMV_DV_Online);
            }
        }

    }

    /**
     * Reads the ID list from the intent again on each run. An empty list fetches nothing and only
     * clears the refresh spinner. The progress dialog is opened only when there are IDs to fetch.
     */
    private void Get_DataHandler() {
        if(!isFetching) {
            isFetching = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        MainDataItemJA = SM.JAGetter(Act.GetIntentJOB(), "DataItemJA");
                        if (MainDataItemJA.length() > 0) {
                            SM.SProgressDialog(R.string.CM_Hint_FetchingData);
                            JSONArray DataItemJA = Get_DataItemList(MainDataItemJA);
                            if(DataItemJA.length() > 0) {
                                // Each lookup is emptied only once its new fetch succeeded, so a
                                // failed refresh leaves the rows shown with what they had.
                                DIInfoHM.clear();
                                JSONArray DeviceIDJA = new JSONArray();
                                ArrayList<String> DeviceIDAL = new ArrayList<>();
                                // Pairs reply entries with requested IDs by position: the i-th
                                // returned data item is stored under the i-th requested ID, and
                                // the loop stops at the shorter array. For example, if three IDs
                                // are requested and two are returned, only the first two IDs get
                                // entries.
                                for (int i = 0; i < DataItemJA.length() && i<MainDataItemJA.length(); i++) {
                                    JSONObject DataItemInfoJOB = DataItemJA.getJSONObject(i);
                                    JSONObject DIInfoJOB = new JSONObject();
                                    String DV_ID = SM.JSONStrGetter(DataItemInfoJOB, "device_id");
                                    String DI_ID = MainDataItemJA.getString(i);
                                    DIInfoJOB.put("DeviceID", DV_ID);
                                    DIInfoJOB.put("DataItemID", DI_ID);
                                    DIInfoJOB.put("DataItemName", SM.JSONStrGetter(DataItemInfoJOB, "name"));
                                    DIInfoHM.put(DI_ID, DIInfoJOB);
                                    // Sends each device ID only once.
                                    if(!DeviceIDAL.contains(DV_ID)) {
                                        DeviceIDAL.add(DV_ID);
                                        DeviceIDJA.put(DV_ID);
                                    }
                                }
                                // Rows are sorted and shown only when at least one device ID was
                                // collected and the device fetch reported success.
                                if(DeviceIDJA.length() > 0 && Get_DataItemDevice(DeviceIDJA)) {
                                    // A fresh load always starts in data item name order, so the
                                    // sort header's next tap sorts by device name.
                                    TV_DV_BLDevice.setTag(false);
                                    SortMainDataItemJA(false);
                                    NotifyRVUpdate(MainDataItemJA);
                                }
                            } else {
                                SM.SWToast(R.string.CM_Error_NoData);
                            }
                        }
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        // The finally block runs after success, failure and the empty-ID case. It
                        // releases isFetching and posts setRefreshing(false) to the main looper,
                        // because the swipe view may only be touched on the UI thread.
                        SM.SProgressDialog();
                        isFetching = false;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> SR_DV_Status.setRefreshing(false));
                    }
                }
            }.start();
        } else {
            // A second request made while a fetch is running gets only this hint.
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Returns an empty array after a failed fetch or any result code other than success, showing a
     * toast for each known code. The caller treats an empty array as no data, so its no-data toast
     * can follow the error toast. JSON errors propagate to the caller's catch block.
     */
    private JSONArray Get_DataItemList(JSONArray DataItemIDJA) throws Exception{
        JSONArray DataItemJA = new JSONArray();
        JSONObject jobPars = new JSONObject();
        jobPars.put("token", TD.GetTokenInfo(SM, "Token"));
        jobPars.put("ids", DataItemIDJA);
        JSONObject jobFetch = SM.SFetch("/api/dataitem/listByIds", jobPars);
        if (SM.GetFetchResult(jobFetch)) {
            String ResCode = SM.GetResCode(jobFetch);
            String ErrorHint = SM.JSONStrGetter(jobFetch, "error_msg");
            switch (ResCode) {
                case TD.SRC_SUCCESS:   // Succeed
                    DataItemJA = SM.JAGetter(jobFetch, "dataitems");
                    break;
                case TD.SRC_ITEM_NOT_EXIST:// ITEM_NOT_EXIST     某項目不存在
                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                    break;
                case TD.SRC_INVALID_PERMISSION:// INVALID_PERMISSION     權限不足
                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                    break;
                default:// UNKNOWN     未知的原因
                    // For an unknown code, the server's error_msg is added on a new line under the
                    // generic message.
                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorHint);
                    break;
            }
        }
        return DataItemJA;
    }

    /**
     * Returns true only for result code "0", which first empties DVInfoHM. Each returned device is
     * stored in DVInfoHM under its "id", and a repeated id replaces the earlier entry.
     */
    private boolean Get_DataItemDevice(JSONArray DeviceIDJA) throws Exception{
        JSONObject jobPars = new JSONObject();
        jobPars.put("token", TD.GetTokenInfo(SM, "Token"));
        jobPars.put("ids", DeviceIDJA);
        JSONObject jobFetch = SM.SFetch("/api/device/listByIds", jobPars);
        if (SM.GetFetchResult(jobFetch)) {
            String ResCode = SM.GetResCode(jobFetch);
            String ErrorHint = SM.JSONStrGetter(jobFetch, "error_msg");
            switch (ResCode) {
                case TD.SRC_SUCCESS:   // Succeed
                    DVInfoHM.clear();
                    JSONArray DeviceJA = SM.JAGetter(jobFetch, "devices");
                    for(int i = 0; i < DeviceJA.length(); i++) {
                        JSONObject DeviceJOB = DeviceJA.getJSONObject(i);
                        String DV_ID = SM.JSONStrGetter(DeviceJOB, "id");
                        DVInfoHM.put(DV_ID, DeviceJOB);
                    }
                    break;
                case TD.SRC_ITEM_NOT_EXIST:// ITEM_NOT_EXIST     某項目不存在
                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                    return false;
                case TD.SRC_INVALID_PERMISSION:// INVALID_PERMISSION     權限不足
                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                    return false;
                default:// UNKNOWN     未知的原因
                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorHint);
                    return false;
            }
        } else {
            // A failed fetch returns false with no toast from this method.
            return false;
        }
        return true;
    }

    /**
     * Compares names with String.compareTo, so the order is by UTF-16 code units and is
     * case-sensitive: "Zeta" sorts before "alpha". Collections.sort is stable, so equal names keep
     * their earlier order.
     */
    private class ComparatorJSON implements Comparator<JSONObject> {//編寫新規則
        private boolean ByDevice;

        ComparatorJSON(boolean ByDevice) {
            this.ByDevice = ByDevice;
        }

        @Override
        public int compare(JSONObject JOBA, JSONObject JOBB) {// 運算法則 回傳int
            String A,B;
            if(ByDevice) {
                A = SM.JSONStrGetter(JOBA, "DeviceName");
                B = SM.JSONStrGetter(JOBB, "DeviceName");
            } else {
                A = SM.JSONStrGetter(JOBA, "DataItemName");
                B = SM.JSONStrGetter(JOBB, "DataItemName");
            }
            return A.compareTo(B);
        }
    }

    /**
     * Builds a temporary object holding both names for each ID, sorts those objects, and writes
     * the IDs back in sorted order. MainDataItemJA is assigned only at the end, so an exception
     * part way through leaves the old order in place.
     */
    private void SortMainDataItemJA(boolean ByDevice) {
        try {
            List<JSONObject> mJOB = new ArrayList<>();
            for(int i = 0; i < MainDataItemJA.length(); i++) {
                String DI_ID = MainDataItemJA.getString(i);
                JSONObject DI_JOB = DIInfoHM.get(DI_ID);
                String DV_ID = SM.JSONStrGetter(DI_JOB, "DeviceID");
                JSONObject DV_JOB = DVInfoHM.get(DV_ID);
                String DI_Name = SM.JSONStrGetter(DI_JOB, "DataItemName");
                String DV_Name = SM.JSONStrGetter(DV_JOB, "name");
                JSONObject JOB = new JSONObject();
                JOB.put("DataItemName", DI_Name);
                JOB.put("DeviceName", DV_Name);
                JOB.put("DataItemID", DI_ID);
                mJOB.add(JOB);
            }
            Collections.sort(mJOB, new ComparatorJSON(ByDevice));
            JSONArray JA = new JSONArray();
            for(JSONObject JOB : mJOB) {
                JA.put(SM.JSONStrGetter(JOB, "DataItemID"));
            }
            MainDataItemJA = JA;
        } catch (Exception e) {
            SM.DebugToast("SortMainDataItemJA", e.getMessage());
        }
    }


}
