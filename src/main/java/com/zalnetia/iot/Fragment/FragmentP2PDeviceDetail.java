package com.zalnetia.iot.Fragment;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.DialogSearch;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;
import com.p2p.SP2P;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.luongvo.widget.iosswitchview.SwitchView;

public class FragmentP2PDeviceDetail extends Fragment {
    /**
     * Op code of a write on channel 2. Its payload is {"data":{"<item name>":"<value as text>"}};
     * the device applies the value and sends an update of the item back.
     */
    private static final int OPCode_SetValue = 0x0302;

    /**
     * The device whose session this page opened last, with what it was opened with. They outlive
     * the page, so coming back from the real-time page (which leaves the session open) reuses the
     * session instead of asking the server again, which would now report the device as in use.
     * Cleared when this page closes the session.
     */
    private static String SessionDeviceID = "", SessionInitStr = "", SessionDID = "";

    private CBMain Act;
    private SMethods SM;
    private DialogSearch DS;
    private SP2P SP;

    private CircleImageView CIMV_DD_Icon;
    private ImageView IMV_DD_Status;
    private TextView TV_DD_DeviceName, TV_DD_Status, TV_DD_Loc;
    private RecyclerView RV_DD_Item;
    private RVAdapter DDAdapter;

    private String DeviceID = "", MainInitStr = "", MainDID = "";
    private int HandleSession = -1;
    private boolean EditPermission = false;

    /**
     * Cleared in onDestroyView. Replies, timers and write results that come after that are
     * dropped.
     */
    private boolean PageAlive = false;
    /**
     * Opening the real-time page sets this to false, so the P2P session is not disconnected here.
     * Every other exit disconnects.
     */
    private boolean RunDisconnectP2P = true;
    private boolean DeviceIsReply = false, DataShowed = false;

    private boolean isSearchMode = false;
    private String SearchKeyword = "";

    /**
     * Item name -> row {"Name", "Value", "Time" (s), "Type"}, in the order the device first sent
     * the items. Only touched on the main thread.
     */
    private final LinkedHashMap<String, JSONObject> MainRowHM = new LinkedHashMap<>();
    private final Object SendLock = new Object();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View RootView = inflater.inflate(R.layout.fragment_p2p_devicedetail, container, false);
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        DS = new DialogSearch(Act);
        PageAlive = true;

        SetHeader(false);
        FindViews(RootView);

