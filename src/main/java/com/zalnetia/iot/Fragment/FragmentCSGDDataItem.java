/*
 * Shows one device group's data items as a refreshing list whose rows can be switched or edited,
 * and writes new values back to the server. On opening, the page reads the group from the
 * activity's intent object. When that object carries items, a background loop starts calling
 * Get_GroupInfo, which fetches the group's current item IDs and hands them to Get_DataItemList.
 * The sorted result is stored in MainDataItemJA, and NotifyRVUpdate filters it by SearchKeyword
 * and rebinds RVAdapter on the UI thread. Row edits queue TaskHolder entries that a single worker
 * thread sends through Set_DataItemInfo, recording each outcome in the adapter's UploadStateHM;
 * after a batch the poll rate drops from 30 s to 3 s for two rounds, and polls are skipped while
 * any row is being edited or written.
 */
package com.zalnetia.iot.Fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.luongvo.widget.iosswitchview.SwitchView;

public class FragmentCSGDDataItem extends Fragment {
    /**
     * The hosting activity, cast from getActivity(); header views, navigation, keyboard control
     * and the shared intent and fragment objects are all reached through it.
     */
    private CBMain Act;
    private SMethods SM;
    private DialogSearch DS;

    private SwipeRefreshLayout SR_DI_Main;
    private ScrollView SCV_DI_Main;
    private CircleImageView CIMV_DI_Icon;
    private ImageView IMV_DI_Alert;
    private TextView TV_DI_GroupName, TV_DI_Alert, TV_DI_Loc;
    private RecyclerView RV_DI_Item;
    private RVAdapter DIAdapter;
    private LinearLayoutManager LLM;

    /**
     * Group ID read from the intent; Get_GroupInfo appends it to the request path and refuses to
     * fetch when it is empty.
     */
    private String MainGroupId;
    /**
     * Latest full, sorted item list from the server, kept unfiltered so a search can be applied
     * and removed without refetching; null until the first list fetch succeeds.
     */
    private JSONArray MainDataItemJA;

    /**
     * Set in onCreateView and cleared in onDestroyView; the polling loop keeps running only while
     * it is true.
     */
    private boolean PageAlive = false;
    /**
     * Only the exact intent string "True" enables it, and a row also needs cloud status "2" before
     * its switch or edit button becomes visible.
     */
    private boolean EditPermission = true;
    /**
     * True while the header shows search results; BackPrePage then clears the search instead of
     * leaving the page.
     */
    private boolean isSearchMode;
    private String SearchKeyword = "";

    /**
     * Poll intervals in milliseconds. The loop wakes every 3000 ms, so elapsed time is checked at
     * that granularity and the fast rate means a fetch on every wakeup.
     */
    private static final int BasicUpdateFreq = 30000, FastUpdateFreq = 3000;
    /**
     * UpdateCnt counts wakeups that occur while the fast rate is active; when it reaches 2, the
     * rate returns to BasicUpdateFreq.
     */
    private int UpdateDataFreq = BasicUpdateFreq, UpdateCnt = 0;

    /**
     * Guards against overlapping fetches; a refresh or poll that finds it set only shows a
     * connecting toast.
     */
    private boolean isFetching = false;
    /**
     * Time at which the last list fetch or write batch finished. Because it starts at 0, the first
     * wakeup fetches at once: the elapsed time exceeds any interval.
     */
    private long PreFetchMillis;
    /**
     * FIFO queue of pending value writes; the worker reads and removes index 0 while row listeners
     * may append.
     */
    private final ArrayList<TaskHolder> TaskHolderAL = new ArrayList<>();
    /**
     * True while a worker thread is draining TaskHolderAL, so new writes are only queued and no
     * second thread is started.
     */
    private boolean TaskRunning = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View reView = inflater.inflate(R.layout.fragment_cs_gd_dataitem, container, false);
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        DS = new DialogSearch(Act);
        PageAlive = true;

        // SetHeader and SetIndicator configure views owned by the activity, so Act must be
        // assigned first; FindViews must finish before onActivityCreated calls IntentReader, which
        // writes into these views.
        SetHeader(false);
        SetIndicator(Act, 1);
        FindViews(reView);

