/*
 * Shows an about page with the app icon and a fixed version string. When the view is created, it
 * points the activity's shared header at this page: it sets the title and a back arrow that calls
 * Act.BackPrePage. It also keeps references to the page's icon and version views. Those views are
 * filled only after the activity is created.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;

public class FragmentAbout extends Fragment {

    private CBMain Act;
    private SMethods SM;

    private ImageView IMV_ABT_Icon;

    private TextView TV_ABT_Version;

    public FragmentAbout() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // The host activity is cast to CBMain, so this fragment can only be shown inside a CBMain;
        // any other host makes the cast throw.
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        // SetHeader reads Act and SM, so it has to run after both are assigned above.
        SetHeader();
        FindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ShowInfo writes to views bound in FindViews, which onCreateView has already run by this
        // point.
        ShowInfo();
    }

    private void SetHeader() {
        TextView header = Act.findViewById(R.id.TV_AH_Topic);
        String HeaderStr = SM.IDStr(R.string.ABT_Header_Name);
        header.setText(HeaderStr);
        ImageView left = Act.findViewById(R.id.IMV_AH_Left);
        left.setImageResource(R.drawable.ic_back);
        left.setOnClickListener(v -> Act.BackPrePage());
    }

    private void FindViews(View view) {
        IMV_ABT_Icon = view.findViewById(R.id.IMV_ABT_Icon);
        TV_ABT_Version = view.findViewById(R.id.TV_ABT_Version);
    }

    private void ShowInfo() {
        IMV_ABT_Icon.setImageResource(R.drawable.ic_app);
        String VerStr = "version 2.0.8";
        TV_ABT_Version.setText(VerStr);
    }
}
