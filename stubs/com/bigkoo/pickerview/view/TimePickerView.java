/*
 * Stand-in for the Android-PickerView library, which is not served by Maven Central: a dialog with a
 * title bar (cancel, title, submit) and one NumberPicker per shown column (year, month, day, hour,
 * minute, second). The wheels only offer dates within the range; submit calls
 * OnTimeSelectListener.onTimeSelect with the picked date.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

/**
 * Builds a Dialog that holds a title bar and one NumberPicker per shown column, and Refresh resets
 * each wheel's bounds after every change so that only dates inside the range can be picked. The
 * library instead draws its own wheel views and attaches the picker to the activity's view unless
 * isDialog is set, whereas this stub always uses a Dialog.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final PickerOptions Options;
    private final Dialog TheDialog;
    private final NumberPicker[] Pickers = new NumberPicker[6];
    /** Current year, month (1 to 12), day, hour, minute and second. */
    private final int[] Value;
    private final int[] Start;
    private final int[] End;

    public TimePickerView(PickerOptions options) {
        Options = options;
        Context context = options.context;

        Calendar StartCal = options.startDate;
        if (StartCal == null) {
            StartCal = Calendar.getInstance();
            StartCal.clear();
            StartCal.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        }
        Calendar EndCal = options.endDate;
        if (EndCal == null) {
            EndCal = Calendar.getInstance();
            EndCal.clear();
            EndCal.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        if (EndCal.before(StartCal))
            EndCal = StartCal;
        Start = ToFields(StartCal);
        End = ToFields(EndCal);
        Value = ToFields(options.date != null ? options.date : Calendar.getInstance());

        TheDialog = new Dialog(context);
        TheDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TheDialog.setCanceledOnTouchOutside(options.outSideCancelable);

        LinearLayout Root = new LinearLayout(context);
        Root.setOrientation(LinearLayout.VERTICAL);
        Root.setBackgroundColor(options.bgColorWheel);

        LinearLayout TitleBar = new LinearLayout(context);
        TitleBar.setOrientation(LinearLayout.HORIZONTAL);
        TitleBar.setGravity(Gravity.CENTER_VERTICAL);
        TitleBar.setBackgroundColor(options.bgColorTitle);
        Root.addView(TitleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dp(context, 48)));

        TextView TV_Cancel = BarText(context, options.textContentCancel, options.textColorCancel, 16);
        TV_Cancel.setOnClickListener(v -> dismiss());
        TitleBar.addView(TV_Cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView TV_Title = BarText(context, options.textContentTitle, options.textColorTitle, options.textSizeTitle);
        TitleBar.addView(TV_Title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        TextView TV_Submit = BarText(context, options.textContentConfirm, options.textColorConfirm, 16);
        TV_Submit.setOnClickListener(this::Submit);
        TitleBar.addView(TV_Submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout Wheels = new LinearLayout(context);
        Wheels.setOrientation(LinearLayout.HORIZONTAL);
        Wheels.setGravity(Gravity.CENTER);
        int Pad = Dp(context, 8);
        Wheels.setPadding(Pad, Pad, Pad, Pad);
        Root.addView(Wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < 6; i++) {
            NumberPicker NP = new NumberPicker(context);
            NP.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            String Label = Label(i);
            // The content text colour and size reach the wheels only on API 29 and later, where
            // NumberPicker gained these setters. On older devices they are ignored, while the
            // library's own wheels apply them on every version.
            if (Build.VERSION.SDK_INT >= 29) {
                NP.setTextColor(options.textColorCenter);
                NP.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.textSizeContent, context.getResources().getDisplayMetrics()));
            }
            final int Index = i;
            NP.setOnValueChangedListener((picker, oldVal, newVal) -> {
                Value[Index] = newVal;
                Refresh();
            });
            Pickers[i] = NP;
            boolean Shown = options.type == null || (i < options.type.length && options.type[i]);
            if (!Shown)
                continue;
            Wheels.addView(NP, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (options.centerLabel && Label.length() > 0) {
                TextView TV_Label = new TextView(context);
                TV_Label.setText(Label);
                TV_Label.setTextColor(options.textColorOut);
                TV_Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.textSizeContent);
                TV_Label.setPadding(Dp(context, 2), 0, Dp(context, 4), 0);
                Wheels.addView(TV_Label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        Refresh();

        TheDialog.setContentView(Root);
        Window W = TheDialog.getWindow();
        if (W != null) {
            W.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (options.isDialog) {
                W.setGravity(Gravity.CENTER);
                W.setWindowAnimations(android.R.style.Animation_Dialog);
            } else {
                // Shown as a full-width panel along the bottom of the screen.
                W.getDecorView().setPadding(0, 0, 0, 0);
                W.setGravity(Gravity.BOTTOM);
                W.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                W.setWindowAnimations(android.R.style.Animation_InputMethod);
            }
        }
    }

    public void show() {
        TheDialog.show();
    }

    /**
     * This is private here, unlike the library, whose picker view offers a public dismiss().
     */
    private void dismiss() {
        if (TheDialog.isShowing())
            TheDialog.dismiss();
    }

    private void Submit(View v) {
        Calendar Picked = Calendar.getInstance();
        Picked.clear();
        Picked.set(Value[0], Value[1] - 1, Value[2], Value[3], Value[4], Value[5]);
        dismiss();
        if (Options.timeSelectListener != null)
            Options.timeSelectListener.onTimeSelect(Picked.getTime(), v);
    }

    /**
     * Sets each wheel's bounds from the range and the wheels before it: a wheel is limited by the
     * range's start (end) only while every wheel before it stands on the start (end). Values
     * outside the new bounds move inside them.
     */
    private void Refresh() {
        boolean AtStart = true, AtEnd = true;
        for (int i = 0; i < 6; i++) {
            int Min = AtStart ? Start[i] : NaturalMin(i);
            int Max = AtEnd ? End[i] : NaturalMax(i);
            if (i == 2)
                Max = Math.min(Max, NaturalMax(2));
            Value[i] = Math.max(Min, Math.min(Max, Value[i]));
            AtStart = AtStart && Value[i] == Start[i];
            AtEnd = AtEnd && Value[i] == End[i];
            NumberPicker NP = Pickers[i];
            if (NP != null && (NP.getDisplayedValues() == null || NP.getMinValue() != Min || NP.getMaxValue() != Max)) {
                // The shown texts are replaced along with the bounds (a Formatter leaves the
                // first value blank until the wheel moves).
                NP.setDisplayedValues(null);
                NP.setMinValue(0);
                NP.setMaxValue(Max);
                NP.setMinValue(Min);
                String[] Texts = new String[Max - Min + 1];
                for (int v = Min; v <= Max; v++)
                    Texts[v - Min] = (i > 0 && v < 10 ? "0" + v : String.valueOf(v)) + (Options.centerLabel ? "" : Label(i));
                NP.setDisplayedValues(Texts);
                NP.setWrapSelectorWheel(Options.cyclic);
            }
            if (NP != null && NP.getValue() != Value[i])
                NP.setValue(Value[i]);
        }
    }

    private int NaturalMin(int index) {
        return (index == 1 || index == 2) ? 1 : 0;
    }

    private int NaturalMax(int index) {
        switch (index) {
            case 0:
                return End[0];
            case 1:
                return 12;
            case 2: {
                Calendar C = Calendar.getInstance();
                C.clear();
                C.set(Value[0], Value[1] - 1, 1);
                return C.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    private String Label(int index) {
        String[] Labels = Options.labels;
        if (Labels == null || index >= Labels.length || Labels[index] == null)
            return "";
        return Labels[index];
    }

    private static int[] ToFields(Calendar cal) {
        int[] F = new int[6];
        for (int i = 0; i < 6; i++)
            F[i] = cal.get(FIELDS[i]) + (i == 1 ? 1 : 0);
        return F;
    }

    private static TextView BarText(Context context, String text, int colour, int sizeSp) {
        TextView TV = new TextView(context);
        TV.setText(text);
        TV.setTextColor(colour);
        TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        TV.setGravity(Gravity.CENTER);
        int Pad = Dp(context, 16);
        TV.setPadding(Pad, 0, Pad, 0);
        return TV;
    }

    private static int Dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
