/*
 * Hosts every screen of the app as a fragment swapped into one frame, with a shared header,
 * indicator bar and two-tab foot whose visibility is set per page. Startup shows a welcome dialog
 * and asks for permissions; only after they are granted does SonCreate open the login page, save
 * the Firebase messaging token and call SU.VersionChecker. ChangePage maps a layout resource id to
 * a fragment, passes an optional JSON object as its argument and appends a snapshot of
 * FragmentTmpJOB to the history list FIHAL, which BackPrePage trims and replays. A new intent runs
 * GoPageHandler on a worker thread to pick the cloud or P2P landing page, or a data item detail
 * page named by the intent.
 */
package com.zalnetia.iot;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.Fragment.FragmentAbout;
import com.zalnetia.iot.Fragment.FragmentAccount;
import com.zalnetia.iot.Fragment.FragmentCSGDDIDetail;
import com.zalnetia.iot.Fragment.FragmentCSGDDVInfo;
import com.zalnetia.iot.Fragment.FragmentCSGDDataItem;
import com.zalnetia.iot.Fragment.FragmentCSGDDevice;
import com.zalnetia.iot.Fragment.FragmentCSGDGroup;
import com.zalnetia.iot.Fragment.FragmentCSGroupList;
import com.zalnetia.iot.Fragment.FragmentCSHistoryTrend;
import com.zalnetia.iot.Fragment.FragmentEditPwd;
import com.zalnetia.iot.Fragment.FragmentForgotPwd;
import com.zalnetia.iot.Fragment.FragmentLogin;
import com.zalnetia.iot.Fragment.FragmentNotification;
import com.zalnetia.iot.Fragment.FragmentP2PDeviceDetail;
import com.zalnetia.iot.Fragment.FragmentP2PGroupList;
import com.zalnetia.iot.Fragment.FragmentP2PRealTime;
import com.zalnetia.iot.Fragment.FragmentSelectCommonTime;
import com.zalnetia.iot.Fragment.FragmentSelectTime;
import com.zalnetia.iot.Fragment.FragmentWBV;
import com.zalnetia.iot.SFunc.SLog;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.SFunc.SUpdater;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Pages are identified by their layout resource ids throughout: CurrentPageID, the history
 * entries, the GoPageID key and every switch statement use the same R.layout values.
 */
public class CBMain extends AppCompatActivity {
    public SMethods SM;
    public APIMethods AM;
    public SLog SL;
    private SUpdater SU;
    /**
     * Navigation history, oldest first, whose last entry is the page on screen. Each entry pairs a
     * page id with a copy of FragmentTmpJOB taken when that page was opened. The list is replaced
     * by a fresh one whenever login or a top-level list page is opened, and it stays null until
     * the first page switch.
     */
    private ArrayList<FragmentInfoHolder> FIHAL;

    /**
     * Set together with CurrentPageID in ChangePage; onKeyDown casts it according to that id.
     */
    private Fragment CurrentFragment;
    /**
     * Starts at 0, which is no resource id, so the first ChangePage call is not skipped as a
     * repeat of the current page.
     */
    private int CurrentPageID;
    private CBMain Act;
    private LinearLayout LN_Frame;

    //View-Header
    private LinearLayout LN_AH_Root;
    private LinearLayout FL_AH_Main;
    public TextView TV_AH_Topic;
    public TextView TV_AH_Right;
    public ImageView IMV_AH_Left;
    public ImageView IMV_AH_Right;
    public ImageView IMV_AH_Right2;
    //View-Indicator
    private LinearLayout LN_AH_Indicator;
    //Foot
    public LinearLayout LN_AH_FootMain;
    public LinearLayout LN_AH_FootA;
    public LinearLayout LN_AH_FootB;

    /**
     * Scratch JSON shared between pages: ChangePage(JSONObject) replaces it with the caller's
     * object, SetFIDAL snapshots it into history, and GetIntentJOB/SetIntentJOB work on its
     * IntentJOB member. It can be null until GetFragmentTmpJOB first creates it.
     */
    private JSONObject FragmentTmpJOB;
    /**
     * Unlike FragmentTmpJOB, this object is created once with the activity and is never replaced
     * here, so data put into it survives page switches.
     */
    private JSONObject TempJOB = new JSONObject();
    /**
     * Time of the last Back press that did not exit. It starts at 0, so the first press always
     * gets the hint rather than finishing.
     */
    private long PreCallLeaveMillis;
    private Dialog DialogWelcome;
    /**
     * Set when the welcome dialog is requested and again once it is shown; DismissWelcomePage
     * measures the minimum display time from it.
     */
    private long StartShowWelcomeMillis;

