/*
 * Shows the user's device groups as an expandable list, where each group opens into its devices
 * and their P2P status, and opens a device's detail page when the server reports the device online
 * and usable. A loop started in onActivityCreated calls Get_GroupList every five seconds until
 * onDestroy. Each call fetches the groups on a worker thread and keeps the device-type groups the
 * user may see. It then fetches the devices of all those groups and swaps in a fresh id-to-device
 * map before the list is redrawn. Group images are then downloaded on another thread into ImageHM,
 * and cached files no longer referenced are deleted. A search dialog filters the last fetched list
 * by group name or device name, and BackPrePage restores the full list.
 */
package com.zalnetia.iot.Fragment;

import android.annotation.SuppressLint;
import android.graphics.Paint;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.DialogSearch;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SApplication;
import com.zalnetia.iot.SFunc.SDownloader;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentP2PGroupList extends Fragment {

    /**
     * Host activity, cast from getActivity in onCreateView; used for page changes, the shared
     * header views, the intent objects and runOnUiThread.
     */
    private CBMain Act;
    private SMethods SM;
    private DialogSearch DS;
    /**
     * Created on the first image download thread and reused by later ones.
     */
    private SDownloader SD;

    private RecyclerView RV_P2P_GL_Group;
    private SwipeRefreshLayout SR_P2P_GL_Main;

    /**
     * Null until the first NotifyRVUpdate, which creates it and attaches it to RV_P2P_GL_Group;
     * later calls only swap its data array.
     */
    private RVAdapter GLAdapter;

    /**
     * Read by the polling loop in StartAutoRefreshList; onDestroy clears it, so the loop ends
     * after its current sleep.
     */
    private boolean PageAlive = true;

    /**
     * True while the list shows search results. SetHeader is the only place that sets it.
     * Get_GroupList reads it to leave results on screen, and BackPrePage reads it to choose
     * between restoring the list and leaving the page.
     */
    private boolean isSearchMode = false;
    /**
     * One flag guards both the group list fetch and the device detail fetch. While either runs,
     * the other is refused with the "connecting" hint rather than queued. The 5-second poll hits
     * this too, and shows the hint when a fetch outlasts the interval. Both fetches check and set
     * it under the page's lock, since the poll and a swipe refresh may call at the same moment.
     */
    private volatile boolean isFetching = false;

    /**
     * Last full, filtered and sorted group list from the server. Searches and BackPrePage read it,
     * and the fetch thread replaces the whole reference rather than editing the array.
     */
    private JSONArray MainDataJA = new JSONArray();

    /**
     * Device id to device object, filled by Get_DataItemDevice and read on the UI thread by search
     * and by device rows. A device missing from it shows as no info and is skipped by device-name
     * search.
     */
    private volatile HashMap<String, JSONObject> DataItemDeviceHM = new HashMap<>();

    private FragmentCSGroupList.SHashMap ImageHM = new FragmentCSGroupList.SHashMap();   //GroupID -> ImagePath

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View RootView = inflater.inflate(R.layout.fragment_p2p_grouplist, container, false);

        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        DS = new DialogSearch(Act);

        SetHeader(false);

        FindViews(RootView);

        return RootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set again before polling starts, so a fragment whose activity is created again polls
        // again.
        PageAlive = true;

        StartAutoRefreshList();
    }

    @Override
    public void onDestroy() {
        // Stops the polling loop; any fetch thread already running still finishes.
        PageAlive = false;
        super.onDestroy();
    }

    //設定功能列
    private void SetHeader(boolean SearchMode) {
        // Rebuilds the activity's shared header for either mode. It is called with false from
        // onCreateView, so the activity's header views must already exist at that point.
        isSearchMode = SearchMode;

        TextView TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        ImageView IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);

        ImageView IMV_AH_Right = Act.findViewById(R.id.IMV_AH_Right);//search
        ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);//notification

        // The notification icon is set up the same way in both modes.
        IMV_AH_Right2.setImageResource(R.drawable.ic_notify);
        IMV_AH_Right2.setVisibility(View.VISIBLE);

        //通知
        IMV_AH_Right2.setOnClickListener(v -> {
            Act.ChangePage(R.layout.fragment_notification);
        });

        //判斷此頁面是否為搜尋頁面
        if (SearchMode) {
            TV_AH_Topic.setText(Act.SM.IDStr(R.string.CM_SearchResult));

            //搜尋
            IMV_AH_Right.setVisibility(View.INVISIBLE);

            //Back
            IMV_AH_Left.setImageResource(R.drawable.ic_back);
            // In search mode the left icon becomes a back arrow that leaves search through
            // BackPrePage instead of leaving the page.
            IMV_AH_Left.setOnClickListener(v -> {
                BackPrePage();
            });
        } else {
            TV_AH_Topic.setText(SM.IDStr(R.string.P2P_GL_Header_Name));

            //User
            IMV_AH_Left.setImageResource(R.drawable.ic_user);
            IMV_AH_Left.setOnClickListener(v -> {
                Act.ChangePage(R.layout.fragment_account);
            });

            //搜尋
            IMV_AH_Right.setImageResource(R.drawable.ic_search_white);
            IMV_AH_Right.setVisibility(View.VISIBLE);
            // Each tap shows the dialog, registers a fresh keyword listener and passes it the two
            // options. The listener filters MainDataJA as it stands when the keyword arrives, not
            // when the dialog opened.
            IMV_AH_Right.setOnClickListener(v -> {
                DS.ShowSearchDialog();
                DS.setOnKeywordListener((Keyword, Pos) -> {
                    try {
                        // A non-empty keyword switches the header to search mode; an empty one
                        // restores the normal header, and the else branch below shows the full
                        // list.
                        SetHeader(Keyword.length() > 0);

                        if (Keyword.length() > 0) {
                            JSONArray SearchResultJA = new JSONArray();
                            for (int i = 0; i < MainDataJA.length(); i++) {
                                JSONObject GroupInfoJOB = MainDataJA.getJSONObject(i);

                                // Pos 1 matches on the group's own name; any other value matches
                                // on the names of the group's devices, looked up in
                                // DataItemDeviceHM.
                                if (Pos == 1) {    //GroupName
                                    String GroupName = SM.JSONStrGetter(GroupInfoJOB, "name");
                                    if (SM.SContains(GroupName, Keyword))
                                        SearchResultJA.put(GroupInfoJOB);
                                } else {  //DeviceName
                                    JSONArray DeviceListJA = SM.JAGetter(GroupInfoJOB, "list");
                                    for (int j = 0; j < DeviceListJA.length(); j++) {
                                        String DeviceID = SM.JSONStrGetter(DeviceListJA, j);
                                        if (DeviceID.length() > 0) {
                                            JSONObject DeviceInfoJOB = DataItemDeviceHM.get(DeviceID);
                                            if (DeviceInfoJOB != null) {
                                                String DeviceName = SM.JSONStrGetter(DeviceInfoJOB, "name");
                                                if (SM.SContains(DeviceName, Keyword)) {
                                                    SearchResultJA.put(GroupInfoJOB);
                                                    // Stops at the first matching device, so a group
                                                    // with two matching devices is put in the results
                                                    // once.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            NotifyRVUpdate(SearchResultJA);

                            // The results are shown even when empty, so the list clears and the
                            // toast explains why.
                            if (SearchResultJA.length() == 0)
                                SM.SWToast(R.string.CM_Error_NoData);
                        } else
                            NotifyRVUpdate(MainDataJA);
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_ProcessData);
                        SM.DebugToast("setOnKeywordListener", e.getMessage());
                    }
                });
                // Options are added after the listener is set, in the order device, then device
                // group.
                JSONArray OptionJA = new JSONArray();
                OptionJA.put(SM.IDStr(R.string.P2P_GL_Title_Device));
                OptionJA.put(SM.IDStr(R.string.P2P_GL_Title_DeviceGroup));
                DS.CallDSUpdate(OptionJA);
            });
        }
    }

    //初始化主畫面
    private void FindViews(View RootView) {
        RV_P2P_GL_Group = RootView.findViewById(R.id.RV_P2P_GL_Group);

        SR_P2P_GL_Main = RootView.findViewById(R.id.SR_P2P_GL_Main);
        // Swipe refresh runs the same fetch as the poll, with the project saved in preferences. If
        // a fetch is already running the swipe is refused, and the running fetch's finally block
        // stops the spinner.
        SR_P2P_GL_Main.setOnRefreshListener(() -> {
            Get_GroupList(SM.SPReadStringData("Project"));
        });
    }

    //返回上一頁
    public void BackPrePage() {
        // In search mode, back restores the normal header, clears the dialog's keyword and shows
        // the full list; otherwise the activity's leave handling runs.
        if (isSearchMode) {
            SetHeader(false);

            DS.SetEDTKeyword("");
            NotifyRVUpdate(MainDataJA);
        } else
            Act.LeaveProcedure();
    }

    //更新群組列表
    private void NotifyRVUpdate(JSONArray GroupInfoJA) {
        // Callers include worker threads, so all adapter and view work is posted to the UI thread.
        // The first call builds the adapter, layout manager and slide-in animation. Later calls
        // only replace the adapter's array, and they ignore a null array.
        Act.runOnUiThread(() -> {
            if (GLAdapter != null) {
                if (GroupInfoJA != null) {
                    GLAdapter.UpdateDataJA(GroupInfoJA);
                    GLAdapter.notifyDataSetChanged();
                }
            } else {
                GLAdapter = new RVAdapter(GroupInfoJA);
                LinearLayoutManager LM = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);

                RV_P2P_GL_Group.setLayoutManager(LM);
                RV_P2P_GL_Group.setAdapter(GLAdapter);
                RV_P2P_GL_Group.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
            }
        });
    }

    //初始化群組內裝置列表
    private void InitDRVAdapter(RecyclerView RV, JSONObject GroupInfoJOB) {
        // A new device adapter is built on each bind of the expanded group, so its rows read the
        // DataItemDeviceHM current at that moment.
        DRVAdapter DA = new DRVAdapter(GroupInfoJOB);
        RV.setLayoutManager(new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false));
        RV.setAdapter(DA);
    }

    //取得資料
    private synchronized void Get_GroupList(String Project) {
        if (!isFetching) {
            isFetching = true;
            // The request runs on its own thread, and this synchronized method returns as soon as
            // the thread starts, so the lock covers only the flag check and set.
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject Header = new JSONObject();
                        Header.put("token", TD.GetTokenInfo(SM, "Token"));
                        Header.put("type", "device");

                        // An empty project string sends no "project" key at all.
                        if (Project.length() > 0)
                            Header.put("project", Project);

                        SM.SProgressDialog(R.string.CM_Hint_FetchingData);

                        JSONObject FetchResult = SM.SFetch("/api/group/list", Header);

                        // When GetFetchResult returns false no toast is shown and the previous
                        // list stays. Error result codes each give their own toast, and the
                        // unknown case adds the server's error_msg.
                        if (SM.GetFetchResult(FetchResult)) {
                            String ResultCode = SM.GetResCode(FetchResult);
                            String ErrorMsg = SM.JSONStrGetter(FetchResult, "error_msg");

                            switch (ResultCode) {
                                case TD.SRC_SUCCESS:
                                    JSONArray GroupListJA = new JSONArray();

                                    //查看User是否有權限看此Group
                                    JSONArray DataJA = SM.JAGetter(FetchResult, "groups");
                                    for (int i = 0; i < DataJA.length(); i++) {
                                        JSONObject GroupListJOB = DataJA.getJSONObject(i);
                                        String GroupType = SM.JSONStrGetter(GroupListJOB, "type");
                                        // Keeps only groups of type "device" that the shared
                                        // permission check allows; e.g. three groups, one of
                                        // another type and one refused, leave a single group.
                                        if (GroupType.equals("device") && FragmentCSGroupList.CheckShowGroupPermission(SM, GroupListJOB))
                                            GroupListJA.put(GroupListJOB);
                                    }

                                    MainDataJA = FragmentCSGroupList.SortGroupList(SM, GroupListJA);
                                    // Runs synchronously on this thread before the list is
                                    // redrawn, so rows bound by NotifyRVUpdate already see the new
                                    // device map. isFetching stays set through both requests.
                                    GetDataItemDeviceHandler(MainDataJA);

                                    // Search results stay on screen until back restores the list.
                                    if (!isSearchMode)
                                        NotifyRVUpdate(MainDataJA);
                                    // Images load on their own thread, so the flag is released
                                    // without waiting for downloads.
                                    StartDownloadImage(MainDataJA);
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
                        // Any exception, including a JSON error while filtering, ends in this
                        // toast; finally still runs.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        // Runs after success, error codes and exceptions alike, so the flag reset
                        // and spinner stop happen on every path. The spinner is stopped through
                        // the main looper because this is a worker thread.
                        SM.SProgressDialog();
                        isFetching = false;

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> SR_P2P_GL_Main.setRefreshing(false));
                    }
                }
            }.start();
        } else
            SM.UIToast(R.string.CM_Hint_isConnecting);
    }

    //抓取裝置資訊
    private void GetDataItemDeviceHandler(JSONArray GroupInfoJA) {
        try {
            // Collects device ids across every group without duplicates, in first-seen order; e.g.
            // groups listing [A, B] and [B, C] give [A, B, C]. Empty ids are skipped. When no id
            // remains no request is sent and the old map stays.
            ArrayList<String> DeviceIDAL = new ArrayList<>();

            for (int i = 0; i < GroupInfoJA.length(); i++) {
                JSONObject GroupInfoJOB = GroupInfoJA.getJSONObject(i);
                JSONArray DeviceListJA = SM.JAGetter(GroupInfoJOB, "list");
                for (int j = 0; j < DeviceListJA.length(); j++) {
                    String DeviceID = SM.JSONStrGetter(DeviceListJA, j);
                    if (DeviceID.length() > 0) {
                        if (!DeviceIDAL.contains(DeviceID))
                            DeviceIDAL.add(DeviceID);
                    }
                }
            }

            JSONArray DeviceIDJA = new JSONArray();
            for (String DeviceID : DeviceIDAL)
                DeviceIDJA.put(DeviceID);

            if (DeviceIDJA.length() > 0)
                Get_DataItemDevice(DeviceIDJA);
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("GetDataItemDeviceHandler", e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread, here the group list worker, and blocks it until the device
     * request returns.
     */
    private void Get_DataItemDevice(JSONArray DeviceIDJA) {
        try {
            JSONObject Header = new JSONObject();
            Header.put("token", TD.GetTokenInfo(SM, "Token"));
            Header.put("ids", DeviceIDJA);

            SM.SProgressDialog(R.string.CM_Hint_FetchingData);

            JSONObject FetchResult = SM.SFetch("/api/device/listByIds", Header);

            if (SM.GetFetchResult(FetchResult)) {
                String ResultCode = SM.GetResCode(FetchResult);
                String ErrorMsg = SM.JSONStrGetter(FetchResult, "error_msg");

                switch (ResultCode) {
                    case TD.SRC_SUCCESS:
                        // The map is replaced only on result code 0. On an error code or a failed
                        // request, the previous device data stays and keeps being shown. A new map
                        // is filled and then swapped in, as the UI thread reads the shown one.
                        HashMap<String, JSONObject> DeviceHM = new HashMap<>();

                        JSONArray DataJA = SM.JAGetter(FetchResult, "devices");
                        for (int i = 0; i < DataJA.length(); i++) {
                            JSONObject DeviceJOB = SM.JOBGetter(DataJA, i);
                            String DeviceID = SM.JSONStrGetter(DeviceJOB, "id");

                            // Devices without an id are dropped, and a repeated id keeps its last
                            // entry.
                            if (DeviceID.length() > 0)
                                DeviceHM.put(DeviceID, DataJA.getJSONObject(i));
                        }
                        DataItemDeviceHM = DeviceHM;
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
            SM.DebugToast("Get_DataItemDevice", e.getMessage());
        }
    }

    //取得裝置詳細資訊
    private synchronized void Get_P2PInfo(JSONObject DeviceInfoJOB, JSONObject GroupInfoJOB) {
        // The status cached in DataItemDeviceHM comes from the last poll; this asks the server for
        // the device's current P2P state before opening the detail page.
        if (!isFetching) {
            isFetching = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        SM.SProgressDialog(R.string.CM_Hint_FetchingData);

                        String DeviceID = SM.JSONStrGetter(DeviceInfoJOB, "id");
                        String DeviceName = SM.JSONStrGetter(DeviceInfoJOB, "name");

                        JSONObject Header = new JSONObject();
                        Header.put("token", TD.GetTokenInfo(SM, "Token"));

                        JSONObject FetchResult = SM.SFetch("/api/p2p/request/" + DeviceID, Header);

                        if (SM.GetFetchResult(FetchResult)) {
                            String ResultCode = SM.GetResCode(FetchResult);
                            String ErrorMsg = SM.JSONStrGetter(FetchResult, "error_msg");

                            switch (ResultCode) {
                                case TD.SRC_SUCCESS:
                                    int P2PStatus = SM.JSONIntGetter(FetchResult, "status", 0);

                                    // Status 2 is online and available and 3 is in use. Any other
                                    // value is treated as offline, including the 0 passed as the
                                    // getter's default.
                                    switch (P2PStatus) {
                                        case 2://線上可用
                                            int FunMask = SM.JSONIntGetter(FetchResult, "LIDFunMask", -1);
                                            // Bit 0 of LIDFunMask gates the detail page; e.g. 5
                                            // (binary 101) passes and 6 (binary 110) fails, and -1
                                            // has every bit set, so it passes.
                                            if ((FunMask & 0x01) != 0) {
                                                // The page's arguments go into the activity's shared
                                                // intent object, and GoPageID in its temp object
                                                // picks the page; both are filled before ChangePage.
                                                // ImagePath may be null when no image for the group
                                                // has been downloaded.
                                                JSONObject FragmentTmpJOB = Act.GetFragmentTmpJOB();
                                                JSONObject IntentJOB = Act.GetIntentJOB();

                                                IntentJOB.put("DeviceID", DeviceID);
                                                IntentJOB.put("name", DeviceName);
                                                IntentJOB.put("p2p_status", P2PStatus);
                                                // Edit permission is read from the group, not from
                                                // the device.
                                                IntentJOB.put("EditPermission", FragmentCSGroupList.EditPermissionReader(SM, GroupInfoJOB));
                                                IntentJOB.put("location", SM.JSONStrGetter(DeviceInfoJOB, "location"));
                                                IntentJOB.put("ImagePath", ImageHM.get(SM.JSONStrGetter(GroupInfoJOB, "id")));

                                                FragmentTmpJOB.put("GoPageID", R.layout.fragment_p2p_devicedetail);
                                                Act.ChangePage(FragmentTmpJOB);
                                            } else
                                                SM.SWToast(R.string.P2P_GL_Hint_NoPermission);
                                            break;
                                        case 3://使用中
                                            SM.SWToast(R.string.P2P_GL_Hint_Using);
                                            break;
                                        default://其他狀態
                                            SM.SWToast(R.string.P2P_GL_Hint_Offline);
                                            break;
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
                        // Resets the shared flag on every path, so a later poll or tap can fetch
                        // again.
                        SM.SProgressDialog();
                        isFetching = false;
                    }
                }
            }.start();
        } else
            SM.UIToast(R.string.CM_Hint_isConnecting);
    }

    //下載圖檔
    private void StartDownloadImage(JSONArray GroupJA) {
        // Started after each successful group fetch, so one download thread may overlap the next
        // one when downloads take longer than a poll.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (SD == null)
                        SD = new SDownloader(Act);

                    // Only groups with both an id and an image path are downloaded.
                    ArrayList<JSONObject> ImageJOBAL = new ArrayList<>();
                    for (int i = 0; i < GroupJA.length(); i++) {
                        JSONObject GroupJOB = GroupJA.getJSONObject(i);
                        String GroupID = SM.JSONStrGetter(GroupJOB, "id");
                        String ImagePath = SM.JSONStrGetter(GroupJOB, "image");
                        if (GroupID.length() > 0 && ImagePath.length() > 0) {
                            JSONObject ImageJOB = new JSONObject();
                            ImageJOB.put("GroupID", GroupID);
                            ImageJOB.put("ImagePath", ImagePath);
                            ImageJOBAL.add(ImageJOB);
                        }
                    }

                    //Download Image
                    String DownLoadFolderPath = "";

                    // Downloads run one after another on this thread. A failed download adds
                    // nothing, and any path stored earlier for that group stays in ImageHM.
                    for (JSONObject imageJOB : ImageJOBAL) {
                        String GroupImagePath = SM.JSONStrGetter(imageJOB, "ImagePath");
                        String ChangeKey = SM.JSONStrGetter(imageJOB, "GroupID");

                        // Each server path is appended to SApplication.MainUrl and saved under the
                        // "P2PList" folder name.
                        JSONObject LogoInfo = SD.SFileDownloader(SApplication.MainUrl + GroupImagePath, "P2PList");
                        if (SM.JSONStrGetter(LogoInfo, "DownloadedSuccess").equals("True")) {
                            String ImagePathStr = SM.JSONStrGetter(LogoInfo, "FilePath");
                            ImageHM.put(ChangeKey, ImagePathStr);
                        }

                        // The folder is taken from the first result that names one; every download
                        // uses the same folder name, so one folder is cleaned below.
                        if (DownLoadFolderPath.length() == 0)
                            DownLoadFolderPath = SM.JSONStrGetter(LogoInfo, "FolderPath");
                    }

                    // Rows are redrawn on the main thread once all downloads end, so new icons
                    // appear.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        RecyclerView.Adapter<?> Adapter = RV_P2P_GL_Group.getAdapter();
                        if (Adapter != null)
                            Adapter.notifyDataSetChanged();
                    });

                    //Empty Cache
                    if (DownLoadFolderPath.length() > 0) {
                        // Each file in the download folder whose absolute path is not a value in
                        // ImageHM (getKey gives null) is deleted. If no result reported a folder,
                        // nothing is deleted.
                        File LogoPathDir = new File(DownLoadFolderPath);

                        if (LogoPathDir.exists()) {
                            File[] List = LogoPathDir.listFiles();

                            if (List != null) {
                                for (File f : List) {
                                    String CompStr = f.getAbsolutePath();
                                    String CheckStr = ImageHM.getKey(CompStr);
                                    if (CheckStr == null)
                                        f.delete();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while listing, downloading or deleting ends this thread with a
                    // toast; the list itself stays as it was.
                    SM.UIToast(R.string.CM_Error_ProcessData);
                    SM.DebugToast("StartDownLoadImage", e.getMessage());
                }
            }
        }.start();
    }

    //定時更新資訊
    private void StartAutoRefreshList() {
        // Each round only starts a fetch thread and returns, so the 5000 ms interval runs from
        // start to start rather than from the end of a fetch.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    while (PageAlive) {
                        Get_GroupList(SM.SPReadStringData("Project"));
                        sleep(5000);
                    }
                } catch (Exception e) {
                    // An exception, such as an interrupt during sleep, ends polling for good with
                    // a toast.
                    SM.UIToast(R.string.CM_Error_ProcessData);
                    SM.DebugToast("StartAutoRefresh\n" + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Adapter for the group rows. It holds its own array reference, which NotifyRVUpdate swaps
     * between search results and the full list.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {

        /**
         * Position of the one expanded group, or -1 for none, so at most one group shows its
         * devices at a time.
         */
        private int ExpandGroupPos = -1;
        private JSONArray DataJA;

        private RVAdapter(JSONArray GroupListJA) {
            DataJA = GroupListJA;
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_p2p_grouplist, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SViewHolder SVH, @SuppressLint("RecyclerView") final int Pos) {
            try {
                JSONObject DataJOB = DataJA.getJSONObject(Pos);

                String GroupID = SM.JSONStrGetter(DataJOB, "id");
                String GroupName = SM.JSONStrGetter(DataJOB, "name");

                //Image
                String ImagePath = ImageHM.get(GroupID);
                // Uses the downloaded icon once StartDownloadImage has stored its path, decoded
                // through GetResizedBitmap with 256; otherwise the default device icon.
                if (ImagePath != null && ImagePath.length() > 0)
                    SVH.CIMV_GL_Icon.setImageBitmap(SM.GetResizedBitmap(ImagePath, 256));
                else
                    SVH.CIMV_GL_Icon.setImageResource(R.drawable.ic_device_default);

                //Name
                SVH.TV_GL_Name.setText(GroupName);

                //Expand
                SVH.LN_P2P_GL_Expand.setOnClickListener(v -> {
                    // Tapping the expanded group collapses it, and tapping another moves the
                    // expansion; e.g. with 2 expanded, a tap on 4 sets 4, and the full rebind
                    // collapses row 2.
                    if (ExpandGroupPos == Pos)
                        ExpandGroupPos = -1;
                    else
                        ExpandGroupPos = Pos;

                    notifyDataSetChanged();
                });
                SVH.IMV_P2P_GL_Expand.setImageResource((ExpandGroupPos == Pos) ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

                // The device list is rebuilt on every bind of the expanded row. The scroll and
                // animation run only when the panel was hidden, so polling rebinds do not replay
                // them.
                if (ExpandGroupPos == Pos) {
                    InitDRVAdapter(SVH.RV_P2P_GL_RVDevice, DataJOB);

                    if (SVH.LN_P2P_GL_Device.getVisibility() != View.VISIBLE) {
                        RV_P2P_GL_Group.smoothScrollToPosition(Pos);
                        SVH.LN_P2P_GL_Device.setVisibility(View.VISIBLE);
                        SVH.LN_P2P_GL_Device.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.scale_in_top));
                    }
                } else {
                    // A recycled holder may still have a visible panel from another position, so
                    // collapsed rows hide it here.
                    if (SVH.LN_P2P_GL_Device.getVisibility() != View.GONE)
                        SVH.LN_P2P_GL_Device.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return DataJA.length();
        }

        class SViewHolder extends RecyclerView.ViewHolder {

            private CircleImageView CIMV_GL_Icon;
            private TextView TV_GL_Name;
            private RecyclerView RV_P2P_GL_RVDevice;
            private LinearLayout LN_P2P_GL_Device;
            private LinearLayout LN_P2P_GL_Expand;
            private ImageView IMV_P2P_GL_Expand;

            private SViewHolder(@NonNull View itemView) {
                super(itemView);
                CIMV_GL_Icon = itemView.findViewById(R.id.CIMV_GL_Icon);
                TV_GL_Name = itemView.findViewById(R.id.TV_GL_Name);
                RV_P2P_GL_RVDevice = itemView.findViewById(R.id.RV_P2P_GL_RVDevice);
                LN_P2P_GL_Device = itemView.findViewById(R.id.LN_P2P_GL_Device);
                LN_P2P_GL_Expand = itemView.findViewById(R.id.LN_P2P_GL_Expand);
                IMV_P2P_GL_Expand = itemView.findViewById(R.id.IMV_P2P_GL_Expand);
            }
        }

        /**
         * Called from NotifyRVUpdate on the UI thread.
         */
        private void UpdateDataJA(JSONArray ListJA) {
            DataJA = ListJA;
            notifyDataSetChanged();
        }
    }

    /**
     * Adapter for one group's devices. Its rows are the id strings in the group's "list", each
     * resolved through DataItemDeviceHM at bind time.
     */
    private class DRVAdapter extends RecyclerView.Adapter<DRVAdapter.SViewHolder> {

        private final JSONObject GroupInfoJOB;
        private final JSONArray DataJA;
        private final String[] DeviceTypeAry;

        private DRVAdapter(JSONObject GroupInfoJOB) {
            this.GroupInfoJOB = GroupInfoJOB;
            DataJA = SM.JAGetter(GroupInfoJOB, "list");
            // Type labels, indexed by type_id below.
            DeviceTypeAry = getResources().getStringArray(R.array.P2P_GL_Title_DeviceType);
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_p2p_gl_device, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SViewHolder SVH, @SuppressLint("RecyclerView") final int Pos) {
            try {
                String DeviceID = DataJA.getString(Pos);

                // Read at bind time, so a rebind after a poll shows the fresh device data.
                JSONObject DeviceInfoJOB = DataItemDeviceHM.get(DeviceID);
                if (DeviceInfoJOB != null) {
                    String id = SM.JSONStrGetter(DeviceInfoJOB, "id");

                    String name = SM.JSONStrGetter(DeviceInfoJOB, "name");

                    String p2pStatus = SM.JSONStrGetter(DeviceInfoJOB, "p2p_status");

                    int typeId = SM.JSONIntGetter(DeviceInfoJOB, "type_id");

                    SVH.TV_GL_DV_DName.setText(name);
                    SVH.TV_GL_DV_DName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    SVH.TV_GL_DV_DName.setOnClickListener(v -> {
                        try {
                            // Uses the status string captured at bind: "2" asks the server through
                            // Get_P2PInfo, and the other values only show a toast.
                            switch (p2pStatus) {
                                case "2":
                                    Get_P2PInfo(DeviceInfoJOB, GroupInfoJOB);
                                    break;
                                case "3":
                                    SM.SWToast(R.string.P2P_GL_Hint_Using);
                                    break;
                                case "-1":
                                    SM.SWToast(R.string.P2P_GL_Hint_NoPermission);
                                    break;
                                default:
                                    SM.SWToast(R.string.P2P_GL_Hint_Offline);
                                    break;
                            }

                        } catch (Exception e) {
                            SM.UIToast(R.string.CM_Error_PrepareData);
                        }
                    });

                    // The detail icon opens the device info page for this id, whatever its P2P
                    // status.
                    SVH.IMV_GL_DV_Detail.setOnClickListener(v -> {
                        try {
                            Act.GetFragmentTmpJOB().put("GoPageID", R.layout.fragment_cs_gd_dv_info);
                            Act.GetIntentJOB().put("DeviceID", id);

                            Act.ChangePage(R.layout.fragment_cs_gd_dv_info);
                        } catch (Exception e) {
                            SM.UIToast(R.string.CM_Error_PrepareData);
                        }
                    });

                    // Only type_id 0, 1 and 2 get a label; e.g. 3 or a negative value shows an
                    // empty type.
                    SVH.TV_GL_DV_DType.setText((typeId >= 0 && typeId < 3) ? DeviceTypeAry[typeId] : "");

                    // "2" (standby) and "3" (in use) both show green, "-1" shows red with the
                    // no-permission text, and anything else shows orange as offline.
                    switch (p2pStatus) {
                        case "2":
                            SVH.IMV_GL_DV_Online.setImageResource(R.drawable.ic_status_green);
                            SVH.TV_GL_DV_Online.setText(R.string.CM_Title_OnlineStandby);
                            break;
                        case "3":
                            SVH.IMV_GL_DV_Online.setImageResource(R.drawable.ic_status_green);
                            SVH.TV_GL_DV_Online.setText(R.string.CM_Title_OnlineUsing);
                            break;
                        case "-1":
                            SVH.IMV_GL_DV_Online.setImageResource(R.drawable.ic_status_red);
                            SVH.TV_GL_DV_Online.setText(R.string.P2P_GL_Hint_NoPermission);
                            break;
                        default:
                            SVH.IMV_GL_DV_Online.setImageResource(R.drawable.ic_status_orange);
                            SVH.TV_GL_DV_Online.setText(R.string.CM_Title_Offline);
                            break;
                    }
                    SetVisible(SVH, true);
                } else {
                    // The device is not yet in the map: the name slot shows the no-info text with
                    // no tap action, and the other views are hidden.
                    SVH.TV_GL_DV_DName.setText(R.string.CM_Error_NoInfo);
                    SVH.TV_GL_DV_DName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    SVH.TV_GL_DV_DName.setOnClickListener(null);
                    SetVisible(SVH, false);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return DataJA.length();
        }

        class SViewHolder extends RecyclerView.ViewHolder {

            private final TextView TV_GL_DV_DName;
            private final TextView TV_GL_DV_DType;
            private final TextView TV_GL_DV_Online;
            private final ImageView IMV_GL_DV_Online;
            private final ImageView IMV_GL_DV_Detail;

            private SViewHolder(@NonNull View itemView) {
                super(itemView);
                TV_GL_DV_DName = itemView.findViewById(R.id.TV_GL_DV_DName);
                TV_GL_DV_DType = itemView.findViewById(R.id.TV_GL_DV_DType);
                TV_GL_DV_Online = itemView.findViewById(R.id.TV_GL_DV_Online);
                IMV_GL_DV_Online = itemView.findViewById(R.id.IMV_GL_DV_Online);
                IMV_GL_DV_Detail = itemView.findViewById(R.id.IMV_GL_DV_Detail);
            }
        }

        /**
         * INVISIBLE, not GONE, so hiding the views keeps each row's layout size.
         */
        private void SetVisible(SViewHolder SVH, boolean Visible) {
            SVH.TV_GL_DV_DName.setVisibility((Visible) ? View.VISIBLE : View.INVISIBLE);
            SVH.TV_GL_DV_DType.setVisibility((Visible) ? View.VISIBLE : View.INVISIBLE);
            SVH.TV_GL_DV_Online.setVisibility((Visible) ? View.VISIBLE : View.INVISIBLE);
            SVH.IMV_GL_DV_Online.setVisibility((Visible) ? View.VISIBLE : View.INVISIBLE);
            SVH.IMV_GL_DV_Detail.setVisibility((Visible) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
