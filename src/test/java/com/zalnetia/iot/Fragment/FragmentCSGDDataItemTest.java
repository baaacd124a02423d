/*
 * Logs in and opens a group, then checks its data-item list. It covers shown values and status and
 * alert icons, and writes by switch and by edit field that the server keeps. It also covers a
 * refused write and polling that brings in another client's change, a read-only group with offline
 * and alert items, and search, including a search typed before the items arrive. Row finds an
 * item's row as the parent of its name text, and Icon and Write look up that row's own children by
 * id.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;
import com.zalnetia.iot.TD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group's data items: values, icons, writes by switch and edit field, polling, search. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCSGDDataItemTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    private void Open(String Group, String LastItem) {
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 10000));
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor(Group, 10000));
        App.Tap(Group);
        assertTrue(App.WaitFor(LastItem, 10000));
    }

    private View Row(String Item) {
        // The row is the direct parent of the found name text, so ids looked up in it belong to
        // that item alone.
        return (View) App.Find(Item).getParent();
    }

    private int Icon(String Item, int Id) {
        // Resource id the drawable was created from, as Robolectric records it.
        return shadowOf(((ImageView) Row(Item).findViewById(Id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's Edit button, types the value and presses Done. */
    private void Write(String Item, String Value) {
        // Clicks this row's own button, since every row has one with the same id.
        Row(Item).findViewById(R.id.BT_DI_VD_Edit).performClick();
        App.Idle(500);
        // Looked up after the wait, once the edit field shows in the row.
        EditText EDT = Row(Item).findViewById(R.id.EDT_DI_VA_Value);
        App.Type(EDT, Value);
        App.Done(EDT);
        App.Idle(100);
    }

    @Test
    public void showsValuesAndWritesWithTheSwitchAndTheEditField() {
        Open("一號溫室", "運轉備註");
        String S = App.Screen();
        assertTrue(S, S.contains("TV_DI_Alert: 無警報"));
        // The screen dump lists views in order, so this checks 溫度 is followed by its value and
        // edit button and then by 濕度.
        assertTrue(S, S.contains("溫度\nTV_DI_VD_Value: 26.5\nBT_DI_VD_Edit: 編輯\nTV_DI_Name: 濕度\nTV_DI_VD_Value: 68"));
        assertTrue(S, S.contains("灑水器\nTV_DI_VB_Switch: OFF\nTV_DI_Name: 狀態碼\nTV_DI_VD_Value: 0x00A3"));
        assertEquals(R.drawable.ic_status_green, Icon("溫度", R.id.IMV_DI_Status));
        assertEquals(R.drawable.ic_alarm_green, Icon("溫度", R.id.IMV_DI_Alert));

        // The switch goes from OFF to ON.
        App.Tap("SW_DI_VB_Switch");
        assertTrue(App.WaitFor("TV_DI_VB_Switch: ON", 10000));
        Write("濕度", "70");
        assertTrue(App.WaitFor("TV_DI_VD_Value: 70", 10000));

        // The server holds both: they show again after leaving the group and coming back.
        App.Tap("IMV_AH_Left");
        assertTrue(App.WaitFor("TV_GL_Name: 一號溫室", 10000));
        App.Tap("一號溫室");
        assertTrue(App.WaitFor("運轉備註", 10000));
        assertTrue(App.WaitFor("TV_DI_VB_Switch: ON", 10000));
        assertTrue(App.Screen().contains("TV_DI_VD_Value: 70"));
    }

    @Test
    public void aRefusedWriteShowsFailureAndPollingBringsTheServerValues() throws Exception {
        Open("一號溫室", "運轉備註");
        Write("濕度", "abc");
        // The refused value stays on screen with a failure status.
        assertTrue(App.WaitFor("TV_DI_VC_Value: abc\nTV_DI_VC_Status: 設定失敗", 10000));
        // Another client changes 溫度 meanwhile; the page polls and shows it.
        JSONObject Set = new JSONObject().put("token", TD.GetTokenInfo(App.Act.SM, "Token")).put("value", 30.5);
        // Sets 溫度 straight through SM with the user's token, as another client would; code "0"
        // means accepted.
        assertEquals("0", App.Act.SM.SFetch("/api/dataitem/setValue/di-01", Set).getString("code"));
        // A longer wait, since the page shows the change only after it polls.
        assertTrue(App.WaitFor("TV_DI_VD_Value: 30.5", 40000));
        // The poll also restores 濕度 to the server's 68, replacing the refused text.
        assertTrue(App.WaitFor("TV_DI_VD_Value: 68", 10000));
    }

    @Test
    public void aReadOnlyGroupShowsOfflineAndAlertItemsWithoutEditing() {
        Open("水塔", "進水次數");
        String S = App.Screen();
        assertTrue(S, S.contains("TV_DI_Alert: 有警報"));
        // A read-only group shows no edit buttons.
        assertFalse(S, S.contains("編輯"));
        // The switch keeps its space but is hidden.
        assertEquals(View.INVISIBLE, Row("抽水幫浦").findViewById(R.id.SW_DI_VB_Switch).getVisibility());
        assertEquals(R.drawable.ic_alarm_red, Icon("水位", R.id.IMV_DI_Alert));
        assertEquals(R.drawable.ic_status_red, Icon("進水次數", R.id.IMV_DI_Status));

        App.Tap("進水次數");
        // Tapping an offline item shows a toast and the page stays on the group.
        assertTrue(App.WaitFor("toast: 離線", 10000));
        assertTrue(App.Screen().contains("TV_DI_GroupName: 水塔"));
    }

    @Test
    public void searchesByNameAndATapOpensTheItem() {
        Open("一號溫室", "運轉備註");
        App.Tap("IMV_AH_Right");
        App.Type("EDT_DS_Search", "溫");
        App.Done("EDT_DS_Search");
        App.Idle(300);
        String S = App.Screen();
        assertTrue(S, S.contains("TV_AH_Topic: 搜尋結果") && S.contains("溫度") && !S.contains("濕度"));
        App.Back();
        assertTrue(App.Screen().contains("濕度"));

        App.Tap("溫度");
        assertTrue(App.WaitFor("TV_AH_Topic: 資料項目詳情", 10000));
        assertTrue(App.Screen().contains("TV_TR_DIName: 溫度"));
    }

    @Test
    public void aSearchBeforeTheItemsArriveFiltersThemWhenTheyDo() {
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 10000));
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("水塔", 10000));
        // The stand-in answers nothing while the test holds it: the items are still on their way.
        synchronized (App.Cloud) {
            App.Tap("一號溫室");
            App.Tap("IMV_AH_Right");
            App.Type("EDT_DS_Search", "溫");
            App.Done("EDT_DS_Search");
        }
        assertTrue(App.WaitFor("TV_DI_Name: 溫度", 10000));
        String S = App.Screen();
        assertTrue(S, S.contains("TV_AH_Topic: 搜尋結果") && !S.contains("濕度"));
    }

    @Test
    public void aFloatItemsEditFieldTakesTheKeyboard() {
        Open("一號溫室", "運轉備註");
        Row("溫度").findViewById(R.id.BT_DI_VD_Edit).performClick();
        App.Idle(500);
        EditText EDT = Row("溫度").findViewById(R.id.EDT_DI_VA_Value);
        // The edit field of a float item must accept typed text.
        assertTrue("a field the keyboard can type into", EDT.onCheckIsTextEditor());
    }
}