    /**
     * The helpers and the self reference are built first because the welcome dialog, the click
     * listeners and the permission path all use them. The welcome dialog is posted to the main
     * looper, so it appears after onCreate returns. AskForPermission either continues to SonCreate
     * at once or leaves that to onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Act = CBMain.this;
        SM = new SMethods(this);
        AM = new APIMethods(Act);
        SL = new SLog(Act);
        setContentView(R.layout.activity_cbmain);
        ShowWelcomePage(true);
        FindViews();
        AskForPermission();
    }

    private void SonCreate() {
        // Posting defers this work until the current main-thread task has finished; the login page
        // is requested before the token fetch and the SU setup.
        new Handler(Looper.getMainLooper()).post(()->{
            ChangePage(R.layout.fragment_login);
            GetFcmToken();
            SU = new SUpdater(Act);
            SU.VersionChecker();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SU stays null until SonCreate runs, so no version check happens while permissions are
        // still pending.
        if (SU != null) {
            SU.VersionChecker();
        }
    }

    @Override
    protected void onNewIntent(Intent Int) {
        super.onNewIntent(Int);
        // Replacing the stored intent is what lets GoPageHandler read the new extras through
        // getIntent; without it, getIntent would still return the intent that started the
        // activity.
        this.setIntent(Int);
        GoPageHandlerThread();
    }

    /**
     * One history entry: the page's layout id and the JSON it was opened with, which BackPrePage
     * feeds back into ChangePage.
     */
    private static class FragmentInfoHolder{
        int FID;
        JSONObject JOB;
    }

    private void FindViews() {
        LN_Frame = findViewById(R.id.LN_Frame);
        LN_AH_Root = findViewById(R.id.LN_AH_Root);
        FL_AH_Main = findViewById(R.id.FL_AH_Main);
        TV_AH_Topic = findViewById(R.id.TV_AH_Topic);
        TV_AH_Right = findViewById(R.id.TV_AH_Right);
        IMV_AH_Left = findViewById(R.id.IMV_AH_Left);
        IMV_AH_Right = findViewById(R.id.IMV_AH_Right);
        IMV_AH_Right2 = findViewById(R.id.IMV_AH_Right2);
        // Plays the slide-in animation only when the trimmed title really changes. PreHeaderTitle
        // starts empty, so setting "Group" and then "Group " animates only the first time.
        TV_AH_Topic.addTextChangedListener(new TextWatcher() {
            String PreHeaderTitle ="";
            @Override
            public void beforeTextChanged(CharSequence S, int Start, int Count, int After) {

            }

            @Override
            public void onTextChanged(CharSequence S, int Start, int Before, int Count) {
                String NowHeaderTitle = S.toString().trim();
                if(!NowHeaderTitle.equals(PreHeaderTitle)) {
                    Animation SlideUp = AnimationUtils.loadAnimation(Act, R.anim.slide_in_under_full);
                    TV_AH_Topic.startAnimation(SlideUp);
                    PreHeaderTitle = NowHeaderTitle;
                }
            }

            @Override
            public void afterTextChanged(Editable S) {

            }
        });
        LN_AH_Indicator = findViewById(R.id.LN_AH_Indicator);
        LN_AH_FootMain = findViewById(R.id.LN_AH_FootMain);
        LN_AH_FootA = findViewById(R.id.LN_AH_FootA);
        // The CloudEnabled user info must equal the exact string "True"; any other value,
        // including "true", shows the warning instead of opening the cloud group list.
        LN_AH_FootA.setOnClickListener((V)->{
            if(TD.GetUserInfo(SM, "CloudEnabled").equals("True")) {
                Act.ChangePage(R.layout.fragment_cs_grouplist);
            }else{
                SM.SWToast(R.string.CB_Error_ServiceNotAvailable, SweetAlertDialog.WARNING_TYPE);
            }
        });
        LN_AH_FootB = findViewById(R.id.LN_AH_FootB);
        // Same rule as the cloud tab, using the P2PEnabled flag and the P2P group list.
        LN_AH_FootB.setOnClickListener((V)->{
            if(TD.GetUserInfo(SM, "P2PEnabled").equals("True")) {
                Act.ChangePage(R.layout.fragment_p2p_grouplist);
            }else{
                SM.SWToast(R.string.CB_Error_ServiceNotAvailable, SweetAlertDialog.WARNING_TYPE);
            }
        });
    }

    /**
     * Shorthand for a forward, non-forced switch to the page named by the GoPageID key.
     */
    public void ChangePage(JSONObject JOB){
        ChangePage(JOB, false, false);
    }

