/*
 * Lets the user pick a start and an end date-time with wheel pickers, and stores them as a manual
 * range for the TimeID in Act.GetIntentJOB(). onActivityCreated calls AutoRestore, which copies
 * the current range for that TimeID into TimeRangeJOB and shows any stored start and end in the
 * two fields. Tapping a field opens ShowTimePicker for prefix S or E. Its listener writes the
 * chosen parts through SetTimeRange and shows them in that field. The send button validates both
 * ends and requires the start to be strictly earlier. It then sets Type to Manual, hands
 * TimeRangeJOB to TD.TimeRangeHM and goes back to the page named by FromPage.
 */
package com.zalnetia.iot.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;

import java.util.Calendar;

import org.json.JSONObject;

public class FragmentSelectTime extends Fragment {
    private CBMain Act;
    private SMethods SM;

    /**
     * Working copy of the range, using the same S and E key layout as FragmentSelectCommonTime,
     * with months stored 1 to 12.
     */
    private JSONObject TimeRangeJOB = new JSONObject();

    private EditText EDT_ST_StartTime;
    private EditText EDT_ST_EndTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selecttime, container, false);
        Act = (CBMain) getActivity();
        SM = new SMethods(Act);

        SetHeader();
        FindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AutoRestore();
    }

    private void SetHeader() {
        TextView TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setText(SM.IDStr(R.string.ST_Header_Name));

        ImageView IMV_AH_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_AH_Left.setImageResource(R.drawable.ic_back);
        // Back returns to the page given by FromPage in the intent data, with
        // TD.Con_BackPrePage_None passed as the default.
        IMV_AH_Left.setOnClickListener(IMV -> Act.BackPrePage(SM.JSONIntGetter(Act.GetIntentJOB(), "FromPage", TD.Con_BackPrePage_None)));

        ImageView IMV_AH_Right2 = Act.findViewById(R.id.IMV_AH_Right2);
        // The shared header's second right icon, which FragmentSelectCommonTime shows as a
        // calendar button, is hidden on this screen.
        IMV_AH_Right2.setVisibility(View.GONE);
    }

    private void FindViews(View view) {
        EDT_ST_StartTime = view.findViewById(R.id.EDT_ST_StartTime);
        EDT_ST_EndTime = view.findViewById(R.id.EDT_ST_EndTime);
        // Each field opens the picker for its own key prefix: S for start, E for end.
        EDT_ST_StartTime.setOnClickListener(EDT -> ShowTimePicker((EditText) EDT, "S"));
        EDT_ST_EndTime.setOnClickListener(EDT -> ShowTimePicker((EditText) EDT, "E"));
        Button BT_ST_Send = view.findViewById(R.id.BT_ST_Send);
        BT_ST_Send.setOnClickListener(BT -> {
            try {
                // Both ends are checked before any millis are computed; if either fails, the
                // DTInfo error toast is shown and nothing is stored.
                boolean SOK = TD.DateTimeChecker(SM, TimeRangeJOB, "S");
                boolean EOK = TD.DateTimeChecker(SM, TimeRangeJOB, "E");
                if (SOK && EOK) {
                    long StartTime = TD.GetDateTimeMillis(SM, TimeRangeJOB, "S");
                    long EndTime = TD.GetDateTimeMillis(SM, TimeRangeJOB, "E");
                    // The start must be strictly earlier, so two equal times, such as both set to
                    // 10:00 on the same day, show the ST_Error_SE toast.
                    if (StartTime < EndTime) {
                        TimeRangeJOB.put("Type", "Manual");

                        JSONObject IntentJOB = Act.GetIntentJOB();
                        String TimeID = SM.JSONStrGetter(IntentJOB, "TimeID");
                        // The range is stored only after both checks pass, under the TimeID read
                        // again from the intent data.
                        TD.TimeRangeHM.put(TimeID, TimeRangeJOB);
                        Act.BackPrePage(SM.JSONIntGetter(Act.GetIntentJOB(), "FromPage", TD.Con_BackPrePage_None));
                    } else SM.SWToast(R.string.ST_Error_SE);
                } else SM.SWToast(R.string.ST_Error_DTInfo);
            } catch (Exception e) {
                // Any exception in the checks or in put shows a generic toast plus a debug toast
                // with the message, and the page stays open.
                SM.UIToast(R.string.CM_Error_PrepareData);
                SM.DebugToast("BT_ST_Send", e.getMessage());
            }
        });
    }

    /**
     * Opens a wheel picker limited to the last ten years up to now. It is preset to the stored
     * value for this prefix when all five parts are present.
     */
    private void ShowTimePicker(EditText EDT, String Type) {
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -10);

        Calendar endDate = Calendar.getInstance();

        Calendar Default = Calendar.getInstance();
        int Year = SM.JSONIntGetter(TimeRangeJOB, Type+"Year", -1);
        // Stored months run 1 to 12 while Calendar wants 0 to 11, hence the -1; SMonth 3 becomes
        // 2, which is March. A missing month gives -1-1 = -2, which fails the check below.
        int Month = SM.JSONIntGetter(TimeRangeJOB, Type+"Month", -1)-1;
        int Day = SM.JSONIntGetter(TimeRangeJOB, Type+"Day", -1);
        int Hour = SM.JSONIntGetter(TimeRangeJOB, Type+"Hour", -1);
        int Minute = SM.JSONIntGetter(TimeRangeJOB, Type+"Minute", -1);
        // Every part must be non-negative, so one missing key leaves the picker on the current
        // time instead of a partial date.
        if (Year >= 0 && Month >= 0 && Day >= 0 && Hour >= 0 && Minute >= 0) {
            Default.set(Year, Month, Day, Hour, Minute);
        }

        // Runs when the user confirms. The Date is read back through a Calendar so the month can
        // be shifted to 1 to 12 before storing.
        OnTimeSelectListener listener = (date, v) -> {
            try {
                Calendar Cal = Calendar.getInstance();
                Cal.setTimeInMillis(date.getTime());
                int SelYear = Cal.get(Calendar.YEAR);
                int SelMonth = Cal.get(Calendar.MONTH)+1;
                int SelDay = Cal.get(Calendar.DAY_OF_MONTH);
                int SelHour = Cal.get(Calendar.HOUR_OF_DAY);
                int SelMinute = Cal.get(Calendar.MINUTE);
                String TimeShow = SM.AFN(SelYear) + "/" + SM.AFN(SelMonth) + "/" + SM.AFN(SelDay) + " " + SM.AFN(SelHour) + ":" + SM.AFN(SelMinute);
                // Values are saved before the field text changes, so the send button works with
                // the same numbers the field shows.
                SetTimeRange(Type, SelYear, SelMonth, SelDay, SelHour, SelMinute);

                EDT.setText(TimeShow);
            } catch (Exception e) {
                SM.UIToast(R.string.CM_Error_UpdateView);
            }
        };

        TimePickerBuilder builder = new TimePickerBuilder(Act, listener);
        // Wheels for year, month, day, hour and minute are shown; the seconds wheel is off.
        builder.setType(new boolean[]{true, true, true, true, true, false});
        builder.setCancelText(SM.IDStr(R.string.CM_Cancel));
        builder.setSubmitText(SM.IDStr(R.string.CM_Sure));
        builder.setContentTextSize(18);
        builder.setTitleSize(20);
        builder.setTitleText(SM.IDStr(R.string.ST_Hint_Select));
        // Tapping outside does not dismiss the picker, so the user must cancel or confirm.
        builder.setOutSideCancelable(false);
        // Wheels wrap around, so scrolling past minute 59 continues at 00.
        builder.isCyclic(true);
        builder.setTitleColor(Color.DKGRAY);
        builder.setSubmitColor(ContextCompat.getColor(Act, R.color.colorCyanA));
        builder.setCancelColor(ContextCompat.getColor(Act, R.color.colorCyanA));
        builder.setTitleBgColor(Color.LTGRAY);
        builder.setBgColor(0xFFEEEEEE);
        builder.setTextColorOut(Color.DKGRAY);
        builder.setTextColorCenter(ContextCompat.getColor(Act, R.color.colorCyanA));
        builder.setDate(Default);
        // setDate above sets the starting wheel position, and this bounds choices between ten
        // years ago and the moment this method ran.
        builder.setRangDate(startDate, endDate);
        builder.setLabel(SM.IDStr(R.string.ST_Year), SM.IDStr(R.string.ST_Month), SM.IDStr(R.string.ST_Day), SM.IDStr(R.string.ST_Hour), SM.IDStr(R.string.ST_Minute), SM.IDStr(R.string.ST_Second));
        builder.isCenterLabel(false);
        builder.isDialog(false);

        TimePickerView pvTime = builder.build();
        pvTime.show();
    }

    /**
     * Same key scheme as in FragmentSelectCommonTime, for example S with Minute 5 stores SMinute =
     * 5; put declares JSONException, hence the throws clause.
     */
    private void SetTimeRange(String Type, int Year, int Month, int Day, int Hour, int Minute) throws Exception {
        TimeRangeJOB.put(Type+"Year", Year);
        TimeRangeJOB.put(Type+"Month", Month);
        TimeRangeJOB.put(Type+"Day", Day);
        TimeRangeJOB.put(Type+"Hour", Hour);
        TimeRangeJOB.put(Type+"Minute", Minute);
    }

    /**
     * Fills TimeRangeJOB and the two fields from the range held for the intent's TimeID.
     */
    private void AutoRestore() {
        try {
            JSONObject IntentJOB = Act.GetIntentJOB();
            String TimeID = SM.JSONStrGetter(IntentJOB, "TimeID");
            // Parsing the toString output builds a separate JSONObject. Picker edits change only
            // this copy, and the send button later stores the copy itself.
            TimeRangeJOB = new JSONObject(TD.GetTimeRangeJOB(TimeID).toString());

            int SYear = SM.JSONIntGetter(TimeRangeJOB, "SYear", -1);
            int SMonth = SM.JSONIntGetter(TimeRangeJOB, "SMonth", -1);
            int SDay = SM.JSONIntGetter(TimeRangeJOB, "SDay", -1);
            int SHour = SM.JSONIntGetter(TimeRangeJOB, "SHour", -1);
            int SMinute = SM.JSONIntGetter(TimeRangeJOB, "SMinute", -1);
            // The start field is filled only when all five start parts are non-negative; otherwise
            // it stays empty.
            if (SYear >= 0 && SMonth >= 0 && SDay >= 0 && SHour >= 0 && SMinute >= 0) {
                String DateStr = SYear + "/" + SM.AFN(SMonth) + "/" + SM.AFN(SDay);
                String SDT = DateStr + " " + SM.TimeShower(SHour, SMinute, false);
                EDT_ST_StartTime.setText(SDT);
            }

            int EYear = SM.JSONIntGetter(TimeRangeJOB, "EYear", -1);
            int EMonth = SM.JSONIntGetter(TimeRangeJOB, "EMonth", -1);
            int EDay = SM.JSONIntGetter(TimeRangeJOB, "EDay", -1);
            int EHour = SM.JSONIntGetter(TimeRangeJOB, "EHour", -1);
            int EMinute = SM.JSONIntGetter(TimeRangeJOB, "EMinute", -1);
            // The end field is filled when the end year, month and day are non-negative.
            if (EYear >= 0 && EMonth >= 0 && EDay >= 0) {
                String DateStr = EYear + "/" + SM.AFN(EMonth) + "/" + SM.AFN(EDay);
                String EDT = DateStr + " " + SM.TimeShower(EHour, EMinute, false);
                EDT_ST_EndTime.setText(EDT);
            }
        } catch (Exception e) {
            // A failure here can leave the fields empty or partly filled, and shows a generic
            // toast plus a debug toast.
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("AutoRestore", e.getMessage());
        }
    }
}
