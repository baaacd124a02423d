/*
 * Shows the user's notification log entries fetched from the server, or an empty-state message
 * when there are none. onCreateView fills the activity's shared header and finds this fragment's
 * views. onActivityCreated then calls Get_Notification, which sends the stored token on a
 * background thread. On success it hands the "logs" array to NotifyRVUpdate, which builds the
 * adapter on first use and swaps its data afterwards. The isFetching flag stops a second request
 * from starting while one is running and is cleared in the worker's finally block.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNotification extends Fragment {
    /*Element*/
    private RecyclerView RV_NF_Notification;
    private TextView TV_NF_NoNotification;
    /*System*/
    private CBMain Act;
    private SMethods SM;
    /*Other*/
    private RVAdapter NFAdapter;
    /**
     * Set before the worker thread starts and cleared in its finally block; while it is true,
     * Get_Notification only shows a hint toast.
     */
    private boolean isFetching = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View Main = inflater.inflate(R.layout.fragment_notification, container, false);
        // The cast assumes the host activity is CBMain, which supplies the header views and
        // BackPrePage.
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);

        // SetHeader uses both Act and SM, so it must run after they are assigned.
        SetHeader();
        FindViews(Main);

        return Main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetching here runs after onCreateView, so FindViews has already filled the view fields
        // that the result handlers touch.
        Get_Notification();
    }

    /**
     * The header views belong to the activity, not to this fragment's layout, so they are looked
     * up through Act. INVISIBLE hides the right icon but keeps its space in the header.
     */
    private void SetHeader() {
        TextView TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setText(SM.IDStr(R.string.NF_Header_Name));
        ImageView IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_AH_Left.setImageResource(R.drawable.ic_back);
        IMV_AH_Left.setOnClickListener(v -> {
            Act.BackPrePage();
        });
        ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);
        IMV_AH_Right2.setVisibility(View.INVISIBLE);

    }

    private void FindViews(View Main) {
        RV_NF_Notification = Main.findViewById(R.id.RV_NF_Notification);
        TV_NF_NoNotification = Main.findViewById(R.id.TV_NF_NoNotification);

    }

    /**
     * Called from the worker thread, so all view work is posted to the UI thread. The first call
     * creates the adapter, sets a vertical layout manager and plays the entry animation. Later
     * calls only replace the data and refresh; a null array keeps the old data but still triggers
     * a refresh.
     */
    private void NotifyRVUpdate(JSONArray D) {
        Act.runOnUiThread(() -> {
            if (NFAdapter != null) {
                if (D != null) NFAdapter.UpdateDataJA(D);
                NFAdapter.notifyDataSetChanged();
            } else {
                NFAdapter = new RVAdapter(D);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);
                RV_NF_Notification.setLayoutManager(linearLayoutManager);
                RV_NF_Notification.setAdapter(NFAdapter);
                RV_NF_Notification.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
            }
        });
    }

    /**
     * Binds the JSON array directly, so row N shows the object at index N.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
        private JSONArray DataJA;

        RVAdapter(JSONArray DataJA) {
            this.DataJA = DataJA;
        }

        private void UpdateDataJA(JSONArray DataJA) {
            this.DataJA = DataJA;
        }

        class SViewHolder extends RecyclerView.ViewHolder {
            private TextView TV_NF_Content;
            private TextView TV_NF_Time;
            private TextView TV_NF_Value;

            private SViewHolder(View NFView) {
                super(NFView);
                TV_NF_Content = NFView.findViewById(R.id.TV_NF_Content);
                TV_NF_Time = NFView.findViewById(R.id.TV_NF_Time);
                TV_NF_Value = NFView.findViewById(R.id.TV_NF_Value);
            }
        }

        @NonNull
        @Override
        public SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View RV_Notification = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_notification, parent, false);
            return new SViewHolder(RV_Notification);
        }

        @Override
        public void onBindViewHolder(@NonNull RVAdapter.SViewHolder SVH, int Pos) {
            JSONObject JO;
            try {
                // Errors for one row are caught below, so a bad entry does not stop the other rows
                // from binding.
                JO = DataJA.getJSONObject(Pos);
                SVH.TV_NF_Content.setText(SM.JSONStrGetter(JO, "msg"));
                // "time" is read as a long and formatted by SecToTime in "Both" mode.
                SVH.TV_NF_Time.setText(SM.SecToTime(SM.JSONLongGetter(JO, "time"), "Both"));
                SVH.TV_NF_Value.setText(SM.JSONStrGetter(JO, "value"));
            } catch (Exception E) {
                //Just To Prevent Crash
            }
        }

        @Override
        public int getItemCount() {
            // The only caller creates this adapter with a non-empty array from the success branch,
            // so length is read without a null check.
            return DataJA.length();
        }
    }

    private void Get_Notification() {
        if (!isFetching) {
            isFetching = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject TempJO = new JSONObject();

                        TempJO.put("token", TD.GetTokenInfo(SM, "Token"));

                        // The progress dialog is shown before the blocking request, and the
                        // no-argument call in finally runs on every exit path.
                        SM.SProgressDialog(R.string.CM_Hint_FetchingData);
                        JSONObject ResponseObj = SM.SFetch("/api/log/notification", TempJO);

                        if (SM.GetFetchResult(ResponseObj)) {
                            String ErrorCode = SM.GetResCode(ResponseObj);
                            String ErrorMsg = SM.JSONStrGetter(ResponseObj, "error_msg");

                            switch (ErrorCode) {
                                case TD.SRC_SUCCESS: //成功
                                    JSONArray NotificationJA = SM.JAGetter(ResponseObj, "logs");
                                    // An empty array never reaches NotifyRVUpdate, so the adapter
                                    // stays unset. Instead, the list is replaced with the
                                    // empty-state text on the main looper.
                                    if (NotificationJA.length() > 0) NotifyRVUpdate(NotificationJA);
                                    else new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            TV_NF_NoNotification.setVisibility(View.VISIBLE);
                                            TV_NF_NoNotification.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                                            RV_NF_Notification.setVisibility(View.GONE);
                                        }catch (Exception E){
                                            SM.UIToast(R.string.CM_Error_UpdateView);
                                        }
                                    });
                                    break;
                                // Known failure codes each map to their own string resource.
                                case TD.SRC_INVALID_PARAMETER: //參數錯誤
                                    SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                                    break;
                                case TD.SRC_INVALID_PERMISSION: //權限錯誤
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default:
                                    // Unknown codes show the generic text, with the server's
                                    // error_msg on a new line.
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ErrorMsg);
                                    break;
                            }
                        }
                    } catch (Exception E) {
                        // Catches failures from building the request or reading the response,
                        // including a missing token lookup result.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog();
                        // Cleared last, after the dialog call, so a new fetch can only start once
                        // this one has fully finished.
                        isFetching = false;
                    }
                }
            }.start();
        } else SM.UIToast(R.string.CM_Hint_isConnecting);
    }
}