    /**
     * FragmentTmpJOB is replaced by JOB before the id is read, even when GoPageID is -1 and no
     * switch follows; after the switch, SetFIDAL snapshots this same object. Passing a history
     * entry's JSON, as BackPrePage does, makes FragmentTmpJOB that stored object itself, so later
     * edits to the scratch JSON also change that entry.
     */
    public void ChangePage(JSONObject JOB, boolean ForceRefresh, boolean IsBack){
        SetFragmentTmpJOB(JOB);
        int GoPageID = SM.JSONIntGetter(JOB, "GoPageID");
        if(GoPageID != -1){
            ChangePage(GoPageID, JOB, ForceRefresh, IsBack);
        }
    }

    /**
     * Switches forward without JSON: the fragment gets no IntentJOB argument, and FragmentTmpJOB
     * keeps whatever it last held, which is what SetFIDAL then stores for this page.
     */
    public void ChangePage(final int PageIDin){
        ChangePage(PageIDin, null, false, false);
    }

    public void ChangePage(final int PageIDin, final JSONObject JOB, final boolean ForceRefresh, final boolean IsBack){
        // All switching is posted to the main looper, so worker threads such as
        // GoPageHandlerThread can call this. The switch happens later, so CurrentPageID and FIHAL
        // are still unchanged when ChangePage returns.
        new Handler(Looper.getMainLooper()).post(()->{
            try {
                //如果是重複同一個頁面就不執行切換
                if(PageIDin == CurrentPageID && !ForceRefresh){
                    // Reopening the page already on screen is ignored unless ForceRefresh is set,
                    // so a BackPrePage that targets the current page does nothing.
                    return;
                }
                // If PageIDin matches no case below, CurrentFragment stays null, and the header,
                // history and CurrentPageID updates are all skipped.
                CurrentFragment = null;
                //Header
                boolean HeaderShow = true;
                boolean IMVRightShow = false;
                //Frame
                boolean FrameShow = false;
                //Indicator
                boolean IndicatorShow = false;
                // Defaults are header shown, with the right icon, indicator and frame hidden. Only
                // login and forgot-password hide the header. The indicator bar is shown for six of
                // the CS pages. Account and the DV info page leave FrameShow false, so LN_Frame is
                // made invisible and is not revealed here.
                switch (PageIDin) {
                    case R.layout.fragment_about:
                        //About
                        CurrentFragment = new FragmentAbout();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_account:
                        //Account
                        CurrentFragment = new FragmentAccount();
                        break;
                    case R.layout.fragment_cs_gd_dataitem:
                        //CS-DataItem
                        CurrentFragment = new FragmentCSGDDataItem();
                        HeaderShow = true;
                        IndicatorShow = true;
                        IMVRightShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_cs_gd_device:
                        //CS-Device
                        CurrentFragment = new FragmentCSGDDevice();
                        HeaderShow = true;
                        IndicatorShow = true;
                        IMVRightShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_cs_gd_dv_info:
                        //CS-DVInfo
                        CurrentFragment = new FragmentCSGDDVInfo();
                        IndicatorShow = true;
                        break;
                    case R.layout.fragment_cs_gd_di_detail:
                        //CS-DI-Detail
                        CurrentFragment = new FragmentCSGDDIDetail();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_cs_gd_group:
                        //CS-Group
                        CurrentFragment = new FragmentCSGDGroup();
                        HeaderShow = true;
                        IndicatorShow = true;
                        IMVRightShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_cs_grouplist:
                        //CS-GroupList
                        CurrentFragment = new FragmentCSGroupList();
                        HeaderShow = true;
                        IndicatorShow = true;
                        IMVRightShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_cs_historytrend:
                        //CS-HistoryTrend
                        CurrentFragment = new FragmentCSHistoryTrend();
                        IndicatorShow = true;
                        IMVRightShow = true;
                        HeaderShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_editpwd:
                        //EditPwd
                        CurrentFragment = new FragmentEditPwd();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_forgotpwd:
                        //ForgotPwd
                        CurrentFragment = new FragmentForgotPwd();
                        HeaderShow = false;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_login:
                        //Login
                        CurrentFragment = new FragmentLogin();
                        HeaderShow = false;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_notification:
                        //Notification
                        CurrentFragment = new FragmentNotification();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_p2p_devicedetail:
                        //P2P-DeviceDetail
                        CurrentFragment = new FragmentP2PDeviceDetail();
                        IMVRightShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_p2p_grouplist:
                        //P2P-GroupList
                        CurrentFragment = new FragmentP2PGroupList();
                        IMVRightShow = true;
                        FrameShow = true;
                        break;
                    case R.layout.fragment_p2p_realtime:
                        //P2P-RealTime
                        CurrentFragment = new FragmentP2PRealTime();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_selectcommontime:
                        //SelectCommonTime
                        CurrentFragment = new FragmentSelectCommonTime();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_selecttime:
                        //SelectTime
                        CurrentFragment = new FragmentSelectTime();
                        FrameShow = true;
                        break;
                    case R.layout.fragment_wbv:
                        //WebView
                        CurrentFragment = new FragmentWBV();
                        FrameShow = true;
                        break;
                }
                //執行頁面切換
                if(CurrentFragment != null) {
                    //FrameShowHandler FIRST
                    FrameShowHandlerA(FrameShow);
                    //Graphic
                    ResetHeader(HeaderShow, IMVRightShow);
                    // Header, indicator and foot are reset for the new page before its fragment is
                    // attached.
                    ShowIndicator(IndicatorShow);
                    ShowFoot(PageIDin);
                    HideKeyboard();

                    //TRANSFORM JOB to Fragment Argument, ONLY Do when JOB != null
                    Bundle FragmentArgument = new Bundle();
                    // Every new fragment gets an argument bundle, but the IntentJOB key is present
                    // only when JOB is non-null, so fragments opened through ChangePage(int)
                    // receive an empty bundle. The value is JOB serialized as a string, not the
                    // nested IntentJOB member that GetIntentJOB reads.
                    if(JOB != null) {
                        FragmentArgument.putString("IntentJOB", JOB.toString());
                    }
                    CurrentFragment.setArguments(FragmentArgument);

                    FragmentManager Fmg = getSupportFragmentManager();
                    // commit() schedules the transaction rather than running it, so the new
                    // fragment is not yet attached when the lines below run. The frame is made
                    // invisible beforehand only for pages with FrameShow false; the others are
                    // revealed and animated afterwards.
                    Fmg.beginTransaction().replace(R.id.LN_Frame, CurrentFragment).commit();

                    //FrameShowHandler LAST
                    FrameShowHandlerB(FrameShow);

                    //Save Now PageID
                    CurrentPageID = PageIDin;
                    //確認IsBack =false才執行SetFIDAL
                    if (!IsBack){
                        // A back navigation has already trimmed FIHAL to end at this page, so
                        // pushing the page again would duplicate the entry. Forward switches
                        // append to the history or restart it through SetFIDAL.
                        SetFIDAL(PageIDin);
                    }
                    //Tool
                    SM.HideKeyBoard();
                }
            }catch (Exception E){
                SM.UIToast("切換頁面發生錯誤");
                SM.DebugToast(E.getMessage());
                if(Act != null){
                    Act.finish();
                }
            }
        });
    }

