/*
 * Runs the login screen and the chain of server calls that follows a successful login. A button
 * click or a saved auto-login flag starts Get_Login, and each worker thread's finally block starts
 * the next step: Get_UserPermission, then Get_UserInfo, then LanguageChecker and Set_Language,
 * which ends in Act.GoPageHandler. The isFetching flag is shared across the chain and lets one
 * request run at a time. Any step that ends without success stops the chain and calls the
 * no-argument SProgressDialog. The fragment also keeps the auto-login and remember checkboxes
 * exclusive, and opens the terms and privacy documents by locale.
 */
package com.zalnetia.iot.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

//------------------------------------------------------------------------------
public class FragmentLogin extends Fragment{
	/**
	 * Cast from getActivity() in onCreateView; every step later calls back into it for page
	 * changes and dismissing the welcome page.
	 */
	private CBMain Act;
	private SMethods SM;

	//Layout Object Declaration -----------------------------------------------------------------
	/**/private EditText EDT_LG_Project, EDT_LG_Account, EDT_LG_PWD;
	/**/private TextView TV_LG_ER_Project, TV_LG_ER_Account, TV_LG_ER_PWD;
	/**/private CheckBox CKB_LG_AutoLogin, CKB_LG_RememberLG;
	//******************************************************************************************

	private boolean isFetching= false;  //避免同時開啟多個傳輸線程
	//------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View av= inflater.inflate(R.layout.fragment_login, container, false);
		// Assumes the host activity is a CBMain; any other host throws ClassCastException here.
		Act= (CBMain) getActivity();
		SM= new SMethods(Act);

		// Must run before AutoLogin in onActivityCreated, because AutoLogin writes to the
		// checkboxes and text fields assigned here.
		FindViews(av);

