/*
 * Shows the data-item groups that the signed-in user may see, with a name search, pull-to-refresh
 * and group images, and opens a group's detail page when a row is tapped. onCreateView picks the
 * layout and header, and onActivityCreated starts Get_GroupList. Its worker thread fetches and
 * filters the groups, sorts them, and loads the data-item details that search uses. It then hands
 * the list to the adapter and starts a second thread that downloads the images. MainGroupInfoJA,
 * DIInfoHM and ImageHM are shared by these threads, the search listener and the adapter. When the
 * cloud flag is expired, a no-permission layout is shown and nothing is fetched.
 */
package com.zalnetia.iot.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCSGroupList extends Fragment {

    /**
     * Maps each data-item id to its info object from the last successful listByIds call. The
     * data-item search reads names from it, so a search before that call finishes matches nothing.
     */
    private final HashMap<String, JSONObject> DIInfoHM = new HashMap<>();
    /**
     * Maps each group id to the local path of its downloaded image. The adapter reads it at bind
     * time, and the image thread uses its reverse lookup to decide which cached files to keep.
     */
    private SHashMap ImageHM = new SHashMap();
    /**
     * Set before the fetch thread starts and cleared in its finally block, so a second refresh
     * while one is running only shows a hint instead of sending a parallel request.
     */
    private boolean isFetching = false;
    private boolean CloudExpire;
    /* Header */
    private ImageView IMV_AH_Left, IMV_AH_Right;
    private TextView TV_AH_Topic; //拿來做因為CloudExpire, 即時變更header用
    /* List */
    private RecyclerView RV_CS_GL_Group;
    private SwipeRefreshLayout SR_CS_GL_Group;
    /**
     * Full filtered and sorted list from the last successful fetch. Search results go to the
     * adapter only, so this stays the source for restoring the list after a search.
     */
    private JSONArray MainGroupInfoJA;
    /**
     * Created by the first NotifyRVUpdate call and reused after that.
     */
    private RVAdapter GLAdapter;
    /* Other */
    private CBMain Act;
    private SMethods SM;
    private SDownloader SD;
    private DialogSearch DS;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup Container,
                             Bundle savedInstanceState) {
        // The host must be a CBMain, because header views, page changes and the indicator all go
        // through it.
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        DS = new DialogSearch(Act);
        // The flag picks the layout. The no-permission layout has no list, so FindViews is skipped
        // and the list and refresh views stay null.
        CloudExpire = TD.GetUserInfo(SM, "CloudExpire").equals("True");//第一次進來
        /* 2. 設定Layout */
        View view = inflater.inflate(CloudExpire ? R.layout.fragment_no_permission : R.layout.fragment_cs_grouplist,
                Container, false);
        /* 3.1  Set Header */
        SetHeader();
        /* 3.2  Cloud expired: plain header without search and notification */
        if (CloudExpire) {
            // SetHeader has just shown the search and notification icons. This branch resets the
            // title and user icon, hides both right icons and the indicator, and returns before
            // any list setup.
            TV_AH_Topic.setText(SM.IDStr(R.string.CS_Header_CS));
            IMV_AH_Left.setImageResource(R.drawable.ic_user);
            IMV_AH_Left.setOnClickListener(v
                    -> Act.ChangePage(R.layout.fragment_account)
            );
            IMV_AH_Right.setVisibility(View.GONE);
            Act.findViewById(R.id.IMV_AH_Right2).setVisibility(View.GONE);
            Act.ShowIndicator(false);
            return view;
        }
        /* 3.3 Initial Indicator */
        SetIndicator(Act, 1);
        /* 4. Initial Object */
        FindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is checked again before fetching, because the list and refresh views exist only
        // when onCreateView took the non-expired path.
        CloudExpire = TD.GetUserInfo(SM, "CloudExpire").equals("True");
        if (CloudExpire)
            return;
        // The stored project is passed on, and an empty value leaves the project out of the
        // request.
        Get_GroupList(SM.SPReadStringData("Project"));
    }

    /**
     * Builds the default header: title, user icon to the account page, search icon and
     * notification icon. Each call sets the click listeners again.
     */
    private void SetHeader() {

        TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setText(SM.IDStr(R.string.CS_Header_CS));

        IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_AH_Left.setImageResource(R.drawable.ic_user);
        IMV_AH_Left.setOnClickListener(v
                -> Act.ChangePage(R.layout.fragment_account)
        );

        IMV_AH_Right = Act.findViewById(R.id.IMV_AH_Right);
        IMV_AH_Right.setImageResource(R.drawable.ic_search_white);
        IMV_AH_Right.setVisibility(View.VISIBLE);
        // Each click opens the dialog and registers a new keyword listener. The option list is
        // sent after the listener is set, and its order defines the Pos values the listener
        // checks.
        IMV_AH_Right.setOnClickListener(view -> {
            DS.ShowSearchDialog();
            DS.setOnKeywordListener((Keyword, Pos) -> {
                try {
                    // A non-empty keyword filters matching groups into a new array, while an empty
                    // keyword restores MainGroupInfoJA and leaves search mode.
                    if (Keyword.length() > 0) {//搜尋模式
                        // With no groups loaded, the list is left as it is and no toast is shown,
                        // but the header still switches to search mode below.
                        if (MainGroupInfoJA != null && MainGroupInfoJA.length() > 0) {
                            JSONArray NewGroupJA = new JSONArray();
                            for (int i = 0; i < MainGroupInfoJA.length(); i++) {
                                JSONObject JOB = MainGroupInfoJA.getJSONObject(i);
                                // Pos follows the option order built below: index 0 is data item,
                                // index 1 is group. So 1 matches on group name and any other value
                                // matches on data-item names.
                                if (Pos == 1) {//Name
                                    String GroupName = SM.JSONStrGetter(JOB, "name");
                                    if (SM.SContains(GroupName, Keyword))
                                        NewGroupJA.put(JOB);
                                } else {//DataItem
                                    JSONArray IDJA = SM.JAGetter(JOB, "list");
                                    // A group is added at most once, because the break stops
                                    // scanning its ids at the first matching data-item name. For
                                    // example, ids ["a","b"] whose names both match still add the
                                    // group one time.
                                    for (int j = 0; j < IDJA.length(); j++) {
                                        String id = SM.JSONStrGetter(IDJA, j);
                                        if (id.length() > 0) {
                                            // Ids missing from the map are skipped, whether their
                                            // details are not loaded yet or the server did not
                                            // return them.
                                            JSONObject DIInfoJOB = DIInfoHM.get(id);//HashMap
                                            if (DIInfoJOB != null) {
                                                String DIName = SM.JSONStrGetter(DIInfoJOB, "name");
                                                if (SM.SContains(DIName, Keyword)) {
                                                    NewGroupJA.put(JOB);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the adapter's data changes; MainGroupInfoJA keeps the full
                            // list.
                            NotifyRVUpdate(NewGroupJA);
                            if (NewGroupJA.length() == 0)
                                SM.SWToast(R.string.CM_Error_NoData);
                        }
                        SetHeader(true);
                    } else {
                        NotifyRVUpdate(MainGroupInfoJA);
                        SetHeader(false);
                    }
                } catch (Exception e) {
                    SM.UIToast(R.string.CM_Error_ProcessData);
                }
            });
            JSONArray OptionJA = new JSONArray();
            OptionJA.put(SM.IDStr(R.string.CS_Title_DataItem));
            OptionJA.put(SM.IDStr(R.string.CS_Title_Group));
            DS.CallDSUpdate(OptionJA);
        });

        ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);
        IMV_AH_Right2.setImageResource(R.drawable.ic_notify);
        IMV_AH_Right2.setVisibility(View.VISIBLE);
        IMV_AH_Right2.setOnClickListener(v
                -> Act.ChangePage(R.layout.fragment_notification)
        );
    }

    /**
     * Search mode swaps the user icon for a back button that restores the full list and clears the
     * dialog keyword. It also hides the search icon and disables pull-to-refresh and the
     * indicator, so a refresh cannot replace the results during a search. Normal mode undoes each
     * of these.
     */
    private void SetHeader(boolean SearchMode) {
        if (SearchMode) {
            IMV_AH_Left.setImageResource(R.drawable.ic_back);
            IMV_AH_Left.setOnClickListener(v -> {
                SetHeader(false);
                NotifyRVUpdate(MainGroupInfoJA);
                DS.SetEDTKeyword("");
            });
            TV_AH_Topic.setText(SM.IDStr(R.string.CM_SearchResult));
            IMV_AH_Right.setVisibility(View.INVISIBLE);
        } else {
            IMV_AH_Left.setImageResource(R.drawable.ic_user);
            IMV_AH_Left.setOnClickListener(v
                    -> Act.ChangePage(R.layout.fragment_account)
            );
            TV_AH_Topic.setText(SM.IDStr(R.string.CS_Header_CS));
            IMV_AH_Right.setVisibility(View.VISIBLE);
        }
        // Needs FindViews to have run. This overload is called only from the search listener and
        // the back button.
        SR_CS_GL_Group.setEnabled(!SearchMode);
        Act.ShowIndicator(!SearchMode);
    }

    /**
     * Shared by the group-list and history-trend pages. It labels the first two tabs, hides the
     * third and selects tab Pos: 1 selects the group list, 2 the history trend, and any other
     * value neither.
     */
    static void SetIndicator(CBMain Act, int Pos) {
        Button BT_AH_IndicatorA = Act.findViewById(R.id.BT_AH_IndicatorA);
        Button BT_AH_IndicatorB = Act.findViewById(R.id.BT_AH_IndicatorB);
        Button BT_AH_IndicatorC = Act.findViewById(R.id.BT_AH_IndicatorC);
        BT_AH_IndicatorA.setText(R.string.CS_Header_GroupList);
        BT_AH_IndicatorB.setText(R.string.CS_Header_HistoryTrend);
        BT_AH_IndicatorA.setVisibility(View.VISIBLE);
        BT_AH_IndicatorB.setVisibility(View.VISIBLE);
        BT_AH_IndicatorC.setVisibility(View.GONE);
        /* F: 設定Default */
        BT_AH_IndicatorA.setSelected(Pos == 1);
        BT_AH_IndicatorB.setSelected(Pos == 2);
        BT_AH_IndicatorA.setOnClickListener(view -> Act.ChangePage(R.layout.fragment_cs_grouplist));
        BT_AH_IndicatorB.setOnClickListener(view -> Act.ChangePage(R.layout.fragment_cs_historytrend));
    }


    /**
     * Binds the list and refresh views for the non-expired layout. Pulling to refresh runs the
     * same fetch as onActivityCreated.
     */
    private void FindViews(View view) {
        RV_CS_GL_Group = view.findViewById(R.id.RV_CS_GL_Group);
        /* SwipeLayout */
        SR_CS_GL_Group = view.findViewById(R.id.SR_CS_GL_Group);
        SR_CS_GL_Group.setOnRefreshListener(() -> Get_GroupList(SM.SPReadStringData("Project")));
    }


    /* Data Processing */
    private void NotifyRVUpdate(final JSONArray GroupInfoJA) {
        // Can be called from any thread, because the work is posted to the UI thread. The first
        // call creates the adapter and plays the slide-in animation, even with a null array, which
        // getItemCount treats as empty. Later calls swap the data and ignore null.
        Act.runOnUiThread(() -> {
            if (GLAdapter != null) {
                if (GroupInfoJA != null)
                    GLAdapter.UpdateDataJA(GroupInfoJA);
            } else {// 第一次
                GLAdapter = new RVAdapter(GroupInfoJA);
                LinearLayoutManager LLM = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);
                RV_CS_GL_Group.setLayoutManager(LLM);
                RV_CS_GL_Group.setAdapter(GLAdapter);
                Animation SlideInUnder = AnimationUtils.loadAnimation(Act, R.anim.slide_in_under);
                RV_CS_GL_Group.startAnimation(SlideInUnder);
            }
        });
    }

    /**
     * The network call runs on a new thread. Its finally block hides the progress dialog, clears
     * isFetching and ends the swipe animation, whether the result is success, an error code or an
     * exception.
     */
    private void Get_GroupList(final String Project) {
        if (!isFetching) {
            isFetching = true;
            new Thread() {
                public void run() {
                    try {
                        JSONObject SendJOB = new JSONObject();
                        SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
                        SendJOB.put("type", "dataitem");
                        if (Project.length() > 0)
                            SendJOB.put("project", Project);
                        JSONObject JOB = SM.SFetch("/api/group/list", SendJOB);
                        // Only a result accepted by GetFetchResult is examined; otherwise the
                        // thread goes straight to the finally block.
                        if (SM.GetFetchResult(JOB)) {
                            String ResCode = SM.GetResCode(JOB),
                                    ErrorMsg = SM.JSONStrGetter(JOB, "error_msg");
                            switch (ResCode) {
                                case TD.SRC_SUCCESS:
                                    JSONArray NewGroupJA = new JSONArray();
                                    JSONArray GroupJA = SM.JAGetter(JOB, "groups");
                                    for (int i = 0; i < GroupJA.length(); i++) {
                                        JSONObject GroupInfoJOB = GroupJA.getJSONObject(i);
                                        String GroupType = SM.JSONStrGetter(GroupInfoJOB, "type");
                                        // Keeps groups of type "dataitem" that the user may view.
                                        // For example, an admin sees every such group, while a
                                        // plain user sees only groups that list them with RONLY or
                                        // RW.
                                        if (GroupType.equals("dataitem") &&
                                                CheckShowGroupPermission(SM, GroupInfoJOB))
                                            NewGroupJA.put(GroupInfoJOB);
                                    }
                                    // The order matters. GetDataItemHandler blocks this worker
                                    // thread on a second request, so the data-item map is filled
                                    // before the list appears and search can use it. Images then
                                    // load on their own thread after the list is shown.
                                    MainGroupInfoJA = SortGroupList(SM, NewGroupJA);
                                    GetDataItemHandler(MainGroupInfoJA);
                                    NotifyRVUpdate(MainGroupInfoJA);
                                    StartDownloadImage(MainGroupInfoJA);
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default:
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                            }
                        }
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog();
                        isFetching = false;
                        // The swipe indicator is a view, so it is stopped on the main looper
                        // instead of from this worker thread.
                        new Handler(Looper.getMainLooper()).post(() -> SR_CS_GL_Group.setRefreshing(false));//SwipeRefresh finish
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Collects every non-empty data-item id across all groups, once each and in first-seen order,
     * then requests their details. For example, lists ["a","b"] and ["b","c"] give ["a","b","c"].
     * With no ids, no request is made and the previous map is kept. Its own exceptions are caught,
     * so the group list is still shown.
     */
    private void GetDataItemHandler(JSONArray DataJA) {
        try {
            ArrayList<String> IDAL = new ArrayList<>();
            for (int i = 0; i < DataJA.length(); i++) {
                JSONObject JOB = DataJA.getJSONObject(i);
                JSONArray ListJA = SM.JAGetter(JOB, "list");
                for (int j = 0; j < ListJA.length(); j++) {
                    String id = SM.JSONStrGetter(ListJA, j);
                    if (id.length() > 0 && !IDAL.contains(id))
                        IDAL.add(id);
                }
            }
            JSONArray NewIDJA = new JSONArray();
            for (String id : IDAL)
                NewIDJA.put(id);
            if (NewIDJA.length() > 0)
                Get_DataItemList(NewIDJA);
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("GetDataItemDeviceHandler", e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread. Only a success response clears and rebuilds DIInfoHM, keyed by
     * each item's "id". Any error code shows a toast and leaves the old map.
     */
    private void Get_DataItemList(JSONArray DataItemIDJA) throws Exception {
        JSONObject SendJOB = new JSONObject();
        SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
        SendJOB.put("ids", DataItemIDJA);
        JSONObject CallJOB = SM.SFetch("/api/dataitem/listByIds", SendJOB);
        if (SM.GetFetchResult(CallJOB)) {
            String ResCode = SM.GetResCode(CallJOB),
                    ErrorMsg = SM.JSONStrGetter(CallJOB, "error_msg");
            switch (ResCode) {
                case TD.SRC_SUCCESS:
                    DIInfoHM.clear();
                    JSONArray DataItemJA = SM.JAGetter(CallJOB, "dataitems");
                    for (int i = 0; i < DataItemJA.length(); i++) {
                        JSONObject DataInfoJOB = SM.JOBGetter(DataItemJA, i);
                        String DataID = SM.JSONStrGetter(DataInfoJOB, "id");
                        DIInfoHM.put(DataID, DataInfoJOB);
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
    }

    /**
     * An empty UserID denies access. A user type containing "admin" in any case, such as
     * "user_admin", sees every group. Otherwise the group's "users" array must hold an entry with
     * the same id whose permission contains "RONLY" or "RW" as a substring.
     */
    static boolean CheckShowGroupPermission(SMethods SM, JSONObject GroupInfoJOB) throws Exception {
        String UserID = TD.GetUserInfo(SM, "UserID");
        boolean UsePermission;
        if (UserID.length() > 0) {
            UsePermission = TD.GetUserInfo(SM, "Type").toLowerCase().contains("admin");
            if (!UsePermission) {
                JSONArray UserJA = SM.JAGetter(GroupInfoJOB, "users");
                for (int j = 0; j < UserJA.length(); j++) {
                    JSONObject UserJOB = UserJA.getJSONObject(j);
                    String JsonUserID = SM.JSONStrGetter(UserJOB, "id");
                    String Permission = SM.JSONStrGetter(UserJOB, "permission");
                    if (UserID.equals(JsonUserID) && (Permission.contains("RONLY") || Permission.contains("RW"))) {
                        UsePermission = true;
                        break;
                    }
                }
            }
        } else {
            UsePermission = false;
        }
        return UsePermission;
    }

    /**
     * Returns a string flag for the detail page, and only type exactly "user" is checked. A
     * matching entry with an empty or exactly "RONLY" permission gives "False". An unlisted user,
     * or any other type, keeps "True".
     */
    static String EditPermissionReader(SMethods SM, JSONObject GroupInfoJOB) throws Exception {
        String ImagePermission = "True";
        if (TD.GetUserInfo(SM, "Type").equals("user")) {
            String UserID = TD.GetUserInfo(SM, "UserID");
            JSONArray UserJA = SM.JAGetter(GroupInfoJOB, "users");
            for (int j = 0; j < UserJA.length(); j++) {
                JSONObject UserJOB = UserJA.getJSONObject(j);
                String JsonUserID = SM.JSONStrGetter(UserJOB, "id");
                if (UserID.equals(JsonUserID)) {
                    String Permission = SM.JSONStrGetter(UserJOB, "permission");
                    if (Permission.equals("") || Permission.equals("RONLY")) {
                        ImagePermission = "False";
                        break;
                    }
                }
            }
        }
        return ImagePermission;
    }

    /**
     * For type "user", the flag is "True" only when the user id appears among the "access_device"
     * strings. "user_admin" gets "True", and every other type gets "False".
     */
    private String ShowDeviceInfoReader(JSONObject GroupInfoJOB) {
        String UserID = TD.GetUserInfo(SM, "UserID"),
                Type = TD.GetUserInfo(SM, "Type");
        boolean ShowDeviceInfo = false;
        if (Type.equals("user")) {// ==> if(UserID is in "access_device" list) True/False
            JSONArray DeviceJA = SM.JAGetter(GroupInfoJOB, "access_device");
            for (int i = 0; i < DeviceJA.length(); i++) {
                String SN = SM.JSONStrGetter(DeviceJA, i);
                if (SN.equals(UserID)) {
                    ShowDeviceInfo = true;
                    break;
                }
            }
        } else if (Type.equals("user_admin")) {
            ShowDeviceInfo = true;
        }
        return ShowDeviceInfo ? "True" : "False";
    }

    /* Image Processing */
    private void StartDownloadImage(final JSONArray GroupJA) {
        // Runs on its own thread after the list is shown and downloads images one after another,
        // so rows show the default icon at first.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (SD == null) SD = new SDownloader(Act);
                    ArrayList<JSONObject> DownloadAL = new ArrayList<>();
                    for (int i = 0; i < GroupJA.length(); i++) {
                        JSONObject GroupInfoJOB = GroupJA.getJSONObject(i);
                        String ID = SM.JSONStrGetter(GroupInfoJOB, "id"),
                                ImagePath = SM.JSONStrGetter(GroupInfoJOB, "image");

                        // Groups without an id or an image path are skipped and keep the default
                        // icon.
                        if (ID.length() > 0 && ImagePath.length() > 0) {
                            JSONObject DownloadJOB = new JSONObject();
                            DownloadJOB.put("GroupID", ID);
                            DownloadJOB.put("ImagePath", ImagePath);

                            DownloadAL.add(DownloadJOB);
                        }
                    }
                    String FolderPath = "";// used to remove cached images that no group refers to anymore
                    for (JSONObject DownloadJOB : DownloadAL) {
                        String ImagePath = SM.JSONStrGetter(DownloadJOB, "ImagePath"),
                                ID = SM.JSONStrGetter(DownloadJOB, "GroupID");
                        // The server-relative path is appended to SApplication.MainUrl and the
                        // file is saved under "CloudList". Only a download that reports "True"
                        // records its path for the group.
                        JSONObject JOB = SD.SFileDownloader(SApplication.MainUrl + ImagePath, "CloudList");
                        if (SM.JSONStrGetter(JOB, "DownloadedSuccess").equals("True")) {
                            String FilePath = SM.JSONStrGetter(JOB, "FilePath");
                            ImageHM.put(ID, FilePath);
                        }
                        // The folder comes from the first response that reports one. With nothing
                        // to download it stays empty, and no cleanup runs.
                        if (FolderPath.length() == 0)
                            FolderPath = SM.JSONStrGetter(JOB, "FolderPath");
                    }

                    // Rows are bound again on the main thread so they pick up the new paths from
                    // ImageHM.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        RVAdapter Adapter = (RVAdapter) RV_CS_GL_Group.getAdapter();
                        if (Adapter != null)
                            Adapter.notifyDataSetChanged();
                    });
                    if (FolderPath.length() > 0) {
                        File Folder = new File(FolderPath);
                        if (Folder.exists()) {
                            File[] subFiles = Folder.listFiles();
                            if (subFiles != null) {
                                for (File subFile : subFiles) {
                                    // A file is kept only if its absolute path equals, as a
                                    // string, a path recorded in ImageHM; every other file in the
                                    // folder is deleted. ImageHM is never cleared, so paths
                                    // recorded by earlier fetches also keep their files.
                                    if (ImageHM.getKey(subFile.getAbsolutePath()) == null)
                                        subFile.delete();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    SM.UIToast(R.string.CM_Error_ProcessData);
                    SM.DebugToast("StartDownLoadImage", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Binds one row per group object in DataJA, which holds either the full list or a search
     * result.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {

        private JSONArray DataJA;

        private RVAdapter(JSONArray _DataJA) {
            DataJA = _DataJA;
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_cs_grouplist, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final SViewHolder SVH, final int Pos) {
            try {
                // Pos indexes the array last set through the constructor or UpdateDataJA.
                final JSONObject JOB = DataJA.getJSONObject(Pos);
                final String id = SM.JSONStrGetter(JOB, "id"),
                        Name = SM.JSONStrGetter(JOB, "name"),
                        Alert = SM.JSONStrGetter(JOB, "alert");
                // May be null while downloads are still running; the default icon is shown until
                // the refresh StartDownloadImage posts.
                final String ImagePath = ImageHM.get(id);

                /* Set Data */
                SVH.TV_GL_Name.setText(Name);
                // A tap fills the activity's shared intent object with the group fields and
                // permission flags, then changes page with the temp object that names the detail
                // layout. A null ImagePath makes JSONObject.put remove the "ImagePath" key instead
                // of storing null.
                SVH.LN_GL_Main.setOnClickListener(v -> {
                    try {
                        String groupLocation = SM.JSONStrGetter(JOB, "location");
                        JSONObject TmpJOB = Act.GetFragmentTmpJOBNew();
                        TmpJOB.put("GoPageID", R.layout.fragment_cs_gd_dataitem);

                        JSONObject IntentJOB = Act.GetIntentJOB();
                        IntentJOB.put("id", id);
                        IntentJOB.put("GroupName", Name);
                        IntentJOB.put("alert", Alert);
                        IntentJOB.put("location", groupLocation);
                        IntentJOB.put("ImagePath", ImagePath);
                        IntentJOB.put("EditPermission", EditPermissionReader(SM, JOB));
                        IntentJOB.put("ShowDeviceInfo", ShowDeviceInfoReader(JOB));
                        IntentJOB.put("DataItemJA", SM.JAGetter(JOB, "list"));
                        Act.ChangePage(TmpJOB);
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_ProcessData);
                    }
                });

                /* Set Icon */
                SVH.IMV_GL_Alert.setImageResource(Alert.equals("true") ?
                        R.drawable.ic_alarm_red :
                        R.drawable.ic_alarm_green);
                // Only the exact string "true" counts as an alert, so a missing or other value
                // shows the green icon and the no-alert text.
                SVH.TV_GL_Alert.setText(SM.IDStr(Alert.equals("true") ? R.string.CS_Hint_Alert : R.string.CS_Hint_NoAlert));

                // A recorded path is decoded through GetResizedBitmap with 256. Otherwise the
                // default device icon is set, which also replaces an image left in a recycled
                // holder.
                if (ImagePath != null && ImagePath.length() > 0) {
                    Bitmap GroupIcon = SM.GetResizedBitmap(ImagePath, 256);
                    SVH.CIMV_GL_Icon.setImageBitmap(GroupIcon);
                } else {
                    SVH.CIMV_GL_Icon.setImageResource(R.drawable.ic_device_default);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            // No groups loaded yet (e.g. a search left before the first fetch) shows an empty list
            return DataJA == null ? 0 : DataJA.length();
        }

        /**
         * Replaces the array reference and redraws every row.
         */
        private void UpdateDataJA(JSONArray _DataJA) {
            DataJA = _DataJA;
            notifyDataSetChanged();
        }

        /**
         * Looks up the row views once per holder, so binding only sets values.
         */
        class SViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout LN_GL_Main;
            private CircleImageView CIMV_GL_Icon;
            private TextView TV_GL_Name, TV_GL_Alert;
            private ImageView IMV_GL_Alert;

            private SViewHolder(@NonNull View itemView) {
                super(itemView);
                LN_GL_Main = itemView.findViewById(R.id.LN_GL_Main);
                TV_GL_Name = itemView.findViewById(R.id.TV_GL_Name);
                TV_GL_Alert = itemView.findViewById(R.id.TV_GL_Alert);
                CIMV_GL_Icon = itemView.findViewById(R.id.CIMV_GL_Icon);
                IMV_GL_Alert = itemView.findViewById(R.id.IMV_GL_Alert);
            }
        }
    }

    /**
     * Orders groups by name after upper-casing only the first character, then compares with
     * String.compareTo, which stays case-sensitive for the rest. For example, "apple" against
     * "Banana" compares "Apple" with "Banana" and sorts first, while "aPPLE" becomes "APPLE" and
     * sorts before "Apple" because 'P' comes before 'p'.
     */
    public static class ComparatorJSON implements Comparator<JSONObject> {

        private final SMethods SM;

        public ComparatorJSON(SMethods SM) {
            this.SM = SM;
        }

        @Override
        public int compare(JSONObject JOB_A, JSONObject JOB_B) {
            String Name_A = SM.JSONStrGetter(JOB_A, "name"),
                    Name_B = SM.JSONStrGetter(JOB_B, "name");
            // An empty name stays empty and sorts first.
            return (Name_A.isEmpty() ? "" : Character.toUpperCase(Name_A.charAt(0)) + Name_A.substring(1)).
                    compareTo(Name_B.isEmpty() ? "" : Character.toUpperCase(Name_B.charAt(0)) + Name_B.substring(1));
        }
    }

    /**
     * Copies the objects into a list, sorts them with ComparatorJSON and returns a new array. An
     * empty input or any exception returns the original array unchanged, so the caller always gets
     * a list, sorted or not.
     */
    static JSONArray SortGroupList(SMethods SM, JSONArray DataJA) {
        try {
            if (DataJA.length() > 0) {
                List<JSONObject> SortList = new ArrayList<>();
                for (int i = 0; i < DataJA.length(); i++)
                    SortList.add(DataJA.getJSONObject(i));
                // Collections.sort is stable, so groups with equal names keep the server order.
                Collections.sort(SortList, new ComparatorJSON(SM));
                JSONArray NewDataJA = new JSONArray();
                for (JSONObject JOB : SortList)
                    NewDataJA.put(JOB);
                return NewDataJA;
            }
        } catch (Exception e) {
            SM.DebugToast("SortGroupList", e.getMessage());
        }
        return DataJA;
    }

    /**
     * A HashMap that also records each value against its key, so getKey can find the group a file
     * path belongs to.
     */
    public static class SHashMap extends HashMap<String, String> {

        HashMap<String, String> ReverseMap;

        {
            ReverseMap = new HashMap<>();
        }

        @Override
        public String put(String key, String value) {
            // Reverse entries are never removed. Replacing a key's value leaves the old value
            // mapped, and when two keys share a value, the later key wins.
            ReverseMap.put(value, key);
            return super.put(key, value);
        }

        /**
         * Returns null for a value that was never put.
         */
        String getKey(String value) {
            return ReverseMap.get(value);
        }
    }
}