    //FrameShowHandlerA
    public void FrameShowHandlerA(boolean FrameShow){
        //FrameShow
        if(!FrameShow){
            // Only ever hides the frame; showing it again is left to FrameShowHandlerB. INVISIBLE
            // keeps the frame's layout space, unlike GONE.
            if(LN_Frame.getVisibility() != View.INVISIBLE) {
                LN_Frame.setVisibility(View.INVISIBLE);
            }
        }
    }

    //FrameShowHandlerB
    public void FrameShowHandlerB(boolean FrameShow){
        // When called from the main thread, as ChangePage does, runOnUiThread runs the block
        // immediately. A failed visibility change or animation only produces a toast.
        Act.runOnUiThread(()->{
            //FrameShow
            if(FrameShow){
                try {
                    if (LN_Frame.getVisibility() != View.VISIBLE) {
                        LN_Frame.setVisibility(View.VISIBLE);
                    }
                    Animation SlideUp = AnimationUtils.loadAnimation(Act, R.anim.slide_in_under);
                    LN_Frame.startAnimation(SlideUp);
                }catch (Exception e){
                    SM.UIToast(R.string.CM_Error_UpdateView);
                }
            }
        });
    }

    /**
     * Restores the header baseline on every switch: main bar, title, left icon and second right
     * icon visible, right text gone. Only the root and the first right icon depend on the
     * arguments, so any change made to these public header views lasts only until the next page
     * switch.
     */
    private void ResetHeader(boolean HeaderShow, boolean IMVRightShow){
        if(HeaderShow){
            LN_AH_Root.setVisibility(View.VISIBLE);
        }else{
            LN_AH_Root.setVisibility(View.GONE);
        }
        if(FL_AH_Main.getVisibility() != View.VISIBLE){
            FL_AH_Main.setVisibility(View.VISIBLE);
        }
        if(TV_AH_Topic.getVisibility() != View.VISIBLE){
            TV_AH_Topic.setVisibility(View.VISIBLE);
        }
        if(IMV_AH_Left.getVisibility() != View.VISIBLE){
            IMV_AH_Left.setVisibility(View.VISIBLE);
        }
        if(TV_AH_Right.getVisibility() != View.GONE){
            TV_AH_Right.setVisibility(View.GONE);
        }
        if(IMV_AH_Right2.getVisibility() != View.VISIBLE){
            IMV_AH_Right2.setVisibility(View.VISIBLE);
        }
        if(IMVRightShow){
            IMV_AH_Right.setVisibility(View.VISIBLE);
        }else{
            IMV_AH_Right.setVisibility(View.GONE);
        }
    }

