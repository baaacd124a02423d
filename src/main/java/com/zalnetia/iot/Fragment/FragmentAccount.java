/*
 * Runs the account page: it shows the signed-in user's profile, lets the user edit name, nickname
 * and phone, change the avatar from an album pick or a camera shot, log out, and open the legal
 * PDFs or other pages. onCreateView builds the helpers and wires every listener, then
 * onActivityCreated starts a background profile fetch whose result fills the fields on the UI
 * thread. The avatar is downloaded on a thread of its own, and a newly picked picture is resized,
 * cached, shown and uploaded, with a delayed check on the main looper that changes the progress
 * dialog if the upload is slow. Leaving the page saves the edited fields, stops downloads and
 * drops the pending upload check. The three network calls share the isFetching guard.
 */
package com.zalnetia.iot.Fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SApplication;
import com.zalnetia.iot.SFunc.SDownloader;
import com.zalnetia.iot.SFunc.SFileUtils;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.SFunc.SUploader;
import com.zalnetia.iot.TD;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Account page. It loads the user's profile when opened and pushes edited name, nickname and phone
 * back to the server when the view is destroyed, unless the user has logged out or the profile
 * never loaded.
 */
public class FragmentAccount extends Fragment {

    /**
     * Host activity, cast to CBMain; the cast throws ClassCastException if the fragment is
     * attached to any other activity.
     */
    private CBMain Act;
    private SMethods SM;
    private SDownloader SD;

