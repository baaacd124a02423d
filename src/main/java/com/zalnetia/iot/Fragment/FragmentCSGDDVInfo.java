/*
 * Shows hardware and state details for one device. When the view is created, it sets up the
 * activity's shared header (title, back arrow and a notification button) and hides the header
 * indicator. Once the activity is created, it reads DeviceID from Act.GetIntentJOB and starts a
 * background fetch, or shows a toast and goes back if the ID is empty. The worker thread sends the
 * stored token to "/api/device/info/" plus the ID and builds label and value text blocks from the
 * reply. Those blocks are posted to the main thread, and isFetching stops a second fetch while one
 * is running.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import org.json.JSONObject;

public class FragmentCSGDDVInfo extends Fragment {

    private CBMain Act;
    private SMethods SM;
    private TextView TV_IF_DeviceTitle;
    private TextView TV_IF_StateTitle;
    private TextView TV_IF_DeviceInfo;
    private TextView TV_IF_StateInfo;
    /**
     * True from the moment Get_DeviceInfo starts a worker until that worker's finally block runs;
     * a call made while it is true only shows a hint toast.
     */
    private boolean isFetching = false;

    public FragmentCSGDDVInfo() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cs_gd_dv_info, container, false);
        // The cast ties this page to a CBMain host; any other activity makes it throw.
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        // Both helpers look up views in the activity rather than in this fragment's layout, so
        // they change the header shared by all pages; they rely on Act and SM being set just
        // above.
        SetHeader();
        SetIndicator();
        FindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        JSONObject JOB_Intent = Act.GetIntentJOB();
        String DeviceID = SM.JSONStrGetter(JOB_Intent, "DeviceID");
        // With an empty DeviceID there is nothing to look up, so the page shows a toast and
        // returns to the previous page instead of fetching.
        if (DeviceID.length() > 0) {
            Get_DeviceInfo(DeviceID);
        } else {
            SM.UIToast(R.string.CM_Error_LostInfo);
            Act.BackPrePage();
        }
    }

    private void SetHeader() {
        //header
        TextView header = Act.findViewById(R.id.TV_AH_Topic);
        String HeaderStr = SM.IDStr(R.string.CS_GD_DV_Header_Name);
        header.setText(HeaderStr);
        //left
        ImageView left = Act.findViewById(R.id.IMV_AH_Left);
        left.setImageResource(R.drawable.ic_back);
        left.setOnClickListener(v -> Act.BackPrePage());

        //right 2
        ImageView right2 = Act.findViewById(R.id.IMV_AH_Right2);
        right2.setImageResource(R.drawable.ic_notify);
        right2.setVisibility(View.VISIBLE);
        // The notification button stays visible after this page, since nothing here hides it
        // again.
        right2.setOnClickListener(v -> Act.ChangePage(R.layout.fragment_notification));
    }

    private void SetIndicator() {
        LinearLayout indicator = Act.findViewById(R.id.LN_AH_Indicator);
        // GONE rather than INVISIBLE, so the indicator also stops taking up space in the header.
        indicator.setVisibility(View.GONE);
    }

    private void FindViews(View view) {
        TV_IF_DeviceTitle = view.findViewById(R.id.TV_IF_DeviceTitle);
        TV_IF_StateTitle = view.findViewById(R.id.TV_IF_StateTitle);
        TV_IF_DeviceInfo = view.findViewById(R.id.TV_IF_DeviceInfo);
        TV_IF_StateInfo = view.findViewById(R.id.TV_IF_StateInfo);
    }

    private void Get_DeviceInfo(String DeviceID) {
        if (!isFetching) {
            isFetching = true;
            // Network work runs on this plain thread; view updates are posted to the main looper
            // instead of being made here.
            new Thread() {
                @Override
                public void run() {
                    try {
                        //fetch
                        JSONObject JOB_Send = new JSONObject();
                        JOB_Send.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The progress dialog opens before the request and is closed in finally,
                        // so it also closes when an exception is thrown.
                        SM.SProgressDialog(true, R.string.CM_Hint_FetchingData);
                        JSONObject JOB_GetBack = SM.SFetch("/api/device/info/" + DeviceID, JOB_Send);
                        // When this check fails, no toast appears and there is no BackPrePage;
                        // only the cleanup in finally runs.
                        if (SM.GetFetchResult(JOB_GetBack)) {
                            String ResCode = SM.GetResCode(JOB_GetBack);
                            String ErrMsg = SM.JSONStrGetter(JOB_GetBack, "error_msg");
                            switch (ResCode) {
                                case TD.SRC_SUCCESS:
                                    //get data
                                    JSONObject JOB_Data = SM.JOBGetter(JOB_GetBack, "device", false);
                                    JSONObject JOB_DeviceInfo = SM.JOBGetter(JOB_Data, "device_info", false);
                                    String TypeName = SM.JSONStrGetter(JOB_Data, "type_name");
                                    String OS_Ver = SM.JSONStrGetter(JOB_DeviceInfo, "OS_Ver");
                                    String Env_Ver = SM.JSONStrGetter(JOB_DeviceInfo, "Env_Ver");
                                    String FW_Ver = SM.JSONStrGetter(JOB_DeviceInfo, "FW_Ver");
                                    String CPU = SM.JSONStrGetter(JOB_DeviceInfo, "CPU");
                                    String Memory = SM.JSONStrGetter(JOB_DeviceInfo, "Memory");
                                    String Storage_Internal = SM.JSONStrGetter(JOB_DeviceInfo, "Storage_Internal");
                                    String Storage_SD = SM.JSONStrGetter(JOB_DeviceInfo, "Storage_SD");
                                    String Storage_USB = SM.JSONStrGetter(JOB_DeviceInfo, "Storage_USB");

                                    // Titles and values are built in the same order, so line n of
                                    // each title block labels line n of its value block, e.g. the
                                    // second lines are OS_Ver and its value; keep the two builders
                                    // in step when adding a field.
                                    StringBuilder DeviceTitle = new StringBuilder().append("Type_Name").append("\n").append("OS_Ver").append("\n").append("Env_Ver").append("\n").append("FW_Ver");
                                    StringBuilder StateTitle = new StringBuilder().append("CPU").append("\n").append("Memory").append("\n").append("Storage_Internal").append("\n").append("Storage_SD").append("\n").append("Storage_USB");
                                    StringBuilder DeviceInfo = new StringBuilder().append(TypeName).append("\n").append(OS_Ver).append("\n").append(Env_Ver).append("\n").append(FW_Ver);
                                    StringBuilder StateInfo = new StringBuilder().append(CPU).append("\n").append(Memory).append("\n").append(Storage_Internal).append("\n").append(Storage_SD).append("\n").append(Storage_USB);

                                    Handler UI = new Handler(Looper.getMainLooper());
                                    // TextViews may only be changed on the main thread, hence the
                                    // post; an error while setting text becomes a toast.
                                    UI.post(() -> {
                                        try {
                                            TV_IF_DeviceTitle.setText(DeviceTitle.toString());
                                            TV_IF_StateTitle.setText(StateTitle.toString());
                                            TV_IF_DeviceInfo.setText(DeviceInfo.toString());
                                            TV_IF_StateInfo.setText(StateInfo.toString());
                                        } catch (Exception ei) {
                                            SM.UIToast(R.string.CM_Error_UpdateView);
                                        }
                                    });
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                default:
                                    // An unrecognised code shows the generic message with the
                                    // server's error_msg on the next line.
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrMsg);
                                    break;
                            }
                            // Every code except success leaves the page after its toast.
                            if (!ResCode.equals(TD.SRC_SUCCESS)) {
                                Act.BackPrePage();
                            }
                        }
                    } catch (Exception eg) {
                        // Any exception while building the request, fetching or parsing lands
                        // here; the page stays open and only the toast appears.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog();
                        // Cleared in finally so that later calls can fetch again, even after a
                        // failure.
                        isFetching = false;
                        Handler UI = new Handler(Looper.getMainLooper());
                        // Posted 200 ms after every fetch attempt, whether it succeeded or failed.
                        UI.postDelayed(() -> Act.FrameShowHandlerB(true), 200);
                    }
                }
            }.start();
        } else {
            // A repeated call during a running fetch only tells the user that a connection is in
            // progress.
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

}
