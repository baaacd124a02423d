/*
 * Shows a PDF downloaded from a URL inside the hosting CBMain activity. onCreateView sets the
 * activity's shared header title and back button from the intent JSON and finds the container.
 * onActivityCreated then reads "GoURL" and starts a RemotePDFViewPager, whose listener builds a
 * PDFPagerAdapter on the downloaded file and adds the pager to the container. onDestroyView closes
 * the adapter once it exists.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;

import org.json.JSONObject;

public class FragmentPdf extends Fragment {
    private CBMain Act;
    private SMethods SM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);

        // The cast assumes the host is CBMain. Act and SM are kept for the later download
        // callbacks.
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);

        SetHeader();

        FindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so layout is already set when onSuccess adds the pager to it.
        ReadUrl();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adapter stays null if the download had not succeeded before the view was destroyed.
        if (adapter != null){
            adapter.close();
        }
    }

    private void SetHeader(){
        JSONObject JOB = Act.GetIntentJOB();
        String Title = SM.JSONStrGetter(JOB, "Title");
        // These header views belong to the activity, so each page that shows sets its own title
        // and back action.
        Act.TV_AH_Topic.setText(Title);
        ImageView IMV_Left = Act.IMV_AH_Left;
        IMV_Left.setImageResource(R.drawable.icon_back_green);
        IMV_Left.setOnClickListener(v -> Act.BackPrePage());
    }

    private ViewGroup layout;
    private void FindViews(View v){
        layout = v.findViewById(R.id.layout);
    }

    private RemotePDFViewPager viewPager;
    private PDFPagerAdapter adapter;
    private void ReadUrl(){
        JSONObject JOB = Act.GetIntentJOB();
        String GoURL = SM.JSONStrGetter(JOB, "GoURL");

        // The download starts when the pager is constructed. The pager is added to the screen only
        // in onSuccess, and progress is ignored.
        viewPager = new RemotePDFViewPager(Act, GoURL, new DownloadFile.Listener() {
            @Override
            public void onSuccess(String url, String destinationPath) {
                adapter = new PDFPagerAdapter(Act, destinationPath);
                viewPager.setAdapter(adapter);
                layout.addView(viewPager);
            }

            @Override
            public void onFailure(Exception e) {
                // On failure only the exception message is toasted, and the pager is never added.
                SM.SWToast(e.getMessage());
            }

            @Override
            public void onProgressUpdate(int progress, int total) {
            }
        });
    }


}
