/*
 * Shows a web page inside the app, taking the header title and the address from the Title and
 * GoURL values in Act.GetIntentJOB(). onCreateView sets the header and finds the WebView.
 * onActivityCreated configures it with InitWebView before ReadUrl loads the address, so every
 * setting is in place before the first request.
 */
package com.zalnetia.iot.Fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;

import java.io.File;

import org.json.JSONObject;

public class FragmentWBV extends Fragment {
    private CBMain Act;
    private SMethods SM;

    private WebView WBV_Main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wbv, container, false);
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);

        SetHeader();
        FindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitWebView(WBV_Main);
        ReadUrl();
    }

    private void SetHeader() {
        JSONObject IntentJOB = Act.GetIntentJOB();
        String Title = SM.JSONStrGetter(IntentJOB, "Title");
        // The header views are reached here as fields on Act rather than through findViewById.
        Act.TV_AH_Topic.setText(Title);

        Act.IMV_AH_Left.setImageResource(R.drawable.ic_back);
        Act.IMV_AH_Left.setOnClickListener(v -> Act.BackPrePage());
    }

    private void FindViews(View view) {
        WBV_Main = view.findViewById(R.id.WBV_Main);
    }

    private void ReadUrl() {
        JSONObject IntentJOB = Act.GetIntentJOB();
        String GoURL = SM.JSONStrGetter(IntentJOB, "GoURL");
        // An empty GoURL loads nothing and sends the user straight back to the previous page.
        if (GoURL.length() > 0) {
            WBV_Main.loadUrl(GoURL);
        } else {
            Act.BackPrePage();
        }
    }

    private void InitWebView(WebView WBV) {
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app. The WebChromeClient lets pages use JavaScript dialogs and other browser UI
        // callbacks.
        WBV.setWebViewClient(new WebViewClient());
        WBV.setWebChromeClient(new WebChromeClient());

        WebSettings settings = WBV.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);

        settings.setGeolocationEnabled(true);
        // Geolocation data is kept under the app's files directory.
        settings.setGeolocationDatabasePath(Act.getFilesDir().getPath());

        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The app cache lives in a Cache folder under the app's files directory.
        String appCacheDir = Act.getApplicationContext().getFilesDir().getAbsolutePath() +
                File.separator + "Cache";
        settings.setAppCachePath(appCacheDir);

        settings.setSaveFormData(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_NEVER_ALLOW stops a page loaded over HTTPS from loading HTTP
            // subresources; the constant exists from API 21 on, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }
}