        return reView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // IntentReader fills the header views found in onCreateView and decides whether the
        // polling thread starts.
        IntentReader();
        SM.DefineRVHeight(SCV_DI_Main, RV_DI_Item);
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag lets the polling thread leave its loop after its current sleep, up to
        // 3 s later; a fetch that is already running still completes.
        PageAlive = false;
        super.onDestroyView();
    }

    //======================================================================================

    public void SetHeader(boolean SearchMode) {
        // Rewires the shared activity header for either normal or search mode. In both modes the
        // back arrow calls BackPrePage and the second right icon opens notifications. In normal
        // mode the search icon opens DialogSearch; its keyword callback stores the keyword,
        // refilters MainDataItemJA and calls SetHeader again with search mode on when the keyword
        // is non-empty, so an empty keyword restores the normal header and the full list.
        isSearchMode = SearchMode;
        TextView HeadTitle = Act.TV_AH_Topic;
        ImageView Head_Left = Act.IMV_AH_Left;
        Head_Left.setImageResource(R.drawable.ic_back);
        Head_Left.setOnClickListener(V -> BackPrePage());

        ImageView HI_Right = Act.IMV_AH_Right;
        ImageView HI_Right2 = Act.IMV_AH_Right2;
        HI_Right2.setImageResource(R.drawable.ic_notify);
        HI_Right2.setVisibility(View.VISIBLE);
        HI_Right2.setOnClickListener(V -> Act.ChangePage(R.layout.fragment_notification));

        Act.ShowIndicator(!SearchMode);
        if (SearchMode) {
            HeadTitle.setText(Act.SM.IDStr(R.string.CM_SearchResult));
            HI_Right.setVisibility(View.INVISIBLE);
        } else {
            HeadTitle.setText(Act.SM.IDStr(R.string.CS_GD_Header_Name));
            HI_Right.setImageResource(R.drawable.ic_search_white);
            HI_Right.setVisibility(View.VISIBLE);
            HI_Right.setOnClickListener(V -> {
                DS.ShowSearchDialog();
                DS.setOnKeywordListener((Keyword, Pos) -> {
                    try {
                        SearchKeyword = Keyword;
                        NotifyRVUpdate(MainDataItemJA);
                        SetHeader(Keyword.length() > 0);
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_ProcessData);
                    }
                });
            });
        }
    }

    public void BackPrePage() {
        try {
            // In search mode, back clears the keyword both here and in the dialog's text field,
            // then redraws the full list; only outside search does back return to the group list.
            if (isSearchMode) {
                SetHeader(false);
                DS.SetEDTKeyword("");
                SearchKeyword = "";
                NotifyRVUpdate(MainDataItemJA);
            } else {
                Act.BackPrePage(R.layout.fragment_cs_grouplist);
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    /**
     * Configures the activity's three-tab indicator. Pos 1, 2 or 3 marks that button as selected,
     * and any other value selects none. Each tab reloads its page through Act.ChangePage; this
     * page passes 1 for the data item tab.
     */
    static void SetIndicator(CBMain Act, int Pos) {
        LinearLayout LN_AH_Indicator = Act.findViewById(R.id.LN_AH_Indicator);
        Button BT_AH_IndicatorA = Act.findViewById(R.id.BT_AH_IndicatorA);
        Button BT_AH_IndicatorB = Act.findViewById(R.id.BT_AH_IndicatorB);
        Button BT_AH_IndicatorC = Act.findViewById(R.id.BT_AH_IndicatorC);

        BT_AH_IndicatorA.setText(R.string.CS_GD_Header_DataItemList);
        BT_AH_IndicatorB.setText(R.string.CS_GD_Header_DeviceStatus);
        BT_AH_IndicatorC.setText(R.string.CS_GD_Header_GroupAlert);

        BT_AH_IndicatorA.setSelected(Pos == 1);
        BT_AH_IndicatorB.setSelected(Pos == 2);
        BT_AH_IndicatorC.setSelected(Pos == 3);
        LN_AH_Indicator.setVisibility(View.VISIBLE);
        BT_AH_IndicatorA.setVisibility(View.VISIBLE);
        BT_AH_IndicatorB.setVisibility(View.VISIBLE);
        BT_AH_IndicatorC.setVisibility(View.VISIBLE);

        BT_AH_IndicatorA.setOnClickListener(V -> Act.ChangePage(R.layout.fragment_cs_gd_dataitem));
        BT_AH_IndicatorB.setOnClickListener(V -> Act.ChangePage(R.layout.fragment_cs_gd_device));
        BT_AH_IndicatorC.setOnClickListener(V -> Act.ChangePage(R.layout.fragment_cs_gd_group));
    }

    private void FindViews(View ReView) {
        SCV_DI_Main = ReView.findViewById(R.id.SCV_DI_Main);
        CIMV_DI_Icon = ReView.findViewById(R.id.CIMV_DI_Icon);
        IMV_DI_Alert = ReView.findViewById(R.id.IMV_DI_Alert);

        TV_DI_GroupName = ReView.findViewById(R.id.TV_DI_GroupName);
        TV_DI_Alert = ReView.findViewById(R.id.TV_DI_Alert);
        TV_DI_Loc = ReView.findViewById(R.id.TV_DI_Loc);
        RV_DI_Item = ReView.findViewById(R.id.RV_DI_Item);

        SR_DI_Main = ReView.findViewById(R.id.SR_DI_Main);
        // Pull-to-refresh calls Get_GroupInfo directly, without the busy-row check the polling
        // loop applies. If a fetch is already running, it only shows a toast, and the spinner
        // stops when that running fetch posts setRefreshing(false).
        SR_DI_Main.setOnRefreshListener(() -> Get_GroupInfo());
    }

    //======================================================================================

    private void IntentReader() {
        try {
            JSONObject IJOB = Act.GetIntentJOB();

            // 顯示群組資訊
            MainGroupId = SM.JSONStrGetter(IJOB, "id");
            TV_DI_GroupName.setText(SM.JSONStrGetter(IJOB, "GroupName"));
            // The undefined-location text is passed as the fallback to JSONStrGetter. The markers
            // "disable" and "WrongFormat" are matched ignoring case and replaced by localized
            // text; any other value is shown as it is.
            String Gps = SM.JSONStrGetter(IJOB, "location", SM.IDStr(R.string.CS_GD_DataItem_Gps_Undefined));
            if (Gps.equalsIgnoreCase("disable")) {
                Gps = SM.IDStr(R.string.CS_GD_DataItem_Gps_Disable);
            } else if (Gps.equalsIgnoreCase("WrongFormat")) {
                Gps = SM.IDStr(R.string.CS_GD_DataItem_Gps_Format);
            }
            TV_DI_Loc.setText(Gps);

            String ImgPath = SM.JSONStrGetter(IJOB, "ImagePath");
            // The icon is replaced only when a non-empty path points to an existing file;
            // otherwise the layout's default image stays. The bitmap comes from
            // SM.GetResizedBitmap with 256.
            if (ImgPath.length() > 0 && (new File(ImgPath)).exists()) {
                CIMV_DI_Icon.setImageBitmap(SM.GetResizedBitmap(ImgPath, 256));
            }
            // The comparison is exact and case sensitive, so "true" or any other string leaves
            // editing disabled.
            EditPermission = SM.JSONStrGetter(IJOB, "EditPermission").equals("True");

            // 有資料項目就開始自動更新, 沒有就回上一頁
            JSONArray PassedDataItemJA = SM.JAGetter(IJOB, "DataItemJA");
            // The passed array only decides whether polling starts; the rows shown always come
            // from the server fetch. With no items, the user is sent back to the group list after
            // 2000 ms and polling never starts.
            if (PassedDataItemJA.length() > 0) {
                StartAutoFetchTask();
            } else {
                SM.SWToast(R.string.CS_GD_DataItem_Hint_NoItem);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    Act.BackPrePage(R.layout.fragment_cs_grouplist);
                }, 2000);
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    //======================================================================================

    private void StartAutoFetchTask() {
        // 自動更新動作
        Thread DIThread = new Thread() {
            @Override
            public void run() {
                // Each wakeup fetches once UpdateDataFreq ms have passed since PreFetchMillis.
                // Example after a write: PreFetchMillis is reset and the rate set to 3000. The
                // next wakeup counts 1 and fetches; the one after counts 2, restores 30000 and
                // still fetches; later fetches then come about 30 s apart.
                super.run();
                try {
                    // A progress dialog is requested once, before the loop; the fetch methods call
                    // the no-argument SM.SProgressDialog in their finally blocks.
                    SM.SProgressDialog(R.string.CM_Hint_FetchingData);
                    while (PageAlive) {
                        long TimeSep = System.currentTimeMillis() - PreFetchMillis;
                        // PreFetchMillis changes only when Get_DataItemList or the write worker
                        // finishes. So when the group request fails before the list call, the next
                        // wakeup 3 s later tries again.
                        if (TimeSep >= UpdateDataFreq) {
                            // 如果原本在抓快速更新, 當快速更新累計兩次, 改回一般更新
                            if (UpdateDataFreq == FastUpdateFreq) {
                                UpdateCnt++;
                                if (UpdateCnt >= 2) {
                                    UpdateCnt = 0;
                                    UpdateDataFreq = BasicUpdateFreq;
                                }
                            }
                            // 只有在沒有Item動作時, 補獲更新
                            if (DIAdapter == null || DIAdapter.isEditAble()) {
                                // Reached only when no row is in edit or write mode, so a poll
                                // never rebuilds a row mid-edit; a skipped poll is retried on the
                                // next wakeup.
                                Get_GroupInfo();
                            }
                        }
                        sleep(3000);
                    }
                } catch (Exception e) {
                    // An exception, including an interrupt during sleep, ends the polling loop.
                    SM.DebugToast("StartAutoFetchTask", e.getMessage());
                }
            }
        };
        DIThread.start();
    }

    /**
     * Always runs on the UI thread, so the fetch threads can call it. With a keyword set, rows
     * whose "name" matches via SM.SContains are copied into a new array, and both the alert icon
     * and the list reflect only those rows; with no keyword, the array passes through unchanged.
     */
    private void NotifyRVUpdate(JSONArray DataIn) {
        Act.runOnUiThread(() -> {
            JSONArray DataJA = DataIn;
            try {
                // 先來搜尋
                if (SearchKeyword.length() > 0 && DataJA != null && DataJA.length() > 0) {
                    JSONArray SearchResultJA = new JSONArray();
                    for (int i = 0; i < DataJA.length(); i++) {
                        JSONObject RowJOB = DataJA.getJSONObject(i);
                        String Name = SM.JSONStrGetter(RowJOB, "name");
                        if (SM.SContains(Name, SearchKeyword)) {
                            SearchResultJA.put(RowJOB);
                        }
                    }
                    if (SearchResultJA.length() == 0) SM.SWToast(R.string.CM_Error_NoData);
                    DataJA = SearchResultJA;
                }

                // 更新狀態
                boolean isAnyAlert = false;
                // The header alert turns red when at least one displayed row has "alert" true; a
                // null or empty array counts as no alert.
                if (DataJA != null) {
                    for (int i = 0; i < DataJA.length(); i++) {
                        JSONObject RowJOB = DataJA.getJSONObject(i);
                        boolean AlertStatus = SM.JSONBoolGetter(RowJOB, "alert");
                        if (AlertStatus) {
                            isAnyAlert = true;
                            break;
                        }
                    }
                }
                IMV_DI_Alert.setImageResource(isAnyAlert ? R.drawable.ic_alarm_red : R.drawable.ic_alarm_green);
                TV_DI_Alert.setText(SM.IDStr(isAnyAlert ? R.string.CS_Hint_Alert : R.string.CS_Hint_NoAlert));

                // 設定畫面
                if (DIAdapter == null) {
                    // The first call creates the adapter, the layout manager and the slide-in
                    // animation; later calls only swap the array.
                    DIAdapter = new RVAdapter(DataJA);
                    LLM = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);
                    RV_DI_Item.setLayoutManager(LLM);
                    RV_DI_Item.setAdapter(DIAdapter);
                    RV_DI_Item.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                } else {
                    // 設定資料
                    DIAdapter.UpdateData(DataJA);
                    // The full redraw is held back while any row is in mode A or C, so an open
                    // editor or pending write keeps its state. The new array is already stored, so
                    // rows rebound later through notifyItemChanged read the fresh values.
                    if (DIAdapter.isEditAble()) DIAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                SM.UIToast(R.string.CM_Error_ProcessData);
            }
        });
    }

    /**
     * Row UI state lives in two maps keyed by data item ID. ViewStateHM holds the mode letter and
     * UploadStateHM holds the write progress. Both are concurrent maps, since the polling and write
     * threads read and write them while rows bind.
     */
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
        /**
         * Current rows, which may be the filtered search result; UpdateData replaces the whole
         * array.
         */
        private JSONArray DataJA;
        private final ConcurrentHashMap<String, String> ViewStateHM = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<String, String> UploadStateHM = new ConcurrentHashMap<>();

        private RVAdapter(JSONArray DataJAin) {
            DataJA = DataJAin;
        }

        private void UpdateData(JSONArray DataJAin) {
            DataJA = DataJAin;
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cs_gd_dataitem, parent, false);
            return new SViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull SViewHolder SVH, final int Pos) {
            try {
                JSONObject RowJOB = DataJA.getJSONObject(Pos);
                final String DataItemID = SM.JSONStrGetter(RowJOB, "id");
                final String DataItemName = SM.JSONStrGetter(RowJOB, "name");
                final String CloudStatus = SM.JSONStrGetter(RowJOB, "cloud_status");
                final String Alert = SM.JSONStrGetter(RowJOB, "alert");
                final String Value = SM.JSONStrGetter(RowJOB, "value");
                final String Type = SM.JSONStrGetter(RowJOB, "type");

                // 設定編輯模式
                if (HMGetter(ViewStateHM, DataItemID, "").equals("")) {
                    // A mode is derived only when the row has none, or was reset to "" by
                    // BackToNormalStatus. Examples: value "false" with type "INT" gives B, because
                    // the boolean literal is checked first; value "12" with type "INT" gives D; an
                    // empty type with a non-boolean value gives E.
                    if (Value.equals("true") || Value.equals("false") || SM.SEquals(Type, "Boolean", "Bit")) {
                        ViewStateHM.put(DataItemID, "B");
                    } else if (Type.length() > 0) {
                        ViewStateHM.put(DataItemID, "D");
                    } else {
                        ViewStateHM.put(DataItemID, "E");
                    }
                }
                // A: 可以編輯, B: Switch, C: 正在連網, D: 一般資料, E: 還沒有拿到資料
                String ViewState = HMGetter(ViewStateHM, DataItemID, "E");

                // 設定狀態及內容
                SVH.IMV_DI_Status.setImageResource(GetCloudStatus(CloudStatus));
                // The row alert icon is red only for the exact string "true".
                SVH.IMV_DI_Alert.setImageResource(Alert.equals("true") ? R.drawable.ic_alarm_red : R.drawable.ic_alarm_green);
                SVH.TV_DI_Name.setText(DataItemName);
                SVH.TV_DI_Name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                // Only cloud statuses "1", "2" and "5" open the detail page. Before
                // Act.ChangePage, the row's fields are written into the activity's intent object
                // and the target page into its fragment temp object; any other status shows the
                // offline toast.
                SVH.TV_DI_Name.setOnClickListener(v -> {
                    try {
                        if (CloudStatus.equals("1") || CloudStatus.equals("2") || CloudStatus.equals("5")) {
                            JSONObject FragmentTmpJOB = Act.GetFragmentTmpJOB();
                            FragmentTmpJOB.put("GoPageID", R.layout.fragment_cs_gd_di_detail);

                            JSONObject NewIJOB = Act.GetIntentJOB();
                            NewIJOB.put("DataItemID", DataItemID);
                            NewIJOB.put("DIName", DataItemName);
                            NewIJOB.put("value", Value);
                            NewIJOB.put("Type", SM.JSONStrGetter(RowJOB, "type"));
                            NewIJOB.put("cloud_status", SM.JSONIntGetter(RowJOB, "cloud_status"));
                            NewIJOB.put("history_enable", SM.JSONStrGetter(RowJOB, "history_enable"));
                            NewIJOB.put("update_period", SM.JSONStrGetter(RowJOB, "update_period"));
                            Act.ChangePage(FragmentTmpJOB);
                        } else {
                            SM.UIToast(R.string.CM_Title_Offline);
                        }
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }
                });

                switch (ViewState) {
                    case "A": {
                        // The numeric keyboard is used only when the type string contains
                        // uppercase "INT"; the check is case sensitive.
                        SVH.EDT_DI_VA_Value.setInputType(Type.contains("INT") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                        SVH.EDT_DI_VA_Value.setText(Value);
                        // On Done with a non-empty value, the row moves to C and the value is
                        // written into RowJOB, so the C view shows it before the server replies;
                        // the value is then queued for upload. An empty entry restores the old
                        // value. Done returns false, and every other action returns true.
                        SVH.EDT_DI_VA_Value.setOnEditorActionListener((v, actionId, event) -> {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    String DataItemType = SM.JSONStrGetter(RowJOB, "type");
                                    String NewValue = v.getText().toString().trim();

                                    if (NewValue.length() > 0) {
                                        AutoHideKeyBoard(SVH.EDT_DI_VA_Value);
                                        ViewStateHM.put(DataItemID, "C");
                                        RowJOB.put("value", NewValue);
                                        StartDataItemTaskHandler(Pos, DataItemID, NewValue, DataItemType);
                                    } else {
                                        SVH.EDT_DI_VA_Value.setText(Value);
                                        SVH.EDT_DI_VA_Value.setSelection(Value.length());
                                    }
                                } catch (Exception e) {
                                    SM.UIToast(R.string.CM_Error_ProcessData);
                                    return true;
                                }
                                return false;
                            }
                            return true;
                        });
                        // The keyboard is opened in a post so that it runs after the view has
                        // gained focus; AutoHideKeyBoard removes this listener.
                        SVH.EDT_DI_VA_Value.setOnFocusChangeListener((v, hasFocus) -> {
                            if (hasFocus) {
                                SVH.EDT_DI_VA_Value.post(() -> Act.ShowKeyboard(SVH.EDT_DI_VA_Value, true));
                            }
                        });
                        // Cancel drops the edit without sending anything. D is stored before
                        // AutoHideKeyBoard so that isEditAble can pass and the keyboard is hidden
                        // when no other row is busy.
                        SVH.BT_DI_VA_Cancel.setOnClickListener(v -> {
                            ViewStateHM.put(DataItemID, "D");
                            AutoHideKeyBoard(SVH.EDT_DI_VA_Value);
                            notifyItemChanged(Pos);
                        });
                        break;
                    }
                    case "B": {
                        // Both "true" and "1" count as on for the switch.
                        boolean Check = Value.equals("true") || Value.equals("1");
                        SVH.TV_DI_VB_Switch.setText(Check ? "ON" : "OFF");
                        // The old listener is removed before a programmatic setChecked, so
                        // restoring the shown state does not queue a write; the new listener is
                        // attached only afterwards.
                        if (SVH.SW_DI_VB_Switch.isChecked() != Check) {
                            SVH.SW_DI_VB_Switch.setOnCheckedChangeListener(null);
                            SVH.SW_DI_VB_Switch.setChecked(Check);
                        }

                        // Any toggle by the user sends "true" or "false" as text, moves the row to
                        // C and queues the write through StartDataItemTaskHandler.
                        SVH.SW_DI_VB_Switch.setOnCheckedChangeListener((vSwitch, isChecked) -> {
                            try {
                                String DataItemType = SM.JSONStrGetter(RowJOB, "type");
                                String NewValue = isChecked ? "true" : "false";
                                ViewStateHM.put(DataItemID, "C");
                                RowJOB.put("value", NewValue);
                                StartDataItemTaskHandler(Pos, DataItemID, NewValue, DataItemType);
                            } catch (Exception e) {
                                SM.UIToast(R.string.CM_Error_ProcessData);
                            }
                        });
                        break;
                    }
                    // The C view shows "true" or "1" as the ON text, "false" as the OFF text, and
                    // anything else verbatim while the write is pending or its result is
                    // displayed.
                    case "C": {
                        // 設定內容
                        if (Value.equals("true") || Value.equals("1")) {
                            SVH.TV_DI_VC_Value.setText(R.string.CS_GD_DataItem_Status_ON);
                        } else if (Value.equals("false")) {
                            SVH.TV_DI_VC_Value.setText(R.string.CS_GD_DataItem_Status_OFF);
                        } else {
                            SVH.TV_DI_VC_Value.setText(Value);
                        }

                        String hmValue = HMGetter(UploadStateHM, DataItemID, "");
                        int UploadState = -1;
                        // Maps the upload status string stored by UpdateItemStatus to a code; a
                        // missing status becomes 6, and an unrecognized string leaves -1.
                        switch (hmValue) {
                            case "Add":
                                UploadState = 1;
                                break;
                            case "Fetching":
                                UploadState = 2;
                                break;
                            case "NotExist":
                                UploadState = 3;
                                break;
                            case "InvalidPermission":
                                UploadState = 4;
                                break;
                            case "Error":
                                UploadState = 5;
                                break;
                            case "":
                                UploadState = 6;
                                break;
                            case "Success":
                                UploadState = 0;
                                break;
                        }

                        int StatusResId = R.string.CS_GD_DataItem_Status_Error;
                        int StatusColor = R.color.colorRedText;
                        // Success returns the row to normal immediately, with blank blue text.
                        // NotExist, InvalidPermission and Error stay on screen in red for 5 s
                        // first; Error keeps the default error text set above. Add and Fetching
                        // keep the row in C with no timer. An unrecognized status resets after 6
                        // s, while no status at all shows blank text and starts no timer.
                        switch (UploadState) {
                            case -1:
                            default:
                                BackToNormalStatus(DataItemID, Pos, 6);
                                break;
                            case 0:  // Success
                                BackToNormalStatus(DataItemID, Pos, 0);
                                StatusResId = R.string.CM_Empty;
                                StatusColor = R.color.colorBlueA;
                                break;
                            case 1:  // Add
                                StatusResId = R.string.CS_GD_DataItem_Status_Add;
                                StatusColor = R.color.colorBlueA;
                                break;
                            case 2:  // Fetching
                                StatusResId = R.string.CS_GD_DataItem_Status_Fetching;
                                StatusColor = R.color.colorOrangeText;
                                break;
                            case 3:  // NotExist
                                StatusResId = R.string.CS_GD_DataItem_Status_NotExist;
                                BackToNormalStatus(DataItemID, Pos, 5);
                                break;
                            case 4:  // InvalidPermission
                                StatusResId = R.string.CS_GD_DataItem_Status_InvalidPermission;
                                BackToNormalStatus(DataItemID, Pos, 5);
                                break;
                            case 5:  // Error
                                BackToNormalStatus(DataItemID, Pos, 5);
                                break;
                            case 6:  // 沒有上傳狀態
                                StatusResId = R.string.CM_Empty;
                                StatusColor = R.color.colorBlueA;
                                break;
                        }
                        SVH.TV_DI_VC_Status.setText(SM.IDStr(StatusResId));
                        SVH.TV_DI_VC_Status.setTextColor(ContextCompat.getColor(Act, StatusColor));
                        break;
                    }
                    case "D": {
                        // 設定內容
                        SVH.TV_DI_VD_Value.setText(Value.length() > 0 ? Value : SM.IDStr(R.string.CS_GD_DataItem_Status_NoData));
                        // An empty value shows the no-data text in red; any other value is shown
                        // in gray.
                        SVH.TV_DI_VD_Value.setTextColor(getResources().getColor(Value.length() > 0 ? R.color.colorGrayText : R.color.colorRedText));

                        // 編輯按鈕被點下去
                        SVH.BT_DI_VD_Edit.setOnClickListener(v -> {
                            // Switching to A and rebinding opens the editor; while any row is in
                            // A, polling and full redraws pause.
                            ViewStateHM.put(DataItemID, "A");
                            SVH.EDT_DI_VA_Value.requestFocus();
                            notifyItemChanged(Pos);
                        });
                        break;
                    }
                    // E has no controls of its own; only its frame is shown.
                    case "E":  // 絕對是因為沒有讀到Datatype
                        break;
                }

                // 關於檢視模式
                SVH.FL_DI_ViewA.setVisibility(ViewState.equals("A") ? View.VISIBLE : View.GONE);
                // Exactly one of the five frames ends up visible, because ViewState holds one of
                // the letters A to E by this point.
                SVH.FL_DI_ViewB.setVisibility(ViewState.equals("B") ? View.VISIBLE : View.GONE);
                SVH.FL_DI_ViewC.setVisibility(ViewState.equals("C") ? View.VISIBLE : View.GONE);
                SVH.FL_DI_ViewD.setVisibility(ViewState.equals("D") ? View.VISIBLE : View.GONE);
                SVH.FL_DI_ViewE.setVisibility(ViewState.equals("E") ? View.VISIBLE : View.GONE);

                // 關於編輯權限, 這項最後蓋版
                boolean CanEdit = EditPermission && CloudStatus.equals("2");
                // The switch and the edit button are only made INVISIBLE, which keeps their layout
                // space, unless the user has edit permission and the item's cloud status is "2".
                SVH.SW_DI_VB_Switch.setVisibility(CanEdit ? View.VISIBLE : View.INVISIBLE);
                SVH.BT_DI_VD_Edit.setVisibility(CanEdit ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes the focus listener before clearing focus, then hides the keyboard only when no
         * row remains in mode A or C.
         */
        private void AutoHideKeyBoard(EditText EDT) {
            EDT.setOnFocusChangeListener(null);
            EDT.clearFocus();
            if (isEditAble()) Act.HideKeyboard();
        }

        /**
         * Runs on the looper of the calling thread, which is the UI thread when called from
         * onBindViewHolder, after Sec seconds (for example, 5 gives 5000 ms). It clears the upload
         * status and sets the mode to "", so the next bind derives the mode from value and type
         * again; the position captured at scheduling time is the one rebound.
         */
        private void BackToNormalStatus(String ID, int Pos, int Sec) {
            new Handler().postDelayed(() -> {
                UploadStateHM.remove(ID);
                ViewStateHM.put(ID, "");
                notifyItemChanged(Pos);
            }, Sec * 1000);
        }

        @Override
        public int getItemCount() {
            // No items loaded yet (e.g. a search before the first fetch) shows an empty list
            return DataJA == null ? 0 : DataJA.length();
        }

        /**
         * Cloud status "0" maps to red, "2" maps to green, and every other value, including an
         * empty one, maps to orange.
         */
        private int GetCloudStatus(String CloudStatus) {
            return CloudStatus.equals("0") ? R.drawable.ic_status_red :
                    CloudStatus.equals("2") ? R.drawable.ic_status_green : R.drawable.ic_status_orange;
        }

        /**
         * Lets UpdateItemStatus record upload outcomes from the worker thread.
         */
        private ConcurrentHashMap<String, String> GetUploadStateHM() {
            return UploadStateHM;
        }

        /**
         * Returns true when no row is in A (editing) or C (writing); an empty map counts as free.
         * The polling loop, NotifyRVUpdate and AutoHideKeyBoard all check it.
         */
        private boolean isEditAble() {
            boolean isEditBusy = false;
            if (ViewStateHM.size() > 0) {
                for (String Key : ViewStateHM.keySet()) {
                    String ViewAction = HMGetter(ViewStateHM, Key, "E");
                    if (ViewAction.equals("A") || ViewAction.equals("C")) {
                        isEditBusy = true;
                        break;
                    }
                }
            }
            return !isEditBusy;
        }

        /**
         * Returns InitVal when the ID has no entry, so callers can compare strings without null
         * checks.
         */
        private String HMGetter(ConcurrentHashMap<String, String> HM, String ID, String InitVal) {
            String Result = HM.get(ID);
            return Result != null ? Result : InitVal;
        }

        //#######################################################

        class SViewHolder extends RecyclerView.ViewHolder {
            // Main
            private final TextView TV_DI_Name;
            private final ImageView IMV_DI_Status, IMV_DI_Alert;

            // ViewMode A
            private final FrameLayout FL_DI_ViewA;
            private final EditText EDT_DI_VA_Value;
            private final Button BT_DI_VA_Cancel;

            // ViewMode B
            private final FrameLayout FL_DI_ViewB;
            private final TextView TV_DI_VB_Switch;
            private final SwitchView SW_DI_VB_Switch;

            // ViewMode C
            private final FrameLayout FL_DI_ViewC;
            private final TextView TV_DI_VC_Value, TV_DI_VC_Status;

            // ViewMode D
            private final FrameLayout FL_DI_ViewD;
            private final TextView TV_DI_VD_Value;
            private final Button BT_DI_VD_Edit;

            // ViewMode E
            private final FrameLayout FL_DI_ViewE;

            /**
             * Every holder looks up the views of all five mode frames once, so binding only
             * toggles their visibility and content.
             */
            private SViewHolder(@NonNull View itemView) {
                super(itemView);

                // Main
                IMV_DI_Status = itemView.findViewById(R.id.IMV_DI_Status);
                IMV_DI_Alert = itemView.findViewById(R.id.IMV_DI_Alert);
                TV_DI_Name = itemView.findViewById(R.id.TV_DI_Name);

                // ViewMode A
                FL_DI_ViewA = itemView.findViewById(R.id.FL_DI_ViewA);
                EDT_DI_VA_Value = itemView.findViewById(R.id.EDT_DI_VA_Value);
                BT_DI_VA_Cancel = itemView.findViewById(R.id.BT_DI_VA_Cancel);

                // ViewMode B
                FL_DI_ViewB = itemView.findViewById(R.id.FL_DI_ViewB);
                TV_DI_VB_Switch = itemView.findViewById(R.id.TV_DI_VB_Switch);
                SW_DI_VB_Switch = itemView.findViewById(R.id.SW_DI_VB_Switch);

                // ViewMode C
                FL_DI_ViewC = itemView.findViewById(R.id.FL_DI_ViewC);
                TV_DI_VC_Value = itemView.findViewById(R.id.TV_DI_VC_Value);
                TV_DI_VC_Status = itemView.findViewById(R.id.TV_DI_VC_Status);

                // ViewMode D
                FL_DI_ViewD = itemView.findViewById(R.id.FL_DI_ViewD);
                TV_DI_VD_Value = itemView.findViewById(R.id.TV_DI_VD_Value);
                BT_DI_VD_Edit = itemView.findViewById(R.id.BT_DI_VD_Edit);

                // ViewMode E
                FL_DI_ViewE = itemView.findViewById(R.id.FL_DI_ViewE);
            }
        }
    }

    /**
     * Fetches the group on a new thread to learn its current item IDs, then calls Get_DataItemList
     * on that same thread, so the list request runs synchronously after the group request. Server
     * error codes produce toasts; when SM.GetFetchResult returns false, nothing is shown here.
     */
    private void Get_GroupInfo() {
        if (!isFetching) {
            isFetching = true;

            Thread GroupInfoThread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (MainGroupId.length() != 0) {
                            JSONObject SendJOB = new JSONObject();
                            String Token = TD.GetTokenInfo(SM, "Token");
                            SendJOB.put("token", Token);

                            JSONObject ReJOB = SM.SFetch("/api/group/info/" + MainGroupId, SendJOB);
                            if (SM.GetFetchResult(ReJOB)) {
                                String ErrorCode = SM.GetResCode(ReJOB);
                                String ErrorMsg = SM.JSONStrGetter(ReJOB, "error_msg");
                                switch (ErrorCode) {
                                    case TD.SRC_SUCCESS:
                                        // The flag is cleared before the nested call because
                                        // Get_DataItemList refuses to run while isFetching is
                                        // true; the finally block clears it again after the list
                                        // call returns.
                                        isFetching = false;
                                        JSONObject GroupJOB = SM.JOBGetter(ReJOB, "group");
                                        JSONArray DataItemJA = SM.JAGetter(GroupJOB, "list");
                                        Get_DataItemList(DataItemJA);
                                        break;
                                    case TD.SRC_ITEM_NOT_EXIST:
                                        SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                        break;
                                    case TD.SRC_INVALID_PERMISSION:
                                        SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                        break;
                                    default:
                                        SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                                        break;
                                }
                            }
                        } else {
                            SM.UIToast(R.string.CM_Error_LostInfo);
                        }
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog();
                        isFetching = false;
                        // A failed group request never reaches the list call, which also stops it
                        new Handler(Looper.getMainLooper()).post(() -> SR_DI_Main.setRefreshing(false));
                    }
                }
            };
            GroupInfoThread.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Runs on the caller's thread, here the group thread, and sends the ID array under "ids". On
     * success, the sorted result replaces MainDataItemJA even when it is empty. Only a non-empty
     * list is passed to NotifyRVUpdate, so an empty reply leaves the previous rows on screen.
     */
    private void Get_DataItemList(final JSONArray DataItemIDJA) {
        if (!isFetching) {
            isFetching = true;

            try {
                JSONObject SendJOB = new JSONObject();
                String Token = TD.GetTokenInfo(SM, "Token");
                SendJOB.put("token", Token);
                SendJOB.put("ids", DataItemIDJA);
                JSONObject ReJOB = SM.SFetch("/api/dataitem/listByIds", SendJOB);
                if (SM.GetFetchResult(ReJOB)) {
                    String ErrorCode = SM.GetResCode(ReJOB);
                    String ErrorMsg = SM.JSONStrGetter(ReJOB, "error_msg");
                    switch (ErrorCode) {
                        case TD.SRC_SUCCESS:
                            MainDataItemJA = SortDataItemJA(SM.JAGetter(ReJOB, "dataitems"));
                            if (MainDataItemJA.length() > 0) {
                                NotifyRVUpdate(MainDataItemJA);
                            } else {
                                SM.SWToast(R.string.CM_Error_NoData);
                            }
                            break;
                        case TD.SRC_ITEM_NOT_EXIST:
                            SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                            break;
                        case TD.SRC_INVALID_PERMISSION:
                            SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                            break;
                        default:
                            SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                            break;
                    }
                }
            } catch (Exception e) {
                SM.UIToast(R.string.CM_Error_PrepareData);
            } finally {
                SM.SProgressDialog();
                isFetching = false;
                // 關閉更新動畫
                PreFetchMillis = System.currentTimeMillis();
                Handler MainHandler = new Handler(Looper.getMainLooper());
                MainHandler.post(() -> SR_DI_Main.setRefreshing(false));
            }
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * One queued write: the row position used for redraws, the item ID, the new value as text, and
     * the item type used to encode it. Creating one immediately marks the row "Add", which needs
     * DIAdapter to exist; writes only start from adapter rows, so it does.
     */
    private class TaskHolder {
        private final int Pos;
        private final String DataItemID, Value, Type;

        private TaskHolder(int Pos, String DataItemID, String Value, String Type) {
            this.Pos = Pos;
            this.DataItemID = DataItemID;
            this.Value = Value;
            this.Type = Type;
            UpdateItemStatus(this, "Add");
        }
    }

    /**
     * Called on the UI thread from row listeners. The entry is appended first. If no worker is
     * running, one is started that drains the queue in order, removing each entry only after its
     * request returns, so writes added meanwhile are sent by the same worker. When the worker
     * finishes, the reset PreFetchMillis and the fast rate make the polling loop fetch at 3 s for
     * two rounds.
     */
    private void StartDataItemTaskHandler(int Pos, String DataItemID, String Value, String Type) {
        // 加入需要Task的動作
        TaskHolderAL.add(new TaskHolder(Pos, DataItemID, Value, Type));

        // 排程開始
        if (!TaskRunning) {
            TaskRunning = true;
            Thread DITaskThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // 開始送資料
                        while (TaskHolderAL.size() > 0) {
                            TaskHolder TH = TaskHolderAL.get(0);
                            Set_DataItemInfo(TH);
                            TaskHolderAL.remove(0);
                        }
                    } catch (Exception e) {
                    } finally {
                        PreFetchMillis = System.currentTimeMillis();
                        UpdateDataFreq = FastUpdateFreq;
                        TaskRunning = false;
                        UpdateCnt = 0;
                    }
                }
            };
            DITaskThread.start();
        }

    }

    /**
     * Called from the UI thread by the TaskHolder constructor and from the worker by
     * Set_DataItemInfo. The map is a ConcurrentHashMap, and the redraw is posted to the main
     * looper.
     */
    private void UpdateItemStatus(TaskHolder TH, String Status) {
        // 更新單項的上傳狀態
        ConcurrentHashMap<String, String> UploadStateHM = DIAdapter.GetUploadStateHM();
        UploadStateHM.put(TH.DataItemID, Status);

        // 更新畫面
        Handler MainHandler = new Handler(Looper.getMainLooper());
        MainHandler.post(() -> DIAdapter.notifyItemChanged(TH.Pos));
    }

    private void Set_DataItemInfo(final TaskHolder TH) {
        try {
            JSONObject SendJOB = new JSONObject();
            SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));

            String Value = TH.Value;
            // A type containing "HEX" in any letter case sends the text unchanged, and "true" and
            // "false" become JSON booleans. Other text is classified by SM.ValueType: code 1 is
            // sent through SM.StI, 2 through SM.StF and 3 as the raw string, while any other code
            // sends no "value" key.
            if (TH.Type.toUpperCase().contains("HEX")) {
                SendJOB.put("value", Value);
            } else if (Value.equals("true")) {
                SendJOB.put("value", true);
            } else if (Value.equals("false")) {
                SendJOB.put("value", false);
            } else {
                int ValueType = SM.ValueType(Value);
                if (ValueType == 1) {
                    SendJOB.put("value", SM.StI(Value));
                } else if (ValueType == 2) {
                    SendJOB.put("value", SM.StF(Value));
                } else if (ValueType == 3) {
                    SendJOB.put("value", Value);
                }
            }

            // 送出並解讀
            JSONObject ReJOB = SM.SFetch("/api/dataitem/setValue/" + TH.DataItemID, SendJOB, false);
            // Every reply ends in one status. Success, not-exist and invalid-permission map to
            // their own strings; any other code, and a false result from SM.GetFetchResult, both
            // give "Error", which the row shows in red for 5 s.
            if (SM.GetFetchResult(ReJOB)) {
                String ErrorCode = SM.GetResCode(ReJOB);
                switch (ErrorCode) {
                    case TD.SRC_SUCCESS:
                        UpdateItemStatus(TH, "Success");
                        break;
                    case TD.SRC_ITEM_NOT_EXIST:
                        UpdateItemStatus(TH, "NotExist");
                        break;
                    case TD.SRC_INVALID_PERMISSION:
                        UpdateItemStatus(TH, "InvalidPermission");
                        break;
                    default:
                        UpdateItemStatus(TH, "Error");
                        break;
                }
            } else {
                UpdateItemStatus(TH, "Error");
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    /**
     * Sorts with FragmentCSGroupList.ComparatorJSON by copying the items into a list and back into
     * a new array; an empty input or any exception returns the input array unchanged.
     */
    private JSONArray SortDataItemJA(JSONArray DataItemJA) {
        try {
            if (DataItemJA.length() > 0) {
                List<JSONObject> ConvertAL = new ArrayList<>();
                for (int i = 0; i < DataItemJA.length(); i++) {
                    ConvertAL.add(DataItemJA.getJSONObject(i));
                }
                Collections.sort(ConvertAL, new FragmentCSGroupList.ComparatorJSON(SM));

                JSONArray NewJA = new JSONArray();
                for (JSONObject SingleJO : ConvertAL) {
                    NewJA.put(SingleJO);
                }
                return NewJA;
            }
        } catch (Exception e) {
            SM.DebugToast("SortMainDataItemJA", e.getMessage());
        }
        return DataItemJA;
    }
}
