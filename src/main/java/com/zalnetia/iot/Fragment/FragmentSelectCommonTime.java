/*
 * Shows a list of preset time spans and, on a tap, turns the chosen span into a start/end time
 * range that ends at the current minute. onCreateView sets the shared header and finds the list.
 * onActivityCreated then reads FromPage and the current range for the TimeID from
 * Act.GetIntentJOB() and builds the list. Tapping row Pos runs SelectTime, which fills
 * TimeRangeJOB with S and E year, month, day, hour and minute keys (or empties it for row 0),
 * hands it to TD.TimeRangeHM under the same TimeID and returns to the previous page.
 */
package com.zalnetia.iot.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSelectCommonTime extends Fragment {
    private CBMain Act;
    private SMethods SM;

    /**
     * Range being built. Keys are a prefix S or E plus Year, Month, Day, Hour or Minute, with
     * months stored 1 to 12, plus Type once a span is picked.
     */
    private JSONObject TimeRangeJOB = new JSONObject();
    /**
     * Layout id of the calling page, read from the intent data; it decides whether row 0 is shown.
     */
    private int FromPage;

    private RecyclerView RV_SCT_Main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selectcommontime, container, false);
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);
        // The header views belong to the activity, not to this fragment's layout, so SetHeader
        // looks them up through Act.
        SetHeader();
        FindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ReadTimeRangeInfo must run before ShowList, because row binding reads FromPage to decide
        // whether row 0 is hidden.
        ReadTimeRangeInfo();
        ShowList();
    }

    private void SetHeader() {
        TextView TV_Header = Act.findViewById(R.id.TV_AH_Topic);
        TV_Header.setText(SM.IDStr(R.string.SCT_Header_Name));

        ImageView IMV_Back = Act.findViewById(R.id.IMV_AH_Left);
        IMV_Back.setImageResource(R.drawable.ic_back);
        IMV_Back.setOnClickListener(IMV -> Act.BackPrePage());

        // The second right icon is made visible here as a calendar button that switches to the
        // manual picker screen; the back icon leaves without storing anything.
        ImageView IMV_Option = Act.findViewById(R.id.IMV_AH_Right2);
        IMV_Option.setImageResource(R.drawable.ic_calendar);
        IMV_Option.setVisibility(View.VISIBLE);
        IMV_Option.setOnClickListener(IMV -> Act.ChangePage(R.layout.fragment_selecttime));
    }

    private void FindViews(View view) {
        RV_SCT_Main = view.findViewById(R.id.RV_SCT_Main);
    }

    private void ReadTimeRangeInfo() {
        try {
            JSONObject IntentJOB = Act.GetIntentJOB();
            this.FromPage = SM.JSONIntGetter(IntentJOB, "FromPage");

            String TimeID = SM.JSONStrGetter(IntentJOB, "TimeID");
            // The object returned by TD.GetTimeRangeJOB for this TimeID and the empty object
            // becomes TimeRangeJOB, and SelectTime later writes its keys onto it.
            TimeRangeJOB = TD.GetTimeRangeJOB(TimeID, TimeRangeJOB);
        } catch (Exception e) {
            // On failure only a toast is shown; the list is still built with whatever FromPage and
            // TimeRangeJOB hold, FromPage being 0 if never set.
            SM.UIToast(R.string.SF_Err_Process);
        }
    }

    private void ShowList() {
        // Row labels come from the SCT_Options string array, and each row's position is the index
        // SelectTime interprets, so the array order must match the cases there.
        String[] CM_Times = getResources().getStringArray(R.array.SCT_Options);
        JSONArray OptionsJA = new JSONArray(Arrays.asList(CM_Times));

        RVAdapter adapter = new RVAdapter(OptionsJA);
        LinearLayoutManager manager = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);
        RV_SCT_Main.setLayoutManager(manager);
        RV_SCT_Main.setAdapter(adapter);

        Animation animation = AnimationUtils.loadAnimation(Act, R.anim.slide_in_under);
        RV_SCT_Main.startAnimation(animation);
    }

    /**
     * Pos 0 clears the range, and Pos 1 to 9 set the end to now and the start that far back.
     * Example: at 08:30, Pos 2 gives E 08:30 and S 20:30 on the previous day.
     */
    private void SelectTime(int Pos) {
        try {
            if (Pos > 0) {
                Calendar S_Cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, so the +1 stores January as 1.
                SetTimeRange("E", S_Cal.get(Calendar.YEAR), S_Cal.get(Calendar.MONTH) + 1, S_Cal.get(Calendar.DAY_OF_MONTH), S_Cal.get(Calendar.HOUR_OF_DAY), S_Cal.get(Calendar.MINUTE));

                // TimePoint is the same object as S_Cal, not a copy, so the end values must be
                // saved above before add moves it back.
                Calendar TimePoint = S_Cal;
                // Calendar.add rolls larger fields over, so 6 hours back from 03:00 gives 21:00
                // the day before, and a month back from the 31st clamps to the last day of the
                // shorter month.
                if (Pos == 1) TimePoint.add(Calendar.HOUR_OF_DAY, -6);
                else if (Pos == 2) TimePoint.add(Calendar.HOUR_OF_DAY, -12);
                else if (Pos == 3) TimePoint.add(Calendar.DAY_OF_MONTH, -1);
                else if (Pos == 4) TimePoint.add(Calendar.DAY_OF_MONTH, -2);
                else if (Pos == 5) TimePoint.add(Calendar.DAY_OF_MONTH, -5);
                else if (Pos == 6) TimePoint.add(Calendar.DAY_OF_MONTH, -7);
                else if (Pos == 7) TimePoint.add(Calendar.DAY_OF_MONTH, -14);
                else if (Pos == 8) TimePoint.add(Calendar.MONTH, -1);
                else if (Pos == 9) TimePoint.add(Calendar.MONTH, -2);
                // A Pos above 9 matches no case, so S ends up equal to E.
                SetTimeRange("S", TimePoint.get(Calendar.YEAR), TimePoint.get(Calendar.MONTH) + 1, TimePoint.get(Calendar.DAY_OF_MONTH), TimePoint.get(Calendar.HOUR_OF_DAY), TimePoint.get(Calendar.MINUTE));
                // FragmentSelectTime marks the ranges it stores with the same Type value.
                TimeRangeJOB.put("Type", "Manual");
            } else {
                // Row 0 replaces the object with an empty one, so no S or E keys and no Type are
                // stored for this TimeID.
                TimeRangeJOB = new JSONObject();
            }

            JSONObject IntentJOB = Act.GetIntentJOB();

            String TimeID = SM.JSONStrGetter(IntentJOB, "TimeID");
            // The result is put into TD.TimeRangeHM under the same TimeID it was read with.
            TD.TimeRangeHM.put(TimeID, TimeRangeJOB);
            Act.BackPrePage();
        } catch (Exception e) {
            SM.UIToast(R.string.SF_Err_Process);
        }
    }

    /**
     * Writes the five parts under the prefix plus the field name, for example E with Hour 8 stores
     * EHour = 8. JSONObject.put declares JSONException, so callers wrap this in a try.
     */
    private void SetTimeRange(String Type, int Year, int Month, int Day, int Hour, int Minute) throws Exception {
        TimeRangeJOB.put(Type + "Year", Year);
        TimeRangeJOB.put(Type + "Month", Month);
        TimeRangeJOB.put(Type + "Day", Day);
        TimeRangeJOB.put(Type + "Hour", Hour);
        TimeRangeJOB.put(Type + "Minute", Minute);
    }

    /**
     * Inner adapter, so its callbacks reach the fragment's FromPage and SelectTime directly.
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
        private final JSONArray DataJA;

        private RVAdapter(JSONArray DataJA) {
            this.DataJA = DataJA;
        }

        class SViewHolder extends RecyclerView.ViewHolder {
            private final LinearLayout LN_SCT_Main;
            private final TextView TV_SCT_Name;

            private SViewHolder(View view) {
                super(view);
                LN_SCT_Main = view.findViewById(R.id.LN_SCT_Main);
                TV_SCT_Name = view.findViewById(R.id.TV_SCT_Name);
            }
        }

        @Override
        public SViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cm_selecttime, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SViewHolder SVH, final int Pos) {
            try {
                String Name = DataJA.getString(Pos);
                SVH.TV_SCT_Name.setText(Name);
                // The bind-time position is captured in the listener, and SelectTime maps it to a
                // span.
                SVH.LN_SCT_Main.setOnClickListener(LN -> SelectTime(Pos));
                // Visibility is set in both branches because holders are recycled; row 0 is hidden
                // when the caller is fragment_cs_historytrend.
                SVH.LN_SCT_Main.setVisibility(Pos == 0 && FromPage == R.layout.fragment_cs_historytrend ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * One row per string in the options array.
         */
        @Override
        public int getItemCount() { return DataJA.length(); }
    }
}
