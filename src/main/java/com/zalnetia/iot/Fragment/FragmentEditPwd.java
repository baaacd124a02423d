/*
 * Lets the user change their password. A button tap starts a background thread that reads the old,
 * new and repeated new password fields and checks them in a fixed order. It also compares the old
 * entry with the value stored under the key "Password" through SM.SPReadStringData. Only when
 * every check passes does it send the session token and the new password to the changePwd endpoint
 * through SM.SFetch. On a success code it stores the new password under the same key and returns
 * to the previous page after a delay. The isFetching flag refuses a second tap while a request is
 * running.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import org.json.JSONObject;

public class FragmentEditPwd extends Fragment {

    /**
     * Host activity, cast from getActivity in onCreateView; used for the shared header views, page
     * navigation and the main looper for the delayed return.
     */
    private CBMain Act;
    private SMethods SM;
    private EditText EDT_EDP_OldPwd;
    private EditText EDT_EDP_NewPwd;
    private EditText EDT_EDP_ReNewPwd;

    /*
     * 連線控制
     * */
    private boolean isFetching = false;

    /*
     * 初始化
     * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editpwd, container, false);
        // The cast assumes the host is a CBMain; any other host would throw ClassCastException
        // here.
        Act = (CBMain)this.getActivity();
        SM = new SMethods(Act);

        /*Headers*/
        SetHeader();

        /*FindViews*/
        FindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /*
     * Header
     * */

    private void SetHeader(){
        // Both header views are looked up on the activity, not on the inflated fragment view, so
        // this page relabels a header it shares with other pages and rebinds its back button.
        TextView TV = Act.findViewById(R.id.TV_AH_Topic);
        TV.setText(SM.IDStr(R.string.EDP_Header_Name));

        ImageView IMV_Back = Act.findViewById(R.id.IMV_AH_Left);
        IMV_Back.setImageResource(R.drawable.ic_back);
        IMV_Back.setOnClickListener((View)-> Act.BackPrePage());

    }

    /*
     * FindViews
     * */

    private void FindViews(View view){
        EDT_EDP_OldPwd = view.findViewById(R.id.EDT_EDP_OldPwd);
        EDT_EDP_NewPwd = view.findViewById(R.id.EDT_EDP_NewPwd);
        EDT_EDP_ReNewPwd = view.findViewById(R.id.EDT_EDP_ReNewPwd);

        View BT_SureEditPwd = view.findViewById(R.id.BT_EDP_SureEditPwd);
        BT_SureEditPwd.setOnClickListener(BT -> Set_ChangePwd());

    }

    /*
     * 變更密碼
     * */

    private void Set_ChangePwd() {
        // The flag is set before the thread starts and cleared only in that thread's finally
        // block, so taps during a request reach the else branch instead of starting a parallel
        // change.
        if (!isFetching) {
            isFetching = true;
            Thread SedPwdEditFetchThread = new Thread() {
                @Override
                public void run(){
                    try {
                        String SavedPwd = SM.SPReadStringData("Password");
                        String oldPwdStr = EDT_EDP_OldPwd.getText().toString().trim();
                        String newPwdStr = EDT_EDP_NewPwd.getText().toString().trim();
                        String reNewPwdStr = EDT_EDP_ReNewPwd.getText().toString().trim();

                        // Only the first failed check is reported: an empty old field with filled
                        // new fields reports only the missing old password.
                        if (oldPwdStr.length() == 0){
                            SM.SWToast(R.string.EDP_SF_InputOldPwd);
                        }
                        else if (newPwdStr.length() == 0){
                            SM.SWToast(R.string.EDP_SF_InputNewPwd);
                        }
                        else if (reNewPwdStr.length() == 0){
                            SM.SWToast(R.string.EDP_SF_InputReNewPwd);
                        }
                        else if (!newPwdStr.equals(reNewPwdStr)){
                            SM.SWToast(R.string.EDP_SF_PwdNotMatch);
                        }
                        else if (oldPwdStr.equals(SavedPwd)){
                            /* 沒問題, 解析資料 */
                            SM.SProgressDialog(R.string.EDP_SF_FetchEdit);
                            // Reached only when both new entries match and the typed old password
                            // equals the stored one, so a wrong old password never reaches the
                            // server.
                            JSONObject EditFetchJSON = new JSONObject();
                            EditFetchJSON.put("token", TD.GetTokenInfo(SM, "Token"));
                            EditFetchJSON.put("password", newPwdStr);
                            JSONObject result = SM.SFetch("/api/auth/changePwd", EditFetchJSON);

                            // If GetFetchResult is false no case runs, and the finally block is
                            // the only step left.
                            if (SM.GetFetchResult(result)) {
                                switch (SM.GetResCode(result)) {
                                    case TD.SRC_SUCCESS:
                                        // The stored copy is replaced only on a success code, so
                                        // later old-password checks compare against the password
                                        // the server accepted.
                                        SM.SPSaveStringData("Password", newPwdStr);
                                        SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                        // Posting to the main looper with a 2500 ms delay runs
                                        // BackPrePage on the UI thread and leaves the success
                                        // message visible before leaving.
                                        new Handler(Act.getMainLooper())
                                                .postDelayed(()->{
                                                    Act.BackPrePage();
                                                }, 2500);
                                        break;
                                    case TD.SRC_INVALID_PARAMETER:
                                        SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                                        break;
                                    default:
                                        SM.SWToast(R.string.SRC_UNKNOWN);
                                        break;
                                }
                            }
                        }
                        else {
                            SM.SWToast(R.string.EDP_SF_PwdNotMatchOld);
                        }
                    }
                    catch (Exception ignored){
                        // Any exception from reading fields, building the JSON or the request ends
                        // here with one generic message.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }
                    finally {
                        // Runs on every path, including validation failures, so isFetching is
                        // always reset and the next tap can retry.
                        SM.SProgressDialog();
                        isFetching = false;
                    }
                }
            };
            SedPwdEditFetchThread.start();
        }
        else {
            SM.UIToast( R.string.CM_Hint_isConnecting);
        }
    }

}
