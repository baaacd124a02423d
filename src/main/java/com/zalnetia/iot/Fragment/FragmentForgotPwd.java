/*
 * Sends a password reset request for a project and account. A button tap starts a background
 * thread that reads both fields and shows an error label beside each empty one. Only when both are
 * filled does it post them, with CheckTokenExpired set to "False", to the forgetPwd endpoint
 * through SM.SFetch. The server's result code chooses the message, and unknown codes also show the
 * server's error_msg. On success the page returns to the previous one after a delay. The
 * isFetching flag blocks a second request until the first one's finally block clears it.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import org.json.JSONObject;

public class FragmentForgotPwd extends Fragment {

    private CBMain Act;
    private SMethods SM;
    private EditText EDT_FGP_Project;
    private EditText EDT_FGP_Account;
    private TextView TV_FGP_ER_Project;
    private TextView TV_FGP_ER_Account;
    /*
     * 連線控制
     * */
    private boolean isFetching = false;
    /*
     * 初始化
     * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgotpwd, container, false);
        Act = (CBMain)this.getActivity();
        SM = new SMethods(Act);

        /*FindViews*/
        FindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /*
     * FindViews
     * */

    private void FindViews(View view){
        EDT_FGP_Project = view.findViewById(R.id.EDT_FGP_Project);
        EDT_FGP_Account = view.findViewById(R.id.EDT_FGP_Account);
        TV_FGP_ER_Project = view.findViewById(R.id.TV_FGP_ER_Project);
        TV_FGP_ER_Account = view.findViewById(R.id.TV_FGP_ER_Account);


        view.findViewById(R.id.BT_FGP_Sure)
                .setOnClickListener(BT -> Set_ForgetPwd());

        // Switches to the login layout through ChangePage, whereas the success path uses
        // BackPrePage.
        view.findViewById(R.id.TV_FGP_BackLogin)
                .setOnClickListener(TV -> Act.ChangePage(R.layout.fragment_login));

    }
    /**
     * Called from the worker thread, so the visibility change is posted to the UI thread with the
     * TextView and value captured at call time.
     */
    private void SetTVVisibility(TextView TV, int Visibility){
        Act.runOnUiThread(()-> TV.setVisibility(Visibility));
    }

    /*
     * 忘記密碼
     * */

    private void Set_ForgetPwd() {
        if (!isFetching) {
            isFetching = true;
            Thread SetForgetFetchThread = new Thread() {
                @Override
                public void run(){
                    try {
                        String PjNameStr = EDT_FGP_Project.getText().toString().trim();
                        String AccountStr = EDT_FGP_Account.getText().toString().trim();

                        // Both labels are set on each tap, so a label shown earlier hides again
                        // once its field is filled: a filled project with an empty account shows
                        // only the account label.
                        SetTVVisibility(TV_FGP_ER_Project,(PjNameStr.length() == 0)? View.VISIBLE : View.INVISIBLE);
                        SetTVVisibility(TV_FGP_ER_Account,(AccountStr.length() == 0)? View.VISIBLE : View.INVISIBLE);

                        // When either field is empty no request is sent and no message is shown;
                        // the labels are the only feedback.
                        if (PjNameStr.length() != 0 && AccountStr.length() != 0){
                            /* 沒問題, 解析資料 */
                            JSONObject ForgetFetchJSON = new JSONObject();
                            ForgetFetchJSON.put("project", PjNameStr);
                            ForgetFetchJSON.put("email", AccountStr);
                            // Sent as the string "False", not as a JSON boolean.
                            ForgetFetchJSON.put("CheckTokenExpired", "False");
                            JSONObject result = SM.SFetch("/api/auth/forgetPwd", ForgetFetchJSON);

                            if (SM.GetFetchResult(result)) {
                                String resCode = SM.GetResCode(result);
                                // Read before the switch so the default branch can add the
                                // server's text after the generic unknown message.
                                String errorMsg = SM.JSONStrGetter(result, "error_msg");
                                switch (resCode) {
                                    case TD.SRC_SUCCESS:
                                        SM.SWToast(R.string.SRC_SUCCESS, R.string.FGP_Hint_CheckEMail, SweetAlertDialog.SUCCESS_TYPE);
                                        // The 2500 ms delay on the main looper leaves the success
                                        // message visible before BackPrePage runs on the UI
                                        // thread.
                                        new Handler(Act.getMainLooper())
                                                .postDelayed(()->{
                                                    Act.BackPrePage();
                                                }, 2500);
                                        break;
                                    case TD.SRC_INVALID_PARAMETER:
                                        SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                                        break;
                                    case TD.SRC_ITEM_NOT_EXIST:
                                        SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                        break;
                                    case TD.SRC_INVALID_TOKEN:
                                        SM.SWToast(R.string.SRC_INVALID_TOKEN);
                                        break;
                                    default:
                                        SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + errorMsg);
                                        break;
                                }
                            }
                        }
                    }
                    catch (Exception ignored){
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }
                    finally {
                        // Runs on every path, including an empty-field stop or an exception, so
                        // isFetching is always reset.
                        SM.SProgressDialog();
                        isFetching = false;
                    }
                }
            };
            SetForgetFetchThread.start();
        }
        else {
            // Reached when a tap arrives while isFetching is still true; no second thread is
            // started.
            SM.UIToast( R.string.CM_Hint_isConnecting);
        }
    }

}
