/*
 * Robolectric tests of one cloud group's alert list, filtered by a time range chosen either from a
 * preset menu or from separate start and end pickers. Each test logs in through AppDriver and
 * reaches the same alert page through OpenAlerts. Wheels and Collect find the NumberPickers of the
 * latest shown dialog, and Pick turns those wheels to a Calendar's fields and confirms. End stops
 * the driver and clears the static TD.TimeRangeHM after every test.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;
import com.zalnetia.iot.TD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Group alerts (一號溫室: 溫度 10 h ago, 灑水器 25 h ago) within a range chosen on either selector. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class FragmentCSGDGroupTest {
    /**
     * Set by OpenAlerts; it stays null if a test fails before creating it, which End checks.
     */
    private AppDriver App;

    @After
    public void End() {
        // Only a created driver is stopped, but the clear below runs either way, because
        // TimeRangeHM is static and outlives this test instance.
        if (App != null) App.Stop();
        TD.TimeRangeHM.clear();
    }

    private void OpenAlerts() {
        App = new AppDriver();
        App.Idle(1600);
        App.Login("demo", "user@example.com", "demo1234");
        // Every WaitFor here gives up after 10 s and returns false, so a missing screen fails the
        // assertion instead of hanging the test.
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("一號溫室");
        assertTrue(App.WaitFor("TV_DI_Name", 10000));
        // Waiting for 灑水器異常, the 25 h old alert, proves the list starts with no range applied,
        // which the later filters then narrow.
        App.Tap("BT_AH_IndicatorC");
        assertTrue(App.WaitFor("灑水器異常", 10000));
    }

    @Test
    public void alertsWithinACommonRange() {
        OpenAlerts();
        assertEquals("一號溫室", ((TextView) App.Find("TV_GP_GroupName")).getText().toString());
        assertTrue(App.Screen().contains("溫度過高"));

        App.Tap("選擇時間");
        // A 12 h preset keeps the alert from 10 h ago and drops the one from 25 h ago.
        App.Tap("最近 12 小時");
        assertTrue(App.WaitFor("溫度過高", 10000));
        assertFalse("the alert of 25 h ago is out of range", App.Screen().contains("灑水器異常"));
        // The preset also fills the start field, so the range is shown as well as applied.
        assertFalse(((TextView) App.Find("EDT_GP_StartTime")).getText().toString().isEmpty());

        App.Tap("選擇時間");
        // 不限時間 removes the range: the start field empties and the 25 h old alert returns.
        App.Tap("不限時間");
        assertTrue("no range shows every alert again", App.WaitFor("灑水器異常", 10000));
        assertTrue(((TextView) App.Find("EDT_GP_StartTime")).getText().toString().isEmpty());
    }

    @Test
    public void alertsWithinAPickedRange() throws Exception {
        OpenAlerts();
        App.Tap("選擇時間");
        // This icon opens the screen with separate start and end fields and the BT_ST_Send button.
        App.Tap("IMV_AH_Right2");
        // Sending with both fields empty must be refused by the completeness check.
        App.Tap("BT_ST_Send");
        assertTrue("nothing picked", App.WaitFor("請設定完整的開始與結束時間", 10000));
        App.Tap("確定");

        App.Tap("EDT_ST_StartTime");
        List<NumberPicker> Wheels = Wheels();
        // The five wheels come in layout order year, month, day, hour, minute; Pick depends on
        // that order.
        assertEquals(5, Wheels.size());
        assertTrue(Wheels.get(3).getDisplayedValues()[0].endsWith("時"));
        assertTrue("the minute wheel reads minutes", Wheels.get(4).getDisplayedValues()[0].endsWith("分"));
        // Confirming the untouched start picker writes its default time into the field, which is
        // read back below.
        App.Tap("確定");
        Calendar Start = Calendar.getInstance();
        // The field keeps only minutes, so an end picked from this Calendar equals the start
        // exactly.
        Start.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(((TextView) App.Find("EDT_ST_StartTime")).getText().toString()));
        App.Tap("EDT_ST_EndTime");
        Pick(App, Start);
        App.Tap("BT_ST_Send");
        // An end equal to the start is rejected like one before it.
        assertTrue("start equal to end", App.WaitFor("開始時間必須早於結束時間", 10000));
        App.Tap("確定");

        // Moving the start back a day makes a valid range: with both fields at 14:00 today, it
        // becomes 14:00 yesterday to 14:00 today, which holds the 10 h old alert but not the 25 h
        // one.
        Start.add(Calendar.HOUR_OF_DAY, -24);
        App.Tap("EDT_ST_StartTime");
        Pick(App, Start);
        App.Tap("BT_ST_Send");
        assertTrue(App.WaitFor("溫度過高", 10000));
        assertEquals("一號溫室", ((TextView) App.Find("TV_GP_GroupName")).getText().toString());
        assertFalse("the alert of 25 h ago is out of range", App.Screen().contains("灑水器異常"));
    }

    @Test
    public void anAlertThatSpansThePickedRangeIsListed() {
        OpenAlerts();
        App.Tap("選擇時間");
        App.Tap("IMV_AH_Right2");
        // 溫度過高 lasted from 600 to 555 minutes ago; the range lies inside it.
        Calendar Start = Calendar.getInstance(), End = Calendar.getInstance();
        Start.add(Calendar.MINUTE, -590);
        End.add(Calendar.MINUTE, -570);
        App.Tap("EDT_ST_StartTime");
        Pick(App, Start);
        App.Tap("EDT_ST_EndTime");
        Pick(App, End);
        App.Tap("BT_ST_Send");
        // The range starts 590 minutes ago, after the alert began 600 minutes ago, yet the alert
        // must be listed because it overlaps the range.
        assertTrue(App.WaitFor("溫度過高", 10000));
        assertFalse(App.Screen().contains("灑水器異常"));
    }

    private static List<NumberPicker> Wheels() {
        List<NumberPicker> Out = new ArrayList<>();
        // Only the newest dialog is searched, so this must run while the picker dialog is the
        // latest one shown.
        Collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Out);
        return Out;
    }

    private static void Collect(View V, List<NumberPicker> Out) {
        // Depth-first over the children in order, so the wheels come out in the order they are
        // laid out.
        if (V instanceof NumberPicker) Out.add((NumberPicker) V);
        else if (V instanceof ViewGroup)
            for (int A = 0; A < ((ViewGroup) V).getChildCount(); A++) Collect(((ViewGroup) V).getChildAt(A), Out);
    }

    /** Turns the open picker's wheels to the time, one after another as a finger would, and submits. */
    static void Pick(AppDriver App, Calendar C) {
        // Calendar.MONTH counts from zero, hence the +1: March reads 2 and is set as 3.
        int[] Values = {C.get(Calendar.YEAR), C.get(Calendar.MONTH) + 1, C.get(Calendar.DAY_OF_MONTH),
                C.get(Calendar.HOUR_OF_DAY), C.get(Calendar.MINUTE)};
        List<NumberPicker> Wheels = Wheels();
        // setValueInternal is called by reflection with its notify flag set to true, so the
        // picker's change listeners run as they do when the wheel is scrolled;
        // NumberPicker.setValue does not notify them.
        for (int A = 0; A < Values.length; A++)
            ReflectionHelpers.callInstanceMethod(Wheels.get(A), "setValueInternal",
                    ClassParameter.from(int.class, Values[A]), ClassParameter.from(boolean.class, true));
        // Confirming closes the picker and writes the chosen time into the field that opened it.
        App.Tap("確定");
    }
}