    /**
     * isFetching lets only one of Get_UserInfo, Set_UserInfo and Set_Logout run at a time. Each
     * clears it in its finally block. isLogout tells onDestroyView to skip the save once logout
     * has cleared the token and user info. isLoaded is set once the profile has filled the fields,
     * so a page whose load failed does not send its empty fields.
     */
    private boolean isFetching = false, isLogout = false, isLoaded = false;
    /**
     * Bound in FindViews from the inflated layout and read or written by the fetch, save and image
     * code.
     */
    private TextView TV_ACC_Email;
    private EditText EDT_ACC_Name, EDT_ACC_Nick, EDT_ACC_Phone;
    private CircleImageView IMV_ACC_Icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local is named View and hides the class name inside this method.
        View View = inflater.inflate(R.layout.fragment_account, container, false);
        // Act has to be set first, because the helper constructors receive it and SetHeader looks
        // up header views through it; FindViews needs the just-inflated view.
        Act = (CBMain) getActivity(); SM = new SMethods(Act);SD = new SDownloader(Act); SetHeader(); FindViews(View);
        return View;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String UserID = TD.GetUserInfo(SM, "UserID");
        // Without a user ID there is no profile URL to request, so the page shows a toast and goes
        // back instead of fetching.
        if(UserID.length() > 0){
            Get_UserInfo(UserID);
        }else {
            SM.UIToast(R.string.CM_Error_LostInfo); Act.BackPrePage();
        }
    }

    /**
     * The header widgets belong to the activity's layout, not to this fragment's view, so they are
     * found through Act; this page sets the title, a back arrow and a visible notification button
     * that opens the notification page.
     */
    private void SetHeader(){
        TextView TV_Topic = Act.findViewById(R.id.TV_AH_Topic); TV_Topic.setText(SM.IDStr(R.string.ACC_Header_Name));
        ImageView IMV_Left = Act.findViewById(R.id.IMV_AH_Left); IMV_Left.setImageResource(R.drawable.ic_back); IMV_Left.setOnClickListener(View -> Act.BackPrePage());
        ImageView IMV_Right2 = Act.findViewById(R.id.IMV_AH_Right2); IMV_Right2.setImageResource(R.drawable.ic_notify); IMV_Right2.setVisibility(View.VISIBLE); IMV_Right2.setOnClickListener(View -> Act.ChangePage(R.layout.fragment_notification));
    }

    @Override
    public void onDestroyView() {
        // Saving only after a successful load keeps a page whose fetch failed from overwriting the
        // server profile with blank fields. If another call still holds isFetching, Set_UserInfo
        // shows the busy hint and the save does not happen.
        if(!isLogout && isLoaded){
            Set_UserInfo(TD.GetUserInfo(SM, "UserID"));
        }
        SD.SetDownLoadAble(false);
        // TDHandler stays null until the first upload, so the pending 30 second check is removed
        // only when one was posted; removing it keeps the check from touching the dialog after the
        // page is gone.
        if(TDHandler != null){
            TDHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Binds the views and attaches every listener; it needs the fragment's inflated root, so it
     * runs in onCreateView after SetHeader.
     */
    private void FindViews(View View){
        IMV_ACC_Icon = View.findViewById(R.id.IMV_ACC_Icon);
        EDT_ACC_Name = View.findViewById(R.id.EDT_ACC_Name);
        EDT_ACC_Nick = View.findViewById(R.id.EDT_ACC_Nick);
        EDT_ACC_Phone = View.findViewById(R.id.EDT_ACC_Phone);
        TV_ACC_Email = View.findViewById(R.id.TV_ACC_Email);
        //Listen
        View.findViewById(R.id.LN_ACC_Main).setOnFocusChangeListener((LN, hasFocus) -> { if(hasFocus){ Act.HideKeyboard(); } });

        // When a field loses focus it becomes non-focusable again, so it accepts typing only after
        // its edit button is tapped once more.
        EDT_ACC_Name.setOnFocusChangeListener((EDT, hasFocus) -> { if(!hasFocus){ EDT_ACC_Name.setFocusable(false); EDT_ACC_Name.setFocusableInTouchMode(false); } });
        EDT_ACC_Nick.setOnFocusChangeListener((EDT, hasFocus) -> { if(!hasFocus){ EDT_ACC_Nick.setFocusable(false); EDT_ACC_Nick.setFocusableInTouchMode(false); } });
        EDT_ACC_Phone.setOnFocusChangeListener((EDT, hasFocus) -> { if(!hasFocus){ EDT_ACC_Phone.setFocusable(false); EDT_ACC_Phone.setFocusableInTouchMode(false); } });

        // The field is made focusable before requestFocus because requestFocus fails on a view
        // that cannot take focus; the keyboard is then asked for on the same field.
        View.findViewById(R.id.BT_ACC_Name).setOnClickListener(BT -> { EDT_ACC_Name.setFocusable(true); EDT_ACC_Name.setFocusableInTouchMode(true); EDT_ACC_Name.requestFocus(); ShowKeyboard(EDT_ACC_Name); });
        View.findViewById(R.id.BT_ACC_Nick).setOnClickListener(BT -> { EDT_ACC_Nick.setFocusable(true); EDT_ACC_Nick.setFocusableInTouchMode(true); EDT_ACC_Nick.requestFocus(); ShowKeyboard(EDT_ACC_Nick); });
        View.findViewById(R.id.BT_ACC_Phone).setOnClickListener(BT -> { EDT_ACC_Phone.setFocusable(true); EDT_ACC_Phone.setFocusableInTouchMode(true); EDT_ACC_Phone.requestFocus(); ShowKeyboard(EDT_ACC_Phone); });

        // Password change, logout and avatar upload each go through their own flow: a page change,
        // a confirmation dialog and a source-choice dialog.
        View.findViewById(R.id.TV_ACC_EditPwd).setOnClickListener(TV -> Act.ChangePage(R.layout.fragment_editpwd));

        View.findViewById(R.id.TV_ACC_Logout).setOnClickListener(TV -> ShowLogoutAlert());

        View.findViewById(R.id.LN_ACC_Upload).setOnClickListener(TV -> ShowChoosePicSourceDialog());

        View.findViewById(R.id.TV_ACC_Privacy).setOnClickListener(TV -> {
            String PDF_File, PDF_Language, PDFUrl_Home = "http://files.example/";
            // PDF_Language holds the locale's language code and PDF_File its country code. Any
            // language but Chinese gets the English document, for example "en" gives base +
            // "en/Privacy_Policy/Privacy_Policy_en.pdf". Chinese in country "cn" gets the
            // simplified one, and other Chinese base + "cht/Privacy_Policy/Privacy_Policy_cht.pdf".
            PDF_Language = Locale.getDefault().getLanguage(); PDF_File = Locale.getDefault().getCountry().toLowerCase();
            // contains is used rather than equals, so any language code holding "zh" takes the
            // Chinese branch.
            boolean isEng = !PDF_Language.contains("zh");
            if(isEng){
                PDFUrl_Home = PDFUrl_Home + "en"+ "/Privacy_Policy/Privacy_Policy_en.pdf";
            }else {
                if (PDF_File.contains("cn")) {
                    // This path has no language folder, unlike the others; a zh locale in country
                    // CN gives base + "Privacy_Policy/Privacy_Policy_chs.pdf".
                    PDFUrl_Home = PDFUrl_Home + "Privacy_Policy/Privacy_Policy_chs.pdf";
                }else{
                    if(PDF_Language.contains("zh")){
                        PDFUrl_Home = PDFUrl_Home + "cht" + "/Privacy_Policy/Privacy_Policy_cht.pdf";
                    }
                }
            }
            // The chosen URL goes to the in-app viewer page with the localized privacy title.
            GoBrowsePDF(SM.IDStr(R.string.ACC_Title_Privacy), PDFUrl_Home);
        });

        // Picks the terms-of-service PDF with the same locale rules as the privacy link; for
        // example language "zh" with country "tw" gives base +
        // "cht/Terms_of_Service/Terms_of_Service_cht.pdf", and "fr" gives the "en" file.
        View.findViewById(R.id.TV_ACC_Statement).setOnClickListener(TV -> {
            String PDF_File, PDF_Language, PDFUrl_Home = "http://files.example/";
            PDF_Language = Locale.getDefault().getLanguage(); PDF_File = Locale.getDefault().getCountry().toLowerCase();
            boolean isEng = !PDF_Language.contains("zh");
            if(isEng){
                PDFUrl_Home = PDFUrl_Home + "en"+ "/Terms_of_Service/Terms_of_Service_en.pdf";
            }else {
                if (PDF_File.contains("cn")) {
                    PDFUrl_Home = PDFUrl_Home + "Terms_of_Service/Terms_of_Service_chs.pdf";
                }else{
                    if(PDF_Language.contains("zh")){
                        PDFUrl_Home = PDFUrl_Home + "cht" + "/Terms_of_Service/Terms_of_Service_cht.pdf";
                    }
                }
            }
            GoBrowsePDF(SM.IDStr(R.string.ACC_Title_Statement), PDFUrl_Home);
        });

        View.findViewById(R.id.TV_ACC_AboutApp).setOnClickListener(TV -> Act.ChangePage(R.layout.fragment_about));
    }

    /**
     * Asks the input method service to show the keyboard for the field with SHOW_IMPLICIT; if the
     * service lookup returns null nothing happens.
     */
    private void ShowKeyboard(EditText EDT){
        InputMethodManager InputMM = (InputMethodManager) Act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (InputMM != null) {
            InputMM.showSoftInput(EDT, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sends the stored token to "/api/user/info/" + UserID on a worker thread and copies email,
     * name, nickname and phone from the "user" object of a successful reply into the views. A
     * second call while isFetching is set only shows the busy hint.
     */
    private void Get_UserInfo(String UserID){
        if(!isFetching) {
            isFetching = true;
            new Thread(){
                @Override
                public void run() {
                    try{
                        final JSONObject PostJOB = new JSONObject();
                        final String Token = TD.GetTokenInfo(SM, "Token");
                        PostJOB.put("token", Token);
                        final JSONObject jobResult = SM.SFetch("/api/user/info/" + UserID, PostJOB);
                        // When this check fails the switch is skipped, no fields are filled and
                        // isLoaded stays false.
                        if(SM.GetFetchResult(jobResult)) {
                            switch (SM.GetResCode(jobResult)) {
                                case TD.SRC_SUCCESS:
                                    JSONObject JOB_user = SM.JOBGetter(jobResult, "user");
                                    String email = SM.JSONStrGetter(JOB_user, "email");
                                    String Name = SM.JSONStrGetter(JOB_user, "name");
                                    String Nickname = SM.JSONStrGetter(JOB_user, "nickname");
                                    String Phone = SM.JSONStrGetter(JOB_user, "phone");
                                    String Image = SM.JSONStrGetter(JOB_user, "image");

                                    // The avatar download runs on its own thread and is not
                                    // covered by isFetching, so it can still be running after this
                                    // call's finally block has cleared the flag.
                                    StartDownloadImage(Image);
                                    // Views are touched only on the UI thread. isLoaded is set
                                    // after all four setText calls, so if one throws the flag
                                    // stays false and onDestroyView skips the save.
                                    Act.runOnUiThread(() -> {
                                        try{
                                            EDT_ACC_Name.setText(Name); EDT_ACC_Nick.setText(Nickname);
                                            EDT_ACC_Phone.setText(Phone); TV_ACC_Email.setText(email);
                                            isLoaded = true;
                                        }catch (Exception e){SM.UIToast(R.string.CM_Error_UpdateView); }
                                        finally {Act.FrameShowHandlerB(true);}
                                    });
                                    break;
                                // Only this call has a separate message for the permission error
                                // code; in the update and logout calls that code falls to the
                                // default message.
                                case TD.SRC_INVALID_PARAMETER: SM.SWToast(R.string.SRC_INVALID_PARAMETER); break;
                                case TD.SRC_INVALID_PERMISSION: SM.SWToast(R.string.SRC_INVALID_PERMISSION); break;
                                default:
                                    SM.SWToast(R.string.SRC_UNKNOWN);
                                    break;
                            }
                        }
                    }catch (Exception e){
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }finally {SM.SProgressDialog(); isFetching = false;}
                }
            }.start();
        }else{SM.UIToast(R.string.CM_Hint_isConnecting);}
    }

    /**
     * Posts the token and the trimmed name, nickname and phone to "/api/user/update/" + UserID on
     * a worker thread; a success reply needs no UI change, while failure codes and exceptions show
     * a message.
     */
    private void Set_UserInfo(String UserID){
        if(!isFetching) {
            isFetching = true;
            new Thread(){
                @Override
                public void run() {
                    try{
                        // The fields are read when the thread runs, not when the save was
                        // requested, and trimmed, so "  abc " is sent as "abc".
                        final String Name = EDT_ACC_Name.getText().toString().trim(), Nickname = EDT_ACC_Nick.getText().toString().trim(), Phone = EDT_ACC_Phone.getText().toString().trim();
                        SM.SProgressDialog(R.string.API_Hint_SetUserInfo);
                        final JSONObject PostJOB = new JSONObject();
                        final String Token = TD.GetTokenInfo(SM, "Token");
                        PostJOB.put("token", Token); PostJOB.put("name", Name); PostJOB.put("nickname", Nickname); PostJOB.put("phone", Phone);
                        final JSONObject jobResult = SM.SFetch("/api/user/update/" + UserID, PostJOB);
                        if(SM.GetFetchResult(jobResult)) {
                            switch (SM.GetResCode(jobResult)) {
                                case TD.SRC_SUCCESS: break;
                                case TD.SRC_INVALID_PARAMETER: SM.SWToast(R.string.SRC_INVALID_PARAMETER); break;
                                default:
                                    SM.SWToast(R.string.SRC_UNKNOWN);
                                    break;
                            }
                        }
                    }catch (Exception e){
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }finally {SM.SProgressDialog(); isFetching = false;}
                }
            }.start();
        }else{SM.UIToast(R.string.CM_Hint_isConnecting);}
    }

    /**
     * Downloads the avatar from SApplication.MainUrl + ImagePath into the "Account" folder on a
     * worker thread, shows it with a fade-in on the main thread, then clears the folder of every
     * other file; any failure falls back to the app icon.
     */
    private void StartDownloadImage(String ImagePath){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    String DownLoadUrl = SApplication.MainUrl + ImagePath;
                    JSONObject JOB_Downloaded = SD.SFileDownloader(DownLoadUrl, "Account");
                    // The flag must equal the string "True" exactly; any other value, such as
                    // "true" or an empty string, takes the fallback branch.
                    boolean DownloadedSuccess = SM.JSONStrGetter(JOB_Downloaded, "DownloadedSuccess").equals("True");
                    if(DownloadedSuccess) {
                        String FilePath = SM.JSONStrGetter(JOB_Downloaded, "FilePath");
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try{
                                IMV_ACC_Icon.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.fade_in));
                                // The image shown is the bitmap returned by GetResizedBitmap for
                                // the downloaded file with 512.
                                IMV_ACC_Icon.setImageBitmap(SM.GetResizedBitmap(FilePath, 512));
                            }catch (Exception e){SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("StartDownLoadImage Handler", e.getMessage()); SetIconInitPic(); }
                        });
                        //delete other file in path
                        String FolderPath = SM.JSONStrGetter(JOB_Downloaded, "FolderPath");
                        if(FolderPath.length() > 0) {
                            File SFolder = new File(FolderPath);
                            if (SFolder.exists()) {
                                File[] files = SFolder.listFiles();
                                if(files != null){
                                    for (File file : files) {
                                        // The file just downloaded is the only one kept, so the
                                        // bitmap decode posted above does not lose its file while
                                        // the rest of the folder is deleted.
                                        if (!FilePath.equals(file.getAbsolutePath())) {
                                            file.delete();
                                        }
                                    }
                                }
                            }
                        }
                    }else{SetIconInitPic(); }
                }catch (Exception e){SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("StartDownLoadImage", e.getMessage()); SetIconInitPic(); }
            }
        }.start();
    }

    /**
     * Posts to the main looper because it is called from worker threads; it fades in the app's own
     * drawable as the avatar.
     */
    private void SetIconInitPic(){
        new Handler(Looper.getMainLooper()).post(() -> {
            try{
                IMV_ACC_Icon.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.fade_in));
                IMV_ACC_Icon.setImageResource(R.drawable.ic_app);
            }catch (Exception e){SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("StartDownLoadImage Handler", e.getMessage()); }
        });
    }

    /**
     * Logout happens only after the positive button; the negative button has no listener, so
     * tapping it just closes the dialog.
     */
    private void ShowLogoutAlert(){
        AlertDialog.Builder ADO = new AlertDialog.Builder(Act);
        ADO.setTitle("");
        ADO.setMessage(R.string.EDP_Hint_Logout);
        ADO.setPositiveButton(R.string.CM_Hint_OK, (dialog, which) -> Set_Logout());
        ADO.setNegativeButton(R.string.CM_Hint_Cancel, null);
        ADO.show();
    }

    /**
     * Sends the token to "/api/auth/logout" on a worker thread. Only a success reply clears the
     * saved password, token and user info and opens the login page; on any other reply the local
     * data stays.
     */
    private void Set_Logout(){
        if(!isFetching) {
            isFetching = true;
            new Thread(){
                @Override
                public void run() {
                    try{
                        final JSONObject PostJOB = new JSONObject();
                        final String Token = TD.GetTokenInfo(SM, "Token");
                        PostJOB.put("token", Token);
                        final JSONObject jobResult = SM.SFetch("/api/auth/logout", PostJOB);
                        if(SM.GetFetchResult(jobResult)) {
                            switch (SM.GetResCode(jobResult)) {
                                case TD.SRC_SUCCESS:
                                    SM.SPClearStringData("Password"); TD.ClearTokenInfo(); TD.ClearUserInfo();
                                    // isLogout is set before the page change, so when this view is
                                    // destroyed onDestroyView skips the save that would otherwise
                                    // run with the just-cleared user ID.
                                    isLogout = true; Act.ChangePage(R.layout.fragment_login);
                                    break;
                                case TD.SRC_INVALID_PARAMETER: SM.SWToast(R.string.SRC_INVALID_PARAMETER); break;
                                default:
                                    SM.SWToast(R.string.SRC_UNKNOWN);
                                    break;
                            }
                        }
                    }catch (Exception e){
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }finally {SM.SProgressDialog(); isFetching = false;}
                }
            }.start();
        }else{SM.UIToast(R.string.CM_Hint_isConnecting);}
    }

    /**
     * Static, so the path of the pending camera shot outlives this fragment instance while the
     * camera app is in front and can still be read in onActivityResult.
     */
    private static String CameraPicTmpPath;
    private void ShowChoosePicSourceDialog() {
        // The positive button opens the album picker. The negative button checks for a camera,
        // creates a temporary JPEG file and asks a camera app to write the shot into it.
        new AlertDialog.Builder(Act).setMessage("選擇照片來源").setPositiveButton("相簿", (d, w) -> IntentAlbumSelect()).setNegativeButton("相機", (d, w) -> {
            try {
                boolean isCameraAvailable = SM.CheckFeature(PackageManager.FEATURE_CAMERA);
                if (isCameraAvailable) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The temp file is created in the app's private files directory with the
                    // current time in milliseconds as its name prefix, and its path is kept for
                    // onActivityResult.
                    File PhotoFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", Act.getFilesDir());
                    CameraPicTmpPath = PhotoFile.getAbsolutePath();
                    // The authority string has to equal a FileProvider authority the app declares,
                    // or getUriForFile throws and the catch shows the prepare-data toast.
                    Uri photoURI = FileProvider.getUriForFile(Act, "com.zalnetia.iot.cn.fileprovider", PhotoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // A null resolveActivity means no installed app handles the capture intent, so
                    // the user gets a message instead of an ActivityNotFoundException.
                    if (cameraIntent.resolveActivity(Act.getPackageManager()) != null) {
                        startActivityForResult(cameraIntent, TD.RQC_Camera);
                    }else{ SM.SWToast("手機無安裝相機程式可用");}
                }else{ SM.SWToast("您的裝置沒有相機功能");}
            }catch (Exception e){ SM.UIToast(R.string.CM_Error_PrepareData); }
        }).show();

    }

    /**
     * Opens a pick-image intent limited to one gallery package. If that package is missing, the
     * ActivityNotFoundException is turned into a dialog whose button opens the package's store
     * page.
     */
    private void IntentAlbumSelect() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setPackage("com.google.android.apps.photos");
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        pickIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        pickIntent.putExtra("return-data", true);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(pickIntent, TD.RQC_Photo);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Act);
            String Title = "找不到google相簿", Msg = "請安裝google相簿才可上傳圖片";
            builder.setTitle(Title);builder.setMessage(Msg);
            builder.setNeutralButton("確認", (dialog, which) -> {
                final String appPackageName = "com.google.android.apps.photos";
                try {
                    // The market scheme is tried first; without an app that handles it, the same
                    // listing opens as a web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
            builder.show();
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled pick or shot is ignored without a message.
     * Album results go through SFileUtils.getPath, camera results use the remembered temp path,
     * and both end in ShowPicOnResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == TD.RQC_Photo) {
                    // Only the first clip item is used. A result without clip data gives its
                    // image in the data URI, which is used the same way.
                    ClipData clip = data.getClipData();
                    if (clip == null && data.getData() != null) clip = ClipData.newRawUri(null, data.getData());
                    boolean ImportSuccess = false;

                    if (clip != null) {
                        if (clip.getItemCount() > 0) {
                            ClipData.Item PickedItem = clip.getItemAt(0);
                            Uri PhotoUri = PickedItem.getUri();
                            if (PhotoUri != null) {
                                // A null path counts as a failed import and leads to the toast
                                // below.
                                String path = SFileUtils.getPath(Act, PhotoUri);
                                if (path != null) {
                                    ImportSuccess = true;
                                    ShowPicOnResult(path);
                                }
                            }
                        }
                    }
                    if (!ImportSuccess) {
                        SM.SWToast("無法匯入照片");
                    }
                } else if (requestCode == TD.RQC_Camera) {
                    boolean ImportSuccess = false;
                    // The picture is read from the file the camera was told to write to, not from
                    // the returned intent.
                    if (CameraPicTmpPath != null) {
                        ImportSuccess = true;
                        ShowPicOnResult(CameraPicTmpPath);
                    }
                    if (!ImportSuccess) {
                        SM.SWToast("無法匯入此照片");
                    }
                }
            }catch (Exception e){
                SM.UIToast(R.string.CM_Error_PrepareData);
                SM.DebugToast("onActivityResult\n" + e.getMessage());
            }
        }
    }

    /**
     * Accepts only paths ending in .jpg or .jpeg. It saves a bitmap resized with 1024 into the
     * Cache folder under a new name, shows that bitmap as the avatar, and uploads the file at the
     * original path rather than the cached copy.
     */
    private void ShowPicOnResult(String Path){
        try{
            if(CheckFileTypeAvailable(Path, new String[]{".jpg", ".jpeg"})){
                File ImageFile = new File(Path);
                // The cache name is the current milliseconds, then GetRandNum(2), then the source
                // file's extension from GetFileExtensionName.
                String Filename = System.currentTimeMillis() + SM.GetRandNum(2) + SM.GetFileExtensionName(ImageFile);
                Bitmap TargetBitmap = SM.GetResizedBitmap(Path, 1024);
                // When no bitmap comes back nothing is cached, shown or uploaded, and no message
                // is shown.
                if (TargetBitmap != null) {
                    String CacheFilePath = SM.GetFolderPath("Cache") + File.separator + Filename;
                    SM.SaveBitmap(CacheFilePath, TargetBitmap);
                    new Handler(Act.getMainLooper()).post(() -> IMV_ACC_Icon.setImageBitmap(TargetBitmap));
                    UploadPhoto(Path);
                }
            }else {
                SM.UIToast("僅支援.jpg .png檔");
            }
        }catch (Exception e){
            SM.UIToast("匯入圖片發生錯誤");
            SM.DebugToast("ShowPicOnResult\n" + e.getMessage());
        }
    }

    /**
     * Lower-cases the path and returns true on the first listed suffix it ends with; for example
     * "IMG_1.JPEG" matches ".jpeg" and "a.png" returns false for the JPEG list. An empty array
     * always gives false.
     */
    private boolean CheckFileTypeAvailable(String Path, String[] FileTypeAry){
        boolean isAvailable = false;
        for (String FileType: FileTypeAry){
            if (Path.toLowerCase().endsWith(FileType)) {
                isAvailable = true; break;
            }
        }
        return isAvailable;
    }

    /**
     * Written by the upload thread and read by the delayed check on the main thread.
     */
    private boolean UploadingPhoto = false;
    /**
     * Uploads the file to the user-image endpoint with token and user ID in the query string. A
     * result whose "SResult" is not "Success" shows an error dialog; the finally block clears
     * UploadingPhoto whatever happens.
     */
    private void UploadPhoto(String FilePath) {
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    UploadingPhoto = true;
                    SM.SProgressDialog(true, R.string.ACC_Hint_UploadingPic, 0);
                    String Token = TD.GetTokenInfo(SM, "Token"), UserID = TD.GetUserInfo(SM, "UserID");
                    String CombinedAPIUrl = SApplication.MainUrl + "/api/upload/image/user?token=" + Token + "&id=" + UserID;

                    // The delayed check is posted before SUpload starts, so its 30 second wait
                    // runs alongside the upload.
                    TimeoutDetector(); JSONObject UploadResult = new SUploader().SUpload(CombinedAPIUrl, null, FilePath);
                    String UploadResultStr = SM.JSONStrGetter(UploadResult, "SResult");
                    if(!UploadResultStr.equals("Success")){
                        SM.SWToast(R.string.ACC_Hint_UploadPicFailed, SweetAlertDialog.ERROR_TYPE);
                    }
                }catch (Exception e){SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("UploadPhoto", e.getMessage());
                }finally {SM.SProgressDialog(); UploadingPhoto = false;}
            }
        }.start();
    }

    private Handler TDHandler;
    /**
     * Can be called from the upload thread, since the Handler is bound to the main looper
     * explicitly. Each call replaces TDHandler with a new handler.
     */
    private void TimeoutDetector(){
        //上傳超過30秒仍未完成時，更新進度對話框訊息並提供取消按鈕
        TDHandler = new Handler(Looper.getMainLooper());
        TDHandler.postDelayed(() -> {
            // If the upload finished within the delay, the flag is already false and the dialog is
            // left alone.
            if(UploadingPhoto){
                SM.NPGSDialog.setTitleText(SM.IDStr(R.string.ACC_Hint_UploadPicStill));
                SM.NPGSDialog.setCancelText(SM.IDStr(R.string.CM_Cancel));
                SM.NPGSDialog.setCancelClickListener(sweetAlertDialog -> SM.SProgressDialog());
            }
        }, 30000);
    }

    /**
     * Writes the title and the PDF URL wrapped in an embedded document viewer URL into the
     * activity's JSON object, then switches to the web view page; the values are written before
     * the page change. A JSON failure shows a toast and the page does not change.
     */
    private void GoBrowsePDF(String Title, String PDFUrl){
        try {
            JSONObject JOB = Act.GetIntentJOB();
            JOB.put("Title", Title); JOB.put("GoURL", "https://drive.google.com/viewerng/viewer?embedded=true&url=" + PDFUrl);
            Act.ChangePage(R.layout.fragment_wbv);
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_ProcessData);
        }
    }
}
