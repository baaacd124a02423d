/*
 * Robolectric tests of the P2P device page, driven through P2PSteps helpers that open the device,
 * find an item's row and wait for text. The tests cover live updates, writes through the edit
 * field and the switch and the values kept after reopening, search, rejected and failed writes,
 * and read-only access set by editing the driver's cloud data. They also cover the static
 * value-type and input checks, and check that SP2P's reader thread ends when the page is left.
 * Text and Write act on the row of a named item.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.p2p.SP2P;
import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vn.luongvo.widget.iosswitchview.SwitchView;

/** The P2P device page: the device's items live, values written to it, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")  // a taller screen, so whole lists show
public class FragmentP2PDeviceDetailTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    private String Text(String Item, int Id) {
        return ((TextView) P2PSteps.Row(App, Item).findViewById(Id)).getText().toString();
    }

    /** Taps the item's edit field, types Value and presses Done. */
    private void Write(String Item, String Value) {
        // The edit field is taken from the item's own row, so the write goes to that item and not
        // to the first field on screen.
        EditText E = P2PSteps.Row(App, Item).findViewById(R.id.EDT_DD_Value);
        App.Type(E, Value);
        App.Done(E);
        App.Idle(100);
    }

    @Test
    public void showsLiveItemsAndWritesWithTheEditFieldAndTheSwitch() {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        P2PSteps.Expect(App, "TV_DD_Status: 上線 (使用中)");
        // Row is called on each item only to require that the item has a row.
        for (String Item : new String[]{"溫度", "濕度", "灑水器", "狀態碼", "運轉備註"}) P2PSteps.Row(App, Item);
        assertEquals("0x00A3", Text("狀態碼", R.id.EDT_DD_Value));
        String Time = Text("濕度", R.id.TV_DD_Time);
        App.Idle(2500);
        // After 2.5 s the device has sent new values, so 濕度's time must have changed.
        assertFalse("updated as the device sends", Time.equals(Text("濕度", R.id.TV_DD_Time)));

        // A digit from nanoTime gives a value between 30.5 and 39.5, for example 37.5 when it ends
        // in 7.
        String Written = "3" + (System.nanoTime() % 10) + ".5";
        // as the start command types: 溫度's is the first edit field; live updates come meanwhile
        App.Type("EDT_DD_Value", Written);
        // Live updates arrive while the text sits typed but unsent; the later check shows they do
        // not replace it.
        App.Idle(1500);
        App.Done("EDT_DD_Value");
        P2PSteps.Expect(App, "成功");
        App.Tap("確定");
        // The current switch label is read so the expected flipped state is known.
        boolean On = "ON".equals(Text("灑水器", R.id.TV_DD_Switch));
        App.Tap("SW_DD_Switch");
        P2PSteps.Expect(App, "成功");
        App.Tap("確定");
        App.Idle(1500);
        assertEquals(Written, Text("溫度", R.id.EDT_DD_Value));
        assertEquals(On ? "OFF" : "ON", Text("灑水器", R.id.TV_DD_Switch));

        // leaving the device closes the session; opened again, the device shows what it keeps
        App.Back();
        P2PSteps.Expect(App, "TV_GL_Name: 現場設備");
        // Back must disconnect SP2P.
        assertFalse(SP2P.getInstance(App.Act).isDeviceConnected());
        App.Tap("現場設備");
        App.Tap("溫室控制器");
        P2PSteps.Expect(App, "TV_DD_Name: 運轉備註");
        assertEquals(Written, Text("溫度", R.id.EDT_DD_Value));
        assertEquals(On ? "OFF" : "ON", Text("灑水器", R.id.TV_DD_Switch));
        // The switch's checked state must match its label after reopening.
        assertEquals(!On, ((SwitchView) P2PSteps.Row(App, "灑水器").findViewById(R.id.SW_DD_Switch)).isChecked());
    }

    @Test
    public void searchShowsTheMatchingItemsAndBackAllOfThem() {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        App.Tap("IMV_AH_Right");
        P2PSteps.Search(App, "濕");
        P2PSteps.Expect(App, "TV_AH_Topic: 搜尋結果");
        // The results must still show only matching items after 1.5 s of live updates.
        App.Idle(1500);
        String Screen = App.Screen();
        assertTrue(Screen.contains("TV_DD_Name: 濕度"));
        assertFalse(Screen.contains("TV_DD_Name: 溫度"));
        App.Back();
        // Back leaves the results and restores the device page with every item.
        P2PSteps.Expect(App, "TV_AH_Topic: P2P 遠端連線");
        P2PSteps.Expect(App, "TV_DD_Name: 溫度");
        App.Tap("IMV_AH_Right");
        P2PSteps.Search(App, "不存在");
        P2PSteps.Expect(App, "無資料");
        assertFalse(App.Screen().contains("TV_DD_Name"));
        App.Tap("確定");
    }

    @Test
    public void unfitOrFailedWritesPutTheValueBack() throws Exception {
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        String Old = Text("狀態碼", R.id.EDT_DD_Value);
        // 0xZZ is not hex, so the write is refused with 參數錯誤 and the field returns to the old
        // value.
        Write("狀態碼", "0xZZ");
        P2PSteps.Expect(App, "參數錯誤");
        assertEquals(Old, Text("狀態碼", R.id.EDT_DD_Value));
        App.Tap("確定");
        // Empty input shows no alert here, but the old value still returns.
        Write("狀態碼", "");
        assertEquals(Old, Text("狀態碼", R.id.EDT_DD_Value));

        // With the device dropped, a valid hex write fails with 設定失敗, and the field again shows
        // the old value.
        P2PSteps.DropDevice(P2PSteps.DID_01);
        Write("狀態碼", "0x00B4");
        P2PSteps.Expect(App, "設定失敗");
        App.Idle(500);
        assertEquals(Old, Text("狀態碼", R.id.EDT_DD_Value));
        App.Tap("確定");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void withoutEditPermissionValuesAreOnlyShown() throws Exception {
        App = new AppDriver();
        // Every user of every group is set to RONLY before the device opens, so the page is built
        // read-only.
        for (Map<String, Object> G : P2PSteps.Cloud(App, "Groups"))
            for (Map<String, Object> U : (List<Map<String, Object>>) G.get("users")) U.put("permission", "RONLY");
        P2PSteps.OpenDevice(App);
        ViewGroup Temp = P2PSteps.Row(App, "溫度"), Sprinkler = P2PSteps.Row(App, "灑水器");
        assertEquals(View.VISIBLE, Temp.findViewById(R.id.TV_DD_Value).getVisibility());
        // Values show as plain text, and the edit field and the switch are hidden.
        assertEquals(View.GONE, Temp.findViewById(R.id.EDT_DD_Value).getVisibility());
        assertEquals(View.VISIBLE, Sprinkler.findViewById(R.id.TV_DD_Switch).getVisibility());
        assertEquals(View.GONE, Sprinkler.findViewById(R.id.SW_DD_Switch).getVisibility());
        assertFalse(Text("運轉備註", R.id.TV_DD_Value).isEmpty());
    }

    @Test
    public void valueTypesAndInputChecks() {
        // ValueTypeReader takes the declared type and a value: "0042" reads as HEX only when
        // declared HEX and otherwise as INT, while "-26.5" reads as FLOAT even when declared INT.
        assertEquals("Boolean", FragmentP2PDeviceDetail.ValueTypeReader("", "TRUE"));
        assertEquals("HEX", FragmentP2PDeviceDetail.ValueTypeReader("", "0x00A3"));
        assertEquals("HEX", FragmentP2PDeviceDetail.ValueTypeReader("", "1F"));
        assertEquals("HEX", FragmentP2PDeviceDetail.ValueTypeReader("HEX", "0042"));
        assertEquals("INT", FragmentP2PDeviceDetail.ValueTypeReader("", "0042"));
        assertEquals("FLOAT", FragmentP2PDeviceDetail.ValueTypeReader("INT", "-26.5"));
        assertEquals("STRING", FragmentP2PDeviceDetail.ValueTypeReader("", "正常運轉"));
        // CheckInputValue accepts "-12" as INT and ".5" as FLOAT, and rejects "1.5" as INT, "1,5"
        // as FLOAT and an empty STRING.
        assertTrue(FragmentP2PDeviceDetail.CheckInputValue("INT", "-12"));
        assertFalse(FragmentP2PDeviceDetail.CheckInputValue("INT", "1.5"));
        assertTrue(FragmentP2PDeviceDetail.CheckInputValue("FLOAT", ".5"));
        assertFalse(FragmentP2PDeviceDetail.CheckInputValue("FLOAT", "1,5"));
        assertTrue(FragmentP2PDeviceDetail.CheckInputValue("HEX", "00b4"));
        assertFalse(FragmentP2PDeviceDetail.CheckInputValue("STRING", ""));
    }

    private static List<Thread> Readers() {
        List<Thread> Readers = new ArrayList<>();
        // Alive threads whose class is nested in SP2P are counted as its readers.
        for (Thread T : Thread.getAllStackTraces().keySet())
            if (T.isAlive() && T.getClass().getName().startsWith("com.p2p.SP2P$")) Readers.add(T);
        return Readers;
    }

    @Test
    public void leavingTheDeviceEndsTheSessionsReader() {
        // Readers alive before this driver starts are excluded, so only the ones this session
        // starts are checked.
        List<Thread> Before = Readers();
        App = new AppDriver();
        P2PSteps.OpenDevice(App);
        App.Idle(1000);   // the progress dialog closes half a second after the items show
        List<Thread> Mine = Readers();
        Mine.removeAll(Before);
        assertFalse(Mine.isEmpty());
        App.Back();
        P2PSteps.Expect(App, "TV_GL_Name: 現場設備");
        // Until polls until every reader started by this session has ended.
        assertTrue("the reader ends with the session", App.Until(() -> Mine.stream().noneMatch(Thread::isAlive)));
    }
}