    public void ShowIndicator(boolean Show){
        LN_AH_Indicator.setVisibility(Show?View.VISIBLE:View.GONE);
    }

    /**
     * Foot mode 1 marks the cloud tab selected, mode 2 the P2P tab, and mode 0 hides the whole
     * foot. Each tab's visibility follows its enabled flag, whichever tab is selected. For
     * example, the history trend page with P2P disabled shows the foot with only the selected
     * cloud tab.
     */
    private void ShowFoot(int PageID) {
        //0-Nothing, 1-CloudService, 2-P2PService
        int ShowFoot = 0;
        switch (PageID){
            case R.layout.fragment_cs_grouplist:
            case R.layout.fragment_cs_historytrend:
                ShowFoot = 1;
                break;
            case R.layout.fragment_p2p_grouplist:
                ShowFoot = 2;
                break;
        }
        if(ShowFoot > 0){
            boolean CloudEnabled = TD.GetUserInfo(SM, "CloudEnabled").equals("True");
            boolean P2PEnabled = TD.GetUserInfo(SM, "P2PEnabled").equals("True");
            LN_AH_FootA.setSelected(ShowFoot == 1);
            LN_AH_FootB.setSelected(ShowFoot == 2);
            LN_AH_FootA.setVisibility(CloudEnabled?View.VISIBLE:View.GONE);
            LN_AH_FootB.setVisibility(P2PEnabled?View.VISIBLE:View.GONE);
            LN_AH_FootMain.setVisibility(View.VISIBLE);
        }else{
            LN_AH_FootMain.setVisibility(View.GONE);
        }
    }

    /**
     * Login and the three top-level list pages restart the history, so Back from them finds at
     * most one entry and BackPrePage does nothing; every other page is appended.
     */
    public void SetFIDAL(int FID){
        switch (FID){
            case R.layout.fragment_login:
            case R.layout.fragment_cs_grouplist:
            case R.layout.fragment_cs_historytrend:
            case R.layout.fragment_p2p_grouplist:
                SetFIDALFirst(FID);
                break;
            default:
                SetFIDAL(FID, false);
                break;
        }
    }

    public void SetFIDALFirst(int FID){
        SetFIDAL(FID, true);
    }

    /**
     * The stored JSON is a deep copy made by serializing and reparsing FragmentTmpJOB, so later
     * edits to the scratch object do not alter the entry; if copying fails, the entry keeps an
     * empty object. Duplicate ids are allowed: a forced refresh of the current page appends a
     * second entry for it.
     */
    public void SetFIDAL(int FID, boolean SetFirst){
        if(FIHAL == null || SetFirst){
            FIHAL = new ArrayList<>();
        }
        FragmentInfoHolder FIH = new FragmentInfoHolder();
        FIH.FID = FID;
        try {
            FIH.JOB = new JSONObject(GetFragmentTmpJOB().toString());
        }catch (Exception PostE){
            FIH.JOB = new JSONObject();
        }
        FIHAL.add(FIH);
    }

    public void BackPrePage(){
        BackPrePage(TD.Con_BackPrePage_None);
    }

    /**
     * Returns to an earlier history entry by replaying its stored JSON through ChangePage with
     * IsBack set, so that page is not pushed again. Nothing happens while the history holds fewer
     * than two entries.
     */
    public void BackPrePage(int TargetFID){
        try {
            if (FIHAL.size() > 1) {
                if(TargetFID == TD.Con_BackPrePage_None) {
                    // One step back: history [group list, group, device] drops device and reopens
                    // group with its saved JSON, leaving [group list, group]. GoPageID is written
                    // into the stored object so that ChangePage(JSONObject) can read the target
                    // id.
                    FragmentInfoHolder FIH = FIHAL.get(FIHAL.size() - 2);
                    FIHAL.remove(FIHAL.size() - 1);
                    FIH.JOB.put("GoPageID", FIH.FID);
                    ChangePage(FIH.JOB, false, true);
                }else{
                    JSONObject TarJOB = null;
                    ArrayList<FragmentInfoHolder> FIHAL_Removes = new ArrayList<>();
                    // Scans from the oldest entry and matches only the first entry with TargetFID;
                    // every later entry, including later copies of the target, is collected for
                    // removal. For example, [group list, group, device, data item] with group as
                    // the target removes device and data item, then reopens group.
                    for(int A = 0 ; A< FIHAL.size() ; A++){
                        FragmentInfoHolder NowFIH = FIHAL.get(A);
                        if(TarJOB != null){
                            FIHAL_Removes.add(NowFIH);
                        }else {
                            if (NowFIH.FID == TargetFID) {
                                TarJOB = NowFIH.JOB;
                                TarJOB.put("GoPageID", NowFIH.FID);
                            }
                        }
                    }
                    // When the target is not in the history, this falls back to a single step
                    // back. When the target is the last entry, nothing is removed and the
                    // repeat-page check in ChangePage skips the switch.
                    if(TarJOB != null) {
                        for (FragmentInfoHolder FIH2 : FIHAL_Removes){
                            FIHAL.remove(FIH2);
                        }
                        FIHAL_Removes.clear();
                        ChangePage(TarJOB, false, true);
                    }else{
                        BackPrePage();
                    }
                }
            }
        }catch (Exception E){
            SM.UIToast("返回前頁面發生錯誤");
            SM.DebugToast("BackPrePage\n" + E.getMessage());
        }
    }