        return RootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentReader();
    }

    @Override
    public void onDestroyView() {
        PageAlive = false;
        if (RunDisconnectP2P) DisconnectP2P();
        SM.SProgressDialog();
        super.onDestroyView();
    }

    //設定功能列
    private void SetHeader(boolean SearchMode) {
        isSearchMode = SearchMode;

        TextView TV_AH_Topic = Act.TV_AH_Topic;
        ImageView IMV_AH_Left = Act.IMV_AH_Left;
        ImageView IMV_AH_Right = Act.IMV_AH_Right;//search
        ImageView IMV_AH_Right2 = Act.IMV_AH_Right2;//notification

        //Back
        IMV_AH_Left.setImageResource(R.drawable.ic_back);
        IMV_AH_Left.setOnClickListener(v -> BackPrePage(false));

        //通知
        IMV_AH_Right2.setImageResource(R.drawable.ic_notify);
        IMV_AH_Right2.setVisibility(View.VISIBLE);
        IMV_AH_Right2.setOnClickListener(v -> Act.ChangePage(R.layout.fragment_notification));

        //判斷此頁面是否為搜尋頁面
        if (SearchMode) {
            TV_AH_Topic.setText(SM.IDStr(R.string.CM_SearchResult));
            IMV_AH_Right.setVisibility(View.INVISIBLE);
        } else {
            TV_AH_Topic.setText(SM.IDStr(R.string.P2P_GL_Header_Name));

            //搜尋
            IMV_AH_Right.setImageResource(R.drawable.ic_search_white);
            IMV_AH_Right.setVisibility(View.VISIBLE);
            IMV_AH_Right.setOnClickListener(v -> {
                DS.ShowSearchDialog();
                DS.setOnKeywordListener((Keyword, Pos) -> {
                    try {
                        // Matches item names. An empty keyword restores the normal header and the
                        // full list.
                        SearchKeyword = Keyword;
                        SetHeader(Keyword.length() > 0);
                        NotifyRVUpdate();

                        if (Keyword.length() > 0 && GetShowJA().length() == 0)
                            SM.SWToast(R.string.CM_Error_NoData);
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_ProcessData);
                        SM.DebugToast("setOnKeywordListener", e.getMessage());
                    }
                });
            });
        }
    }

    private void FindViews(View RootView) {
        CIMV_DD_Icon = RootView.findViewById(R.id.CIMV_DD_Icon);
        IMV_DD_Status = RootView.findViewById(R.id.IMV_DD_Status);
        TV_DD_DeviceName = RootView.findViewById(R.id.TV_DD_DeviceName);
        TV_DD_Status = RootView.findViewById(R.id.TV_DD_Status);
        TV_DD_Loc = RootView.findViewById(R.id.TV_DD_Loc);
        RV_DD_Item = RootView.findViewById(R.id.RV_DD_Item);
    }

    private void IntentReader() {
        try {
            JSONObject IJOB = Act.GetIntentJOB();

            // 顯示裝置資訊
            DeviceID = SM.JSONStrGetter(IJOB, "DeviceID");
            TV_DD_DeviceName.setText(SM.JSONStrGetter(IJOB, "name"));

            String Gps = SM.JSONStrGetter(IJOB, "location", SM.IDStr(R.string.CS_GD_DataItem_Gps_Undefined));
            if (Gps.equalsIgnoreCase("disable")) {
                Gps = SM.IDStr(R.string.CS_GD_DataItem_Gps_Disable);
            } else if (Gps.equalsIgnoreCase("WrongFormat")) {
                Gps = SM.IDStr(R.string.CS_GD_DataItem_Gps_Format);
            }
            TV_DD_Loc.setText(Gps);

            String ImgPath = SM.JSONStrGetter(IJOB, "ImagePath");
            if (ImgPath.length() > 0 && (new File(ImgPath)).exists()) {
                CIMV_DD_Icon.setImageBitmap(SM.GetResizedBitmap(ImgPath, 256));
            }

            // Only the exact string "True" grants edit permission.
            EditPermission = SM.JSONStrGetter(IJOB, "EditPermission").equals("True");
            ShowP2PStatus(SM.JSONIntGetter(IJOB, "p2p_status", 0));

            SP = SP2P.getInstance(Act);
            if (DeviceID.length() > 0) {
                // Back from the real-time page the session of this device is still open and is
                // reused as it is.
                if (SP.isDeviceConnected() && DeviceID.equals(SessionDeviceID) && SessionInitStr.length() > 0 && SessionDID.length() > 0) {
                    StartP2PService(SessionInitStr, SessionDID);
                } else {
                    // A session still open for another device is closed first.
                    if (SP.isDeviceConnected()) DisconnectP2P();
                    Get_P2PInfo(DeviceID);
                }
            } else {
                SM.UIToast(R.string.CM_Error_LostInfo);
                BackPrePage(true);
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("IntentReader", e.getMessage());
        }
    }

    /**
     * Delay is true on the error paths: the page is left after 2 s, so the preceding toast stays
     * visible, and even in search mode. Back (false) acts at once; in search mode it only leaves
     * the search. Leaving goes back to the group list and so closes the P2P session (see
     * onDestroyView); only the real-time page keeps it.
     */
    public void BackPrePage(boolean Delay) {
        try {
            if (Delay) {
                // Skipped if the page was already left some other way, so that no further page is
                // popped.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (PageAlive) Act.BackPrePage(R.layout.fragment_p2p_grouplist);
                }, 2000);
            } else if (isSearchMode) {
                SetHeader(false);
                DS.SetEDTKeyword("");
                SearchKeyword = "";
                NotifyRVUpdate();
            } else {
                Act.BackPrePage(R.layout.fragment_p2p_grouplist);
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    /**
     * p2p_status as the group list shows it: "2" standby, "3" in use, anything else offline. Once
     * this page holds the session the device is in use.
     */
    private void ShowP2PStatus(int Status) {
        switch (Status) {
            case 2:
                IMV_DD_Status.setImageResource(R.drawable.ic_status_green);
                TV_DD_Status.setText(R.string.CM_Title_OnlineStandby);
                break;
            case 3:
                IMV_DD_Status.setImageResource(R.drawable.ic_status_green);
                TV_DD_Status.setText(R.string.CM_Title_OnlineUsing);
                break;
            default:
                IMV_DD_Status.setImageResource(R.drawable.ic_status_orange);
                TV_DD_Status.setText(R.string.CM_Title_Offline);
                break;
        }
    }

    private void DisconnectP2P() {
        if (SP == null) SP = SP2P.getInstance(Act);
        SP.Disconnect();
        HandleSession = -1;
        SessionDeviceID = ""; SessionInitStr = ""; SessionDID = "";
    }

    //取得P2P連線資訊
    private void Get_P2PInfo(String DeviceID) {
        new Thread() {
            @Override
            public void run() {
                // On success the connecting dialog takes over from the fetching one, so it is not
                // closed here.
                boolean Connecting = false;
                try {
                    SM.SProgressDialog(R.string.CM_Hint_FetchingData);

                    JSONObject Header = new JSONObject();
                    Header.put("token", TD.GetTokenInfo(SM, "Token"));

                    // The device id is appended to the request path.
                    JSONObject FetchResult = SM.SFetch("/api/p2p/request/" + DeviceID, Header);

                    if (SM.GetFetchResult(FetchResult)) {
                        String ResultCode = SM.GetResCode(FetchResult);
                        String ErrorMsg = SM.JSONStrGetter(FetchResult, "error_msg");

                        switch (ResultCode) {
                            case TD.SRC_SUCCESS:
                                int P2PStatus = SM.JSONIntGetter(FetchResult, "status", 0);
                                switch (P2PStatus) {
                                    case 2://線上可用
                                        // A missing mask passes, as on the group list.
                                        int FunMask = SM.JSONIntGetter(FetchResult, "LIDFunMask", -1);
                                        if ((FunMask & 0x01) != 0) {
                                            String InitStr = SM.JSONStrGetter(FetchResult, "initial_string");
                                            String DID = SM.JSONStrGetter(FetchResult, "DID");
                                            if (InitStr.length() > 0 && DID.length() > 0) {
                                                Connecting = true;
                                                StartP2PService(InitStr, DID);
                                            } else {
                                                SM.UIToast(R.string.CM_Error_LostInfo);
                                                BackPrePage(true);
                                            }
                                        } else {
                                            SM.SWToast(R.string.P2P_GL_Hint_NoPermission);
                                            BackPrePage(true);
                                        }
                                        break;
                                    case 3://使用中
                                        SM.SWToast(R.string.P2P_GL_Hint_Using);
                                        BackPrePage(true);
                                        break;
                                    default://其他狀態
                                        SM.SWToast(R.string.P2P_GL_Hint_Offline);
                                        BackPrePage(true);
                                        break;
                                }
                                break;
                            case TD.SRC_ITEM_NOT_EXIST:
                                SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                BackPrePage(true);
                                break;
                            case TD.SRC_INVALID_PERMISSION:
                                SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                BackPrePage(true);
                                break;
                            default:
                                SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                                BackPrePage(true);
                                break;
                        }
                    } else {
                        BackPrePage(true);
                    }
                } catch (Exception e) {
                    SM.UIToast(R.string.CM_Error_PrepareData);
                    SM.DebugToast("Get_P2PInfo", e.getMessage());
                    BackPrePage(true);
                } finally {
                    if (!Connecting) SM.SProgressDialog();
                }
            }
        }.start();
    }

    private void StartP2PService(final String InitStr, final String DID) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (!SP.isDeviceConnected()) SM.SProgressDialog(true, R.string.P2P_DD_Hint_Connecting, 0);

                    // Blocks until connected. A session that is already open is reused, and SP2P
                    // then replays the last data it kept.
                    JSONObject ResultJOB = SP.StartConnectTaskHandler(InitStr, DID, 1000, SM.GetRandNum(10));

                    // Left while connecting: the session opened meanwhile is closed again.
                    if (!PageAlive) {
                        if (RunDisconnectP2P) DisconnectP2P();
                        return;
                    }

                    if (SM.JSONStrGetter(ResultJOB, "ResCode").equals("Success") && SM.JSONIntGetter(ResultJOB, "HandleSession") >= 0) {
                        HandleSession = SM.JSONIntGetter(ResultJOB, "HandleSession");
                        MainInitStr = InitStr; MainDID = DID;
                        SessionDeviceID = DeviceID; SessionInitStr = InitStr; SessionDID = DID;

                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (PageAlive) ShowP2PStatus(3);
                        });
                        // After 800 ms with no reply yet, a waiting hint replaces the connecting
                        // dialog.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (PageAlive && !DeviceIsReply) SM.SProgressDialog(true, R.string.P2P_DD_Hint_WaitReply, 0);
                        }, 800);
                        // After 30 s with no message at all, the page is closed.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (PageAlive && !DeviceIsReply) {
                                SM.SProgressDialog();
                                SM.UIToast(R.string.P2P_DD_Err_WaitReplyTimeout);
                                BackPrePage(true);
                            }
                        }, 30000);
                        SP.setP2PListener(MsgAL -> ReceiveMsgHandler(MsgAL));
                    } else {
                        SM.SProgressDialog();
                        SM.UIToast(R.string.P2P_DD_Err_StartP2PFailed);
                        BackPrePage(true);
                    }
                } catch (Exception e) {
                    SM.SProgressDialog();
                    SM.UIToast(R.string.CM_Error_ProcessData);
                    SM.DebugToast("StartP2PService", e.getMessage());
                    BackPrePage(true);
                }
            }
        }.start();
    }

    /**
     * Runs on SP2P's read thread. Each message is {"data":{"<item name>":[value,...],...},
     * "ts":"YYYY-MM-DDTHH:MM:SS"}; element 0 is an item's current value. The rows themselves are
     * changed on the main thread.
     */
    private void ReceiveMsgHandler(ArrayList<String> MsgAL) {
        if (!PageAlive) return;
        try {
            if (MsgAL.size() > 0) {
                DeviceIsReply = true;

                JSONArray UpdateJA = new JSONArray();
                for (int x = 0; x < MsgAL.size(); x++) {
                    JSONObject JOB_Msg = SM.JOBGetter(MsgAL.get(x));
                    JSONObject JOB_Data = SM.JOBGetter(JOB_Msg, "data", false);
                    String TS = SM.JSONStrGetter(JOB_Msg, "ts");
                    if (JOB_Data.length() == 0) continue;

                    // The data SP2P replays for a reused session has no "ts"; it only fills rows
                    // not shown yet, stamped with the time it arrived.
                    boolean HaveTS = TS.length() > 0;
                    long Time = HaveTS ? FragmentP2PRealTime.ParseTSTime(SM, TS) : System.currentTimeMillis() / 1000;

                    Iterator<String> It = JOB_Data.keys();
                    while (It.hasNext()) {
                        String Name = It.next();
                        JSONArray ValueJA = SM.JAGetter(JOB_Data, Name);
                        if (Name.length() > 0 && ValueJA.length() > 0) {
                            JSONObject UpdateJOB = new JSONObject();
                            UpdateJOB.put("Name", Name);
                            UpdateJOB.put("Value", SM.JSONStrGetter(ValueJA, 0));
                            UpdateJOB.put("Time", Time);
                            UpdateJOB.put("HaveTS", HaveTS);
                            UpdateJA.put(UpdateJOB);
                        }
                    }
                }

                if (UpdateJA.length() > 0) Act.runOnUiThread(() -> MergeRows(UpdateJA));
            }
        } catch (Exception e) {
            SM.DebugToast("ReceiveMsgHandler", e.getMessage());
        }
    }

    private void MergeRows(JSONArray UpdateJA) {
        if (!PageAlive) return;
        try {
            for (int x = 0; x < UpdateJA.length(); x++) {
                JSONObject UpdateJOB = UpdateJA.getJSONObject(x);
                String Name = SM.JSONStrGetter(UpdateJOB, "Name");
                String Value = SM.JSONStrGetter(UpdateJOB, "Value");
                long Time = SM.JSONLongGetter(UpdateJOB, "Time");

                JSONObject RowJOB = MainRowHM.get(Name);
                if (RowJOB == null) {
                    RowJOB = new JSONObject();
                    RowJOB.put("Name", Name);
                    MainRowHM.put(Name, RowJOB);
                } else if (!SM.JSONBoolGetter(UpdateJOB, "HaveTS") || Time < SM.JSONLongGetter(RowJOB, "Time")) {
                    // Replayed or older data never replaces what is shown.
                    continue;
                }
                RowJOB.put("Value", Value);
                RowJOB.put("Time", Time);
                RowJOB.put("Type", ValueTypeReader(SM.JSONStrGetter(RowJOB, "Type"), Value));
            }

            // The progress dialog is closed when the first data arrives.
            if (!DataShowed) {
                DataShowed = true;
                SM.SProgressDialog();
            }
            NotifyRVUpdate();
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_ProcessData);
            SM.DebugToast("MergeRows", e.getMessage());
        }
    }

    /**
     * The type a value suggests, named as the real-time page reads it: "Boolean" for true/false,
     * "HEX" for 0x-prefixed or A-F hex digits (digits alone stay HEX once the item was HEX), "INT",
     * "FLOAT", else "STRING".
     */
    static String ValueTypeReader(String OldType, String Value) {
        if (Value.equalsIgnoreCase("true") || Value.equalsIgnoreCase("false")) return "Boolean";
        if (Value.matches("0[xX][0-9A-Fa-f]+") || Value.matches("[0-9]*[A-Fa-f][0-9A-Fa-f]*")) return "HEX";
        if (OldType.equals("HEX") && Value.matches("[0-9A-Fa-f]+")) return "HEX";
        if (Value.matches("[-+]?[0-9]+")) return "INT";
        if (Value.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?")) return "FLOAT";
        return "STRING";
    }

    /**
     * Whether a typed value fits the item's type before it is written. Text items take anything
     * that is not empty.
     */
    static boolean CheckInputValue(String Type, String Value) {
        if (Value.length() == 0) return false;
        switch (Type) {
            case "INT":
                return Value.matches("[-+]?[0-9]+");
            case "FLOAT":
                return Value.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?");
            case "HEX":
                return Value.matches("(0[xX])?[0-9A-Fa-f]+");
            default:
                return true;
        }
    }

    /**
     * The rows matching the search keyword, or all rows without one.
     */
    private JSONArray GetShowJA() {
        JSONArray ShowJA = new JSONArray();
        for (JSONObject RowJOB : MainRowHM.values()) {
            if (SearchKeyword.length() == 0 || SM.SContains(SM.JSONStrGetter(RowJOB, "Name"), SearchKeyword))
                ShowJA.put(RowJOB);
        }
        return ShowJA;
    }

    //更新列表
    private void NotifyRVUpdate() {
        Act.runOnUiThread(() -> {
            try {
                if (!PageAlive) return;
                JSONArray ShowJA = GetShowJA();
                if (DDAdapter == null) {
                    DDAdapter = new RVAdapter(ShowJA);
                    RV_DD_Item.setLayoutManager(new LinearLayoutManager(Act, RecyclerView.VERTICAL, false));
                    RV_DD_Item.setAdapter(DDAdapter);
                    RV_DD_Item.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                } else if (DDAdapter.isEditAble()) {
                    // While a value is being typed the list is left alone, so the typed text is
                    // kept. The rows' data is already updated and shows when editing ends.
                    DDAdapter.UpdateData(ShowJA);
                    DDAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                SM.UIToast(R.string.CM_Error_UpdateView);
            }
        });
    }

    //開啟即時資料
    private void GoRealTimePage(JSONObject RowJOB) {
        try {
            if (MainInitStr.length() == 0 || MainDID.length() == 0) {
                SM.UIToast(R.string.CM_Error_LostInfo);
                return;
            }
            JSONObject FragmentTmpJOB = Act.GetFragmentTmpJOB();
            FragmentTmpJOB.put("GoPageID", R.layout.fragment_p2p_realtime);

            JSONObject NewIJOB = Act.GetIntentJOB();
            NewIJOB.put("InitStr", MainInitStr);
            NewIJOB.put("DID", MainDID);
            NewIJOB.put("Name", SM.JSONStrGetter(RowJOB, "Name"));
            NewIJOB.put("Value", SM.JSONStrGetter(RowJOB, "Value"));
            NewIJOB.put("Time", SM.JSONLongGetter(RowJOB, "Time"));
            NewIJOB.put("Type", SM.JSONStrGetter(RowJOB, "Type"));

            // The real-time page goes on with this session, and this page reuses it on the way
            // back.
            RunDisconnectP2P = false;
            Act.ChangePage(FragmentTmpJOB);
        } catch (Exception e) {
            RunDisconnectP2P = true;
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    /**
     * Writes one item: SendJOB is {"data":{"<item name>":"<value>"}}. The row already shows the
     * new value; a failed write puts OldValue back. The device's update confirms a success.
     */
    private void StartSetValueTask(JSONObject SendJOB, int Pos, JSONObject RowJOB, String OldValue) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean Sent = false;
                try {
                    // One write at a time on the session
                    synchronized (SendLock) {
                        if (SP != null && HandleSession >= 0 && SP.isDeviceConnected())
                            Sent = SP.SendMsg(HandleSession, OPCode_SetValue, SendJOB.toString()) > 0;
                    }
                } catch (Exception e) {
                    SM.DebugToast("StartSetValueTask", e.getMessage());
                }

                if (!PageAlive) return;
                if (Sent) {
                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    SM.SWToast(R.string.CS_GD_DataItem_Status_Error, SweetAlertDialog.ERROR_TYPE);
                    Act.runOnUiThread(() -> {
                        try {
                            RowJOB.put("Value", OldValue);
                            if (DDAdapter != null && DDAdapter.isEditAble() && Pos < DDAdapter.getItemCount())
                                DDAdapter.notifyItemChanged(Pos);
                        } catch (Exception e) {
                            SM.UIToast(R.string.CM_Error_UpdateView);
                        }
                    });
                }
            }
        }.start();
    }

    class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
        private JSONArray DataJA;
        /**
         * The item whose edit field has the focus, "" when none. The list is not refreshed while
         * it is set.
         */
        private String EditingName = "";

        private RVAdapter(JSONArray DataJAin) {
            DataJA = DataJAin;
        }

        private void UpdateData(JSONArray DataJAin) {
            DataJA = DataJAin;
        }

        private boolean isEditAble() {
            return EditingName.length() == 0;
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_p2p_devicedetail, parent, false);
            return new SViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull SViewHolder SVH, @SuppressLint("RecyclerView") final int Pos) {
            try {
                JSONObject RowJOB = DataJA.getJSONObject(Pos);
                final String Name = SM.JSONStrGetter(RowJOB, "Name");
                final String Value = SM.JSONStrGetter(RowJOB, "Value");
                final String Type = SM.JSONStrGetter(RowJOB, "Type");
                // Stored times are seconds; the display code expects millis.
                long Time = SM.JSONLongGetter(RowJOB, "Time") * 1000;
                // The message a write of this row sends, {"data":{"<item name>":"<value>"}}
                final JSONObject SendJOB = new JSONObject();

                SVH.TV_DD_Name.setText(Name);
                SVH.TV_DD_Name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                SVH.TV_DD_Name.setOnClickListener(v -> GoRealTimePage(RowJOB));

                // Entries from today show only the time, older ones date and time
                SVH.TV_DD_Time.setText(SM.MillisToTime(String.valueOf(Time), Time >= TodayStartMillis() ? "Time" : "Both"));

                boolean isBoolean = Type.equals("Boolean");
                boolean ShowEdit = !isBoolean && EditPermission;

                // 一般資料
                SVH.TV_DD_Value.setText(FragmentCSGDDIDetail.ValueFormatHandler(SM, Type, Value));

                // 可編輯資料
                if (ShowEdit) {
                    // The row being typed in keeps its text.
                    if (!Name.equals(EditingName)) {
                        int InputTypeSetter = InputType.TYPE_CLASS_TEXT;
                        if (Type.equals("INT"))
                            InputTypeSetter = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                        else if (Type.equals("FLOAT"))
                            InputTypeSetter = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        if (SVH.EDT_DD_Value.getInputType() != InputTypeSetter) SVH.EDT_DD_Value.setInputType(InputTypeSetter);
                        SVH.EDT_DD_Value.setText(Value);
                    }
                    SVH.EDT_DD_Value.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            try {
                                String ItemType = SM.JSONStrGetter(RowJOB, "Type");
                                String OldValue = SM.JSONStrGetter(RowJOB, "Value");
                                String NewValue = v.getText().toString().trim();

                                AutoHideKeyBoard(SVH.EDT_DD_Value);
                                if (CheckInputValue(ItemType, NewValue)) {
                                    RowJOB.put("Value", NewValue);
                                    JSONObject DataJOB = new JSONObject();
                                    DataJOB.put(Name, NewValue);
                                    SendJOB.put("data", DataJOB);
                                    StartSetValueTask(SendJOB, Pos, RowJOB, OldValue);
                                } else {
                                    // Empty or unfitting input sends nothing and puts the
                                    // current value back.
                                    if (NewValue.length() > 0) SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                                    SVH.EDT_DD_Value.setText(OldValue);
                                }
                            } catch (Exception e) {
                                SM.UIToast(R.string.CM_Error_ProcessData);
                                return true;
                            }
                            // Returning false lets the default DONE handling run. Any other
                            // editor action is consumed.
                            return false;
                        }
                        return true;
                    });
                    SVH.EDT_DD_Value.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            EditingName = Name;
                            // Posted so the keyboard opens after the focus change has settled.
                            SVH.EDT_DD_Value.post(() -> Act.ShowKeyboard(SVH.EDT_DD_Value, true));
                        } else if (EditingName.equals(Name)) {
                            // Values that came in while typing are shown now.
                            EditingName = "";
                            RV_DD_Item.post(() -> NotifyRVUpdate());
                        }
                    });
                } else {
                    SVH.EDT_DD_Value.setOnEditorActionListener(null);
                    SVH.EDT_DD_Value.setOnFocusChangeListener(null);
                }

                // 開關
                if (isBoolean) {
                    boolean Check = Value.equalsIgnoreCase("true");
                    SVH.TV_DD_Switch.setText(Check ? "ON" : "OFF");
                    // The switch reports setChecked to its listener, so the listener is removed
                    // before the state is set from the data.
                    SVH.SW_DD_Switch.setOnCheckedChangeListener(null);
                    if (SVH.SW_DD_Switch.isChecked() != Check) SVH.SW_DD_Switch.setChecked(Check);
                    if (EditPermission) {
                        SVH.SW_DD_Switch.setOnCheckedChangeListener((vSwitch, isChecked) -> {
                            try {
                                String OldValue = SM.JSONStrGetter(RowJOB, "Value");
                                String NewValue = isChecked ? "true" : "false";
                                RowJOB.put("Value", NewValue);
                                JSONObject DataJOB = new JSONObject();
                                DataJOB.put(Name, NewValue);
                                SendJOB.put("data", DataJOB);
                                StartSetValueTask(SendJOB, Pos, RowJOB, OldValue);
                                notifyItemChanged(Pos);
                            } catch (Exception e) {
                                SM.UIToast(R.string.CM_Error_ProcessData);
                            }
                        });
                    }
                } else {
                    SVH.SW_DD_Switch.setOnCheckedChangeListener(null);
                }

                // 關於編輯權限, 這項最後蓋版
                SVH.TV_DD_Value.setVisibility(!isBoolean && !ShowEdit ? View.VISIBLE : View.GONE);
                SVH.EDT_DD_Value.setVisibility(ShowEdit ? View.VISIBLE : View.GONE);
                SVH.TV_DD_Switch.setVisibility(isBoolean ? View.VISIBLE : View.GONE);
                SVH.SW_DD_Switch.setVisibility(isBoolean && EditPermission ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The focus goes back to the page, which lets onFocusChange end the editing.
         */
        private void AutoHideKeyBoard(EditText EDT) {
            Act.HideKeyboard();
            EDT.clearFocus();
        }

        /**
         * Midnight of today, in millis. Rows at or after it show only the time.
         */
        private long TodayStartMillis() {
            Calendar C = Calendar.getInstance();
            C.set(Calendar.HOUR_OF_DAY, 0);
            C.set(Calendar.MINUTE, 0);
            C.set(Calendar.SECOND, 0);
            C.set(Calendar.MILLISECOND, 0);
            return C.getTimeInMillis();
        }

        @Override
        public int getItemCount() {
            return DataJA.length();
        }

        class SViewHolder extends RecyclerView.ViewHolder {
            private final TextView TV_DD_Name, TV_DD_Time, TV_DD_Value, TV_DD_Switch;
            private final EditText EDT_DD_Value;
            private final SwitchView SW_DD_Switch;

            private SViewHolder(@NonNull View itemView) {
                super(itemView);
                TV_DD_Name = itemView.findViewById(R.id.TV_DD_Name);
                TV_DD_Time = itemView.findViewById(R.id.TV_DD_Time);
                TV_DD_Value = itemView.findViewById(R.id.TV_DD_Value);
                EDT_DD_Value = itemView.findViewById(R.id.EDT_DD_Value);
                TV_DD_Switch = itemView.findViewById(R.id.TV_DD_Switch);
                SW_DD_Switch = itemView.findViewById(R.id.SW_DD_Switch);
            }
        }
    }
}