		return av;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists, so the restored checkbox states and text land on views that
		// are already inflated.
		AutoLogin();
	}

	private void FindViews(View AV){
		/** Layout Object Assign ***************************************************************************************************/
		/**/EDT_LG_Project= AV.findViewById(R.id.EDT_LG_Project);
		/**/EDT_LG_Account= AV.findViewById(R.id.EDT_LG_Account);
		/**/EDT_LG_PWD= AV.findViewById(R.id.EDT_LG_PWD);

		/**/TV_LG_ER_Project= AV.findViewById(R.id.TV_LG_ER_Project);
		/**/TV_LG_ER_Account= AV.findViewById(R.id.TV_LG_ER_Account);
		/**/TV_LG_ER_PWD= AV.findViewById(R.id.TV_LG_ER_PWD);
		/**/CKB_LG_AutoLogin= AV.findViewById(R.id.CKB_LG_AutoLogin);
		/**/CKB_LG_RememberLG= AV.findViewById(R.id.CKB_LG_RememberLG);
		/**/Button BT_LG_Login= AV.findViewById(R.id.BT_LG_Login);

		/**/View TV_LG_ForgotPWD= AV.findViewById(R.id.TV_LG_ForgotPWD);

		/**/View TV_LG_Term= AV.findViewById(R.id.TV_LG_Term);
		/**/View TV_LG_Privacy= AV.findViewById(R.id.TV_LG_Privacy);
		/*************************************************************************************************** Layout Object Assign **/

		CKB_LG_AutoLogin.setOnClickListener(view -> {
			boolean isCheck= CKB_LG_AutoLogin.isChecked();

			// The flag is saved as the strings "True" or "False", and AutoLogin compares against
			// exactly those strings.
			SM.SPSaveStringData("AutoLogin", isCheck? "True" : "False");
			// Auto-login and remember-login are mutually exclusive: checking one unchecks the
			// other and saves its flag as "False". Unchecking one leaves the other as it is.
			if(isCheck && CKB_LG_RememberLG.isChecked()){
				CKB_LG_RememberLG.setChecked(false);
				SM.SPSaveStringData("SaveLoginInfo", "False");
			}
		});
		CKB_LG_RememberLG.setOnClickListener(view -> {
			boolean isCheck= CKB_LG_RememberLG.isChecked();

			SM.SPSaveStringData("SaveLoginInfo", isCheck? "True" : "False");
			if(isCheck && CKB_LG_AutoLogin.isChecked()){
				CKB_LG_AutoLogin.setChecked(false);
				SM.SPSaveStringData("AutoLogin", "False");
			}
		});

		BT_LG_Login.setOnClickListener(view -> {
			String Project= EDT_LG_Project.getText().toString().trim();
			String Account= EDT_LG_Account.getText().toString().trim();
			String PWD= EDT_LG_PWD.getText().toString().trim();

			// All three error labels are updated before the early return, so every empty field is
			// flagged at once, not just the first.
			SetTVVisibility(TV_LG_ER_Project, Project.length()==0? View.VISIBLE : View.INVISIBLE);
			SetTVVisibility(TV_LG_ER_Account, Account.length()==0? View.VISIBLE : View.INVISIBLE);
			SetTVVisibility(TV_LG_ER_PWD, PWD.length()==0? View.VISIBLE : View.INVISIBLE);

			// Input is trimmed first, so a field holding only spaces counts as empty.
			if(Project.length()==0 || Account.length()==0 || PWD.length()==0) return;

			SM.SProgressDialog(R.string.LG_SF_LoginNow);
			Get_Login(Project, Account, PWD);
		});

		TV_LG_ForgotPWD.setOnClickListener(view -> Act.ChangePage(R.layout.fragment_forgotpwd));

		TV_LG_Term.setOnClickListener(view -> {
			String locale= getCurrentLocale(Act).getLanguage();
			// Only the zh language with the CN country becomes zh-rCN. Any other zh locale, for
			// example zh-SG or zh-HK, keeps "zh" and falls into the first case.
			if(locale.equals("zh") && getCurrentLocale(Act).getCountry().equals("CN")) locale= "zh-rCN";

			//處理條款的秀法
			String URL;
			// Language "zh" with country "TW" gives "zh" and the cht document, "zh" with "CN"
			// gives the chs document, and "fr" gives the default English one.
			switch(locale){
				case "zh":
				case "zh-rTW":
					URL= "http://files.vendor.example/cht/Terms_of_Service/Terms_of_Service_cht.pdf";
					break;

				case "zh-rCN":
					URL= "http://files.vendor.example/Terms_of_Service/Terms_of_Service_chs.pdf";
					break;

				default:
					URL= "http://files.vendor.example/en/Terms_of_Service/Terms_of_Service_en.pdf";
			}

			GoBrowse(URL);
		});

		TV_LG_Privacy.setOnClickListener(view -> {
			String locale= getCurrentLocale(Act).getLanguage();
			// Same locale mapping as the terms link, so both documents are always shown in the
			// same language.
			if(locale.equals("zh") && getCurrentLocale(Act).getCountry().equals("CN")) locale= "zh-rCN";

			//處理條款的秀法
			String URL;
			switch(locale){
				case "zh":
				case "zh-rTW":
					URL= "http://files.vendor.example/cht/Privacy_Policy/Privacy_Policy_cht.pdf";
					break;

				case "zh-rCN":
					URL= "http://files.vendor.example/Privacy_Policy/Privacy_Policy_chs.pdf";
					break;

				default:
					URL= "http://files.vendor.example/en/Privacy_Policy/Privacy_Policy_en.pdf";
			}

			GoBrowse(URL);
		});
	}

	/**
	 * Get_Login reaches this from a worker thread, so the visibility change is posted to the UI
	 * thread rather than set directly.
	 */
	private void SetTVVisibility(final TextView TV, final int Visibility){
		Act.runOnUiThread(() -> TV.setVisibility(Visibility));
	}

	private void AutoLogin(){
		JSONObject ResJOB= Act.GetIntentJOB();
		// A "True" TokenError in the activity's intent data blocks auto-login below, even when the
		// saved flag is on.
		String TokenError= SM.JSONStrGetter(ResJOB, "TokenError");

		String TmpADStr= SM.SPReadStringData("AutoLogin");
		String TmpSLIStr= SM.SPReadStringData("SaveLoginInfo");
		CKB_LG_AutoLogin.setChecked(TmpADStr.equals("True"));
		CKB_LG_RememberLG.setChecked(TmpSLIStr.equals("True"));

		String Project= SM.SPReadStringData("Project");
		String Account= SM.SPReadStringData("Account");
		String PWD= SM.SPReadStringData("Password");

		// The project and account fields are filled when either flag is "True". The saved password
		// is never put into the text field.
		if(TmpADStr.equals("True") || TmpSLIStr.equals("True")){
			EDT_LG_Project.setText(Project);
			EDT_LG_Account.setText(Account);
		}

		// Auto-login needs all three saved values to be non-empty. In every other case only the
		// welcome page is dismissed and the user logs in by hand.
		if(Project.length()>0 && Account.length()>0 && PWD.length()>0){
			if(TmpADStr.equals("True") && !TokenError.equals("True")){
				Get_Login(Project, Account, PWD);
			}else{
				Act.DismissWelcomePage();
				//關閉動畫即可
			}
		}else Act.DismissWelcomePage();
	}

	//------------------------------------------------------------------------------
	private void Get_Login(String Project, String Account, String Password){
		// A second call while a request is in flight only shows the connecting hint; the call is
		// dropped, not queued.
		if(!isFetching){
			isFetching= true;

			new Thread(){
				public void run(){
					// PreFlag becomes 1 only after a success code and all three saves succeeding;
					// a failed save shows a toast and ends the chain.
					int PreFlag= 0;  //此變數是用來決定是否接著取得使用者權限

					try{
						/*************************************************/
						JSONObject SendJOB= new JSONObject();
						SendJOB.put("project", Project);
						SendJOB.put("email", Account);
						SendJOB.put("password", Password);
						SendJOB.put("CheckTokenExpired", "False");  //登入不帶 token，不需先更新舊的 token
						String FCMToken= SM.SPReadStringData("FCMToken");  //按下登入的一瞬間讀出來看有沒有
						if(FCMToken.length()>0) SendJOB.put("fcm_token", FCMToken);
						/*************************************************/

						JSONObject ResJOB= SM.SFetch("/api/auth/login", SendJOB);
						if(SM.GetFetchResult(ResJOB)){
							String ResCode= SM.GetResCode(ResJOB);
							String ErrorMsg= SM.JSONStrGetter(ResJOB, "error_msg");
							String Token= SM.JSONStrGetter(ResJOB, "token");
							String ExpiredTime= SM.JSONStrGetter(ResJOB, "expired_time");
							String RefreshToken= SM.JSONStrGetter(ResJOB, "refresh_token");

							String UType= SM.JSONStrGetter(ResJOB, "type");
							String UID= SM.JSONStrGetter(ResJOB, "user_id");

							switch(ResCode){
								// Token and user details go into the JSON objects returned by TD;
								// later steps read Token and UserID back through TD.GetTokenInfo
								// and TD.GetUserInfo.
								case TD.SRC_SUCCESS:
									JSONObject TokenJOB= TD.GetTokenInfoJOB();
									TokenJOB.put("Token", Token);
									TokenJOB.put("TokenSaveTime", System.currentTimeMillis());
									TokenJOB.put("TokenExpiredTime", ExpiredTime);
									TokenJOB.put("RefreshToken", RefreshToken);
									JSONObject UserJOB= TD.GetUserInfoJOB();
									UserJOB.put("Type", UType);
									UserJOB.put("UserID", UID);

									//登入紀錄不寫入密碼
									JSONObject LoginJOB= new JSONObject();
									LoginJOB.put("project", Project);
									LoginJOB.put("email", Account);

									// The logged JSON holds only project and email, so the
									// password stays out of the log.
									Act.SL.Log("Info_Login", LoginJOB.toString());

									boolean[] SaveResultAry= new boolean[3];
									SaveResultAry[0]= SM.SPSaveStringData("Project", Project);
									SaveResultAry[1]= SM.SPSaveStringData("Account", Account);
									// The plain password is saved so AutoLogin can send it again
									// on the next launch.
									SaveResultAry[2]= SM.SPSaveStringData("Password", Password);  //密碼也儲存起來
									if(!SaveResultAry[0] || !SaveResultAry[1] || !SaveResultAry[2]){
										SM.UIToast(R.string.CM_Error_SaveData);
									}else{
										PreFlag= 1;
									}
									break;

								// Each known failure code shows the error label of the field it
								// concerns, or a dialog for blacklist and parameter errors.
								case TD.SRC_ITEM_NOT_EXIST:
									SetTVVisibility(TV_LG_ER_Account, View.VISIBLE);
									break;

								case TD.SRC_PROJECT_NOT_EXIST:
									SetTVVisibility(TV_LG_ER_Project, View.VISIBLE);
									break;

								case TD.SRC_AUTH_FAIL:
									SetTVVisibility(TV_LG_ER_PWD, View.VISIBLE);
									break;

								case TD.SRC_IN_BLACKLIST:
									SM.SWToast("", SM.IDStr(R.string.SRC_IN_BLACKLIST), SweetAlertDialog.WARNING_TYPE);
									break;

								case TD.SRC_INVALID_PARAMETER:
									SM.SWToast(R.string.SRC_INVALID_PARAMETER, ErrorMsg, SweetAlertDialog.ERROR_TYPE);
									break;

								default:
									SM.SWToast(R.string.SRC_UNKNOWN);
							}
						}

						/***********************************************************************************************/
					}catch(Exception E){
						SM.UIToast(R.string.CM_Error_PrepareData);
					}finally{
						// isFetching is cleared before Get_UserPermission runs; otherwise that
						// call would see a request in flight and only show the hint.
						isFetching= false;
						if(PreFlag != 0) Get_UserPermission();
						else SM.SProgressDialog();

						// Runs on every outcome, so an auto-login started from AutoLogin never
						// leaves the welcome page showing.
						Act.DismissWelcomePage();
					}
				}
			}.start();
		}else SM.UIToast(R.string.CM_Hint_isConnecting);
	}

	//------------------------------------------------------------------------------
	private void Get_UserPermission(){
		if(!isFetching){
			isFetching= true;

			new Thread(){
				public void run(){
					int PreFlag= 0;
					int ExpireStatus= -1;
					long ExpireTime= 0;

					try{
						SM.SProgressDialog(R.string.API_Hint_GetUserInfo);

						JSONObject SendJOB= new JSONObject();
						SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
						JSONObject ResJOB= SM.SFetch("/api/project/list", SendJOB);
						if(SM.GetFetchResult(ResJOB)){
							String ResCode= SM.GetResCode(ResJOB);
							String ErrorMsg= SM.JSONStrGetter(ResJOB, "error_msg");

							JSONObject ProjectJOB;
							switch(ResCode){
								case TD.SRC_SUCCESS:
									PreFlag= 1;

									// Only the first entry of the projects array is read; its
									// expireStatus defaults to -1 when missing, which takes the
									// default branch in Get_UserInfo.
									ProjectJOB= SM.JOBGetter(SM.JAGetter(ResJOB, "projects"), 0);  //使用第 0 個專案
									ExpireStatus= SM.JSONIntGetter(ProjectJOB, "expireStatus", -1);
									ExpireTime= SM.JSONLongGetter(ProjectJOB, "expire_time");
									break;

								case TD.SRC_INVALID_PERMISSION:
									SM.SWToast("", SM.IDStr(R.string.LG_ER_Permission), SweetAlertDialog.ERROR_TYPE);
									break;

								default:
									SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN), ErrorMsg, SweetAlertDialog.ERROR_TYPE);
							}
						}
					}catch(Exception E){
						SM.UIToast(R.string.CM_Error_PrepareData);
					}finally{
						isFetching= false;
						// The expiry values are passed as arguments rather than fields, and are
						// read only when PreFlag was set on success.
						if(PreFlag != 0) Get_UserInfo(ExpireStatus, ExpireTime);
						else SM.SProgressDialog();
					}
				}
			}.start();
		}else SM.UIToast(R.string.CM_Hint_isConnecting);
	}

	//------------------------------------------------------------------------------
	private void Get_UserInfo(int ExpireStatus, long ExpireTime){

		if(!isFetching){
			isFetching= true;

			new Thread(){
				public void run(){
					int PreFlag= 0;  //是否接著設定語言

					try{
						SM.SProgressDialog(R.string.API_Hint_GetUserInfo);
						JSONObject SendJOB= new JSONObject();

						SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
						String UserID= TD.GetUserInfo(SM, "UserID");
						JSONObject ResJOB= SM.SFetch("/api/user/info/"+ UserID, SendJOB);

						if(SM.GetFetchResult(ResJOB)){
							String ResCode= SM.GetResCode(ResJOB);
							String ErrorMsg= SM.JSONStrGetter(ResJOB, "error_msg");

							switch(ResCode){
								case TD.SRC_SUCCESS:
									JSONObject UserJOB= SM.JOBGetter(ResJOB, "user");
									JSONObject UIJOB= TD.GetUserInfoJOB();
									int CCode= SM.JSONIntGetter(UserJOB, "cloud_enabled");
									int PCode= SM.JSONIntGetter(UserJOB, "p2p_enabled");
									boolean CB= SM.JSONBoolGetter(UserJOB, "cloud_enabled");
									boolean PB= SM.JSONBoolGetter(UserJOB, "p2p_enabled");

									// The server value is accepted as either an int or a boolean;
									// 1 or true gives "True".
									UIJOB.put("CloudEnabled", (CCode==1 || CB)? "True" : "False");  //int 或 boolean 任一成立即視為啟用
									UIJOB.put("P2PEnabled", (PCode==1 || PB)? "True" : "False");

									// CloudExpire is "True" only for status 2.
									UIJOB.put("CloudExpire", ExpireStatus == 2? "True" : "False");

									// Status 0 continues the chain. Status 1 waits for the user to
									// dismiss a warning. Any other status, including -1, continues
									// only when P2P is enabled.
									switch(ExpireStatus){
										case 0:
											PreFlag= 1;
											break;

										case 1:  //即將到期，關閉提示後再設定語言
											Calendar ExpireDate= Calendar.getInstance();
											// The timestamp arrives in seconds; for example 90
											// becomes 90000 milliseconds before formatting.
											ExpireDate.setTimeInMillis(ExpireTime *1000);  //TimeStamp 需要轉成毫秒為單位
											SimpleDateFormat SDF= new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
											String Msg= String.format(getString(R.string.LG_ER_Expire), SDF.format(ExpireDate.getTime()));
											// PreFlag stays 0 on this path, so the finally block
											// ends the progress dialog and LanguageChecker runs
											// only from this dismiss callback.
											SM.SWToast("", Msg, SweetAlertDialog.WARNING_TYPE, 0, sweetAlertDialog -> {
												sweetAlertDialog.dismissWithAnimation();
												LanguageChecker();
											});
											break;

										default:
											if(!(PCode==1 || PB)){
												SM.SWToast("", SM.IDStr(R.string.LG_ER_Permission), SweetAlertDialog.ERROR_TYPE);
											}else PreFlag= 1;
									}
									break;

								case TD.SRC_INVALID_PARAMETER:
									SM.SWToast(SM.IDStr(R.string.SRC_INVALID_PARAMETER), ErrorMsg, SweetAlertDialog.ERROR_TYPE);
									break;

								default:
									SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN), ErrorMsg, SweetAlertDialog.ERROR_TYPE);
							}
						}
					}catch(Exception E){
						SM.UIToast(R.string.CM_Error_PrepareData);
					}finally{
						isFetching= false;
						if(PreFlag != 0) LanguageChecker();
						else SM.SProgressDialog();
					}
				}
			}.start();
		}else SM.UIToast(R.string.CM_Hint_isConnecting);
	}

	//------------------------------------------------------------------------------
	private void LanguageChecker(){
		// Builds language-country, for example "zh-TW". TW or HK anywhere gives cht, even "en-HK";
		// other zh gives chs; everything else gives en.
		String Language= Locale.getDefault().getLanguage() +"-"+ Locale.getDefault().getCountry();

		if(Language.contains("TW") || Language.contains("HK")) Language= "cht";
		else if(Language.contains("zh")) Language= "chs";
		else Language= "en";

		Set_Language(Language);
	}

	//-----------------------------------------
	private void Set_Language(String Language){
		if(!isFetching){
			isFetching= true;

			new Thread(){
				public void run(){
					try{
						SM.SProgressDialog(R.string.API_Hint_SetLanguage);
						JSONObject SendJOB= new JSONObject();

						SendJOB.put("token", TD.GetTokenInfo(SM, "Token"));
						SendJOB.put("language", Language);
						JSONObject ResJOB= SM.SFetch("/api/auth/setLanguage", SendJOB);

						if(SM.GetFetchResult(ResJOB)){
							String ResCode= SM.GetResCode(ResJOB);
							String ErrorMsg= SM.JSONStrGetter(ResJOB, "error_msg");

							switch(ResCode){
								case TD.SRC_SUCCESS:
									break;

								case TD.SRC_INVALID_PARAMETER:
									SM.SWToast(R.string.SRC_INVALID_PARAMETER, ErrorMsg, SweetAlertDialog.ERROR_TYPE);
									break;

								default:
									SM.SWToast(R.string.SRC_UNKNOWN, ErrorMsg, SweetAlertDialog.ERROR_TYPE);
							}
						}
					}catch(Exception E){
						SM.UIToast(R.string.CM_Error_PrepareData);
					}finally{
						// GoPageHandler runs on every outcome, including server or JSON errors, so
						// a failed language update does not block navigation.
						Act.GoPageHandler();

						SM.SProgressDialog();
						// Cleared last, after the dialog is closed, because nothing else follows
						// in the chain.
						isFetching= false;
					}
				}
			}.start();
		}else SM.UIToast(R.string.CM_Hint_isConnecting);
	}

	//------------------------------------------------------------------------------
	private void GoBrowse(String URL){
		try{
			Intent WebIntent= new Intent();
			WebIntent.setAction(Intent.ACTION_VIEW);

			Uri WebURL= Uri.parse(URL);
			WebIntent.setData(WebURL);
			// Errors from startActivity are caught, such as no app able to open the link, and
			// shown as a toast.
			startActivity(WebIntent);
		}catch(Exception E){
			SM.UIToast(R.string.CM_Error_ProcessData);
		}
	}

	Locale getCurrentLocale(Context context){
		Locale locale;
		// From API 24 the first entry of the locale list is used; older versions fall back to the
		// single locale field.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			locale= context.getResources().getConfiguration().getLocales().get(0);
		}else{
			locale= context.getResources().getConfiguration().locale;
		}

		return locale;
	}
}
//------------------------------------------------------------------------------