    public void HideKeyboard(){
        ShowKeyboard(null, false);
    }

    /**
     * Acts only while some view has focus. Showing uses the given EditText; hiding ignores it and
     * uses the focused view's window token, which is why HideKeyboard can pass null.
     */
    public void ShowKeyboard(EditText EDT, boolean Show){
        if(Act != null) {
            InputMethodManager imm = (InputMethodManager) Act.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (Act.getCurrentFocus() != null && imm != null) {
                if (Show) {
                    imm.showSoftInput(EDT, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(Act.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    public void SetFragmentTmpJOB(JSONObject JOB) {
        FragmentTmpJOB = JOB;
    }

    /**
     * Creates the scratch object on first use, so callers never get null from here.
     */
    public JSONObject GetFragmentTmpJOB(){
        if(FragmentTmpJOB == null){
            FragmentTmpJOB = new JSONObject();
        }
        return FragmentTmpJOB;
    }

    /**
     * Replaces rather than clears the scratch object, so a history entry that shares the old
     * object keeps its contents.
     */
    public JSONObject GetFragmentTmpJOBNew(){
        FragmentTmpJOB = new JSONObject();
        return FragmentTmpJOB;
    }

    /**
     * Returns the nested IntentJOB object of the scratch JSON. If it is missing or is not a JSON
     * object, a new empty one is stored under that key and returned, so values later put into the
     * result are visible through GetFragmentTmpJOB.
     */
    public JSONObject GetIntentJOB(){
        JSONObject JOB;
        try{
            JOB = GetFragmentTmpJOB().getJSONObject("IntentJOB");
        }catch (Exception E){
            JOB = new JSONObject();
            try{
                GetFragmentTmpJOB().put("IntentJOB", JOB);
            }catch (Exception E2){

            }
        }
        return JOB;
    }

    /**
     * Overwrites IntentJOB in the scratch JSON; a failed put is ignored.
     */
    public void SetIntentJOB(JSONObject JOB){
        try{
            GetFragmentTmpJOB().put("IntentJOB", JOB);
        }catch (Exception E){

        }
    }

    public JSONObject GetTempJOB(){
        return TempJOB;
    }

    /**
     * Back is routed by the page on screen. Several pages are handed the press through their own
     * back method; the group list, history trend and login pages use the double-press exit; every
     * other page steps back through FIHAL. The key is consumed unless that handling throws, in
     * which case a toast is shown and the press falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                switch (CurrentPageID) {
                    case R.layout.fragment_cs_gd_dataitem:
                        ((FragmentCSGDDataItem) CurrentFragment).BackPrePage();
                        break;
                    case R.layout.fragment_cs_gd_device:
                        ((FragmentCSGDDevice) CurrentFragment).BackPrePage();
                        break;
                    case R.layout.fragment_cs_gd_di_detail:
                        ((FragmentCSGDDIDetail)CurrentFragment).BackPrePage();
                        break;
                    case R.layout.fragment_cs_gd_group:
                        ((FragmentCSGDGroup) CurrentFragment).BackPrePage();
                        break;
                    case R.layout.fragment_cs_grouplist:
                    case R.layout.fragment_cs_historytrend:
                    case R.layout.fragment_login:
                        LeaveProcedure();
                        break;
                    case R.layout.fragment_p2p_devicedetail:
                        ((FragmentP2PDeviceDetail) CurrentFragment).BackPrePage(false);
                        break;
                    case R.layout.fragment_p2p_grouplist:
                        ((FragmentP2PGroupList) CurrentFragment).BackPrePage();
                        break;
                    case R.layout.fragment_p2p_realtime:
                        ((FragmentP2PRealTime) CurrentFragment).BackPrePageNow();
                        break;
                    default:
                        Act.BackPrePage();
                        break;
                }
                return true;
            }catch (Exception e){
                SM.UIToast(R.string.CM_Error_ProcessData);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exits only when two calls come less than 1500 ms apart. Presses at 0 ms and 1000 ms finish
     * the activity, while presses at 0 ms and 2000 ms show the hint twice, each press restarting
     * the interval.
     */
    public void LeaveProcedure(){
        //確認兩次時間差
        long NowMillis = System.currentTimeMillis();
        long Diff = NowMillis - PreCallLeaveMillis;
        boolean CallLeave = Diff < 1500;
        if(CallLeave){
            Act.finish();
        }else{
            SM.UIToast(R.string.CM_Hint_Leave);
            PreCallLeaveMillis = System.currentTimeMillis();
        }
    }

    /**
     * If any of the three checked permissions is missing, the storage-write and fine-location
     * permissions are requested and startup continues in onRequestPermissionsResult; otherwise
     * SonCreate runs directly.
     */
    private void AskForPermission(){
        boolean FirstCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if(FirstCheck){
            ArrayList<String> RequestedList = new ArrayList<>();
            RequestedList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            RequestedList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            ActivityCompat.requestPermissions(this, RequestedList.toArray(new String[0]), TD.RQC_Permission);
        }else{
            SonCreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int RequestCode, @NonNull String Permissions[], @NonNull int[] GrantResults) {
        // Every returned result must be granted for startup to continue; a single denial shows a
        // message and finishes the activity 2.5 s later. An empty result array leaves
        // AllPermissionGranted true, so SonCreate runs.
        if(RequestCode == TD.RQC_Permission){
            try {
                boolean AllPermissionGranted = true;
                for (int A : GrantResults){
                    if(A != PackageManager.PERMISSION_GRANTED){
                        AllPermissionGranted = false;
                        break;
                    }
                }
                //全部都通過
                if(AllPermissionGranted){
                    SonCreate();
                }else{
                    SM.SWToast("請允許全部權限");
                    (new Handler()).postDelayed(()->{
                        Act.finish();
                    }, 2500);
                }
            }catch (Exception E){
                SM.UIToast("取得權限結果發生錯誤");
                SM.DebugToast(E.getMessage());
            }
        }
    }

    /**
     * Shows or dismisses a full-screen, non-cancellable welcome dialog on the main looper. The
     * timestamp is taken at the call and again after the dialog is shown. DialogWelcome is cleared
     * only when a dialog that is showing gets dismissed.
     */
    public void ShowWelcomePage(boolean Show){
        StartShowWelcomeMillis = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(()->{
            try {
                if(Show){
                    DialogWelcome = new Dialog(Act, android.R.style.Theme_Black_NoTitleBar);
                    DialogWelcome.setContentView(R.layout.dialog_welcome);
                    DialogWelcome.setCancelable(false);
                    // The dialog cannot be cancelled, so Back is routed to the double-press exit
                    // instead, once per press (on key down). Returning false leaves the key
                    // unconsumed.
                    DialogWelcome.setOnKeyListener((DialogInterface dialogInterface, int KeyCode, KeyEvent keyEvent)->{
                        if(KeyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                            LeaveProcedure();
                        }
                        return false;
                    });
                    DialogWelcome.show();
                    StartShowWelcomeMillis = System.currentTimeMillis();
                }else{
                    if(DialogWelcome != null) {
                        if(DialogWelcome.isShowing()) {
                            DialogWelcome.dismiss();
                            DialogWelcome = null;
                        }
                    }
                }
            }catch (Exception E){
                SM.DebugToast("ShowWelcomePage", E.getMessage());
            }
        });
    }

    /**
     * Keeps the welcome dialog up for at least 1500 ms from StartShowWelcomeMillis. A call 400 ms
     * after showing delays the dismissal by 1100 ms, while a call after 2000 ms dismisses it at
     * once.
     */
    public void DismissWelcomePage(){
        long DiffMillis = System.currentTimeMillis() - StartShowWelcomeMillis;
        if(DiffMillis < 1500){
            (new Handler(Looper.getMainLooper())).postDelayed(()->ShowWelcomePage(false), 1500 - DiffMillis);
        }else{
            ShowWelcomePage(false);
        }
    }

    private void GetFcmToken(){
        try{
            // The token arrives asynchronously and is saved under the FCMToken key. Only success
            // is handled, so a failed request saves nothing, and exceptions from starting the
            // request are ignored.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((InstanceIdResult IIR)->{
                String mToken = IIR.getToken();
                SM.SPSaveStringData("FCMToken", mToken);
            });
        }catch (Exception E){

        }
    }

    /**
     * Runs GoPageHandler, including its SM.SFetch request, off the main thread; any page switch it
     * triggers is posted back to the main looper by ChangePage. The no-argument SProgressDialog
     * call sits in finally, so it runs even when GoPageHandler throws.
     */
    private void GoPageHandlerThread(){
        Thread GPHT = new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    SM.SProgressDialog(R.string.CM_Hint_FetchingData);
                    GoPageHandler();
                }catch (Exception E){
                    SM.UIToast(R.string.CM_Error_ProcessData);
                    SM.DebugToast("GoPageHandlerThread", E.getMessage());
                }finally {
                    SM.SProgressDialog();
                }
            }
        };
        GPHT.start();
    }

    /**
     * Cloud access takes priority over P2P. With a DataItemID extra in the current intent, the
     * item is fetched and its detail page opened. A missing or empty extra, or a failed fetch,
     * opens the cloud group list instead. With neither service enabled, only a warning is shown.
     */
    public void GoPageHandler(){
        try{
            boolean CloudEnabled = TD.GetUserInfo(SM, "CloudEnabled").equals("True");
            if(CloudEnabled) {
                String DataItemID = "";
                Intent Int = Act.getIntent();
                if (Int != null) {
                    DataItemID = Act.getIntent().getStringExtra("DataItemID");
                    if (DataItemID == null) {
                        DataItemID = "";
                    }
                }
                if (DataItemID.length() > 0) {
                    JSONObject FetchJOB = Get_DataItemInfo(DataItemID);
                    if (SM.JSONStrGetter(FetchJOB, "ResCode").equals("Success")) {
                        FetchJOB.remove("ResCode");
                        // Detail-page setup works on the one scratch object. GoPageID and the
                        // fetched fields (under IntentJOB) are put into it, the group list is
                        // snapshotted as the new history root, and ChangePage then appends the
                        // detail page. History becomes [group list, detail], so Back from the
                        // detail page reopens the group list.
                        JSONObject JOB = Act.GetFragmentTmpJOB();
                        JOB.put("GoPageID", R.layout.fragment_cs_gd_di_detail);
                        SetIntentJOB(FetchJOB);
                        Act.SetFIDALFirst(R.layout.fragment_cs_grouplist);
                        Act.ChangePage(JOB);
                    } else {
                        Act.ChangePage(R.layout.fragment_cs_grouplist);
                    }
                } else {
                    Act.ChangePage(R.layout.fragment_cs_grouplist);
                }
            }else {
                boolean P2PEnabled = TD.GetUserInfo(SM, "P2PEnabled").equals("True");
                if(P2PEnabled){
                    Act.ChangePage(R.layout.fragment_p2p_grouplist);
                }else {
                    SM.SWToast(SM.IDStr(R.string.CB_Error_NoServiceEnable), "", SweetAlertDialog.WARNING_TYPE, 0);
                }
            }
        }catch (Exception E){
            SM.DebugToast("GoPageHandler", E.getMessage());
        }
    }

    /**
     * Returns an object holding ResCode "Success" plus the item's id, type and name only when the
     * server reports success; otherwise the object stays empty, which GoPageHandler treats as a
     * failed fetch. The listed error codes and unknown codes also show a message.
     */
    private JSONObject Get_DataItemInfo(String DataItemID) {
        JSONObject ResultJOB = new JSONObject();
        try {
            JSONObject PostJOB = new JSONObject();
            PostJOB.put("token", TD.GetTokenInfo(SM, "Token"));
            // The request carries the stored token in the body and the item id in the path.
            JSONObject ResultFetchJOB = SM.SFetch("/api/dataitem/info/" + DataItemID, PostJOB);
            if (SM.GetFetchResult(ResultFetchJOB)) {
                String ResCode = SM.GetResCode(ResultFetchJOB);
                String ErrorMsg = SM.JSONStrGetter(ResultFetchJOB, "error_msg");
                //解析結果
                switch (ResCode) {
                    case TD.SRC_SUCCESS:
                        JSONObject DataItemInfo = SM.JOBGetter(ResultFetchJOB, "dataitem");
                        ResultJOB.put("ResCode", "Success");
                        ResultJOB.put("DataItemID", SM.JSONStrGetter(DataItemInfo, "id"));
                        ResultJOB.put("Type", SM.JSONStrGetter(DataItemInfo, "type"));
                        ResultJOB.put("DIName", SM.JSONStrGetter(DataItemInfo, "name"));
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
        }catch (Exception e){
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("Get_DataItemInfo", e.getMessage());
        }
        return ResultJOB;
    }
}
