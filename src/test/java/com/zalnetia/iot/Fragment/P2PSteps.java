package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** Steps the P2P tests share: the P2P-only account's way to a device, and the device stand-in's hook. */
final class P2PSteps {
    static final String DID_01 = "DEMO-000001-ABCDE";

    /** Waits up to 10 s for Text, failing with the screen when it does not show. */
    static void Expect(AppDriver App, String Text) {
        assertTrue("no \"" + Text + "\" on screen:\n" + App.Screen(), App.WaitFor(Text, 10000));
    }

    /** Logs in with the P2P-only account and expands its device group. */
    static void OpenGroup(AppDriver App) {
        App.Login("demo", "p2p@example.com", "p2p1234");
        Expect(App, "TV_GL_Name: 現場設備");
        App.Tap("現場設備");
        Expect(App, "TV_GL_DV_DName: 溫室控制器");
    }

    /** From login to the device detail page of 溫室控制器 with its items shown. */
    static void OpenDevice(AppDriver App) {
        OpenGroup(App);
        App.Tap("溫室控制器");
        // a tap while the list is polling is refused with a hint: tap again, as a person would
        if (!App.WaitFor("TV_DD_DeviceName", 3000)) App.Tap("溫室控制器");
        Expect(App, "TV_DD_Name: 運轉備註");
    }

    /** The cloud stand-in's live entries of one kind ("Groups", "Devices"), to change them. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> Cloud(AppDriver App, String Kind) throws Exception {
        Field F = App.Cloud.getClass().getDeclaredField(Kind);
        F.setAccessible(true);
        return (List<Map<String, Object>>) F.get(App.Cloud);
    }

    /** Types Keyword into the open search dialog and presses the keyboard's search key. */
    static void Search(AppDriver App, String Keyword) {
        App.Type("EDT_DS_Search", Keyword);
        App.Done("EDT_DS_Search");
    }

    /** The list row (a child of the RecyclerView) whose name label is Name. */
    static ViewGroup Row(AppDriver App, String Name) {
        View V = App.Find(L -> L.getId() == R.id.TV_DD_Name && ((TextView) L).getText().toString().equals(Name));
        while (!(V.getParent() instanceof RecyclerView)) V = (View) V.getParent();
        return (ViewGroup) V;
    }

    /** The device stand-in's test hook: the device goes away and its sessions end. */
    static void DropDevice(String DID) throws Exception {
        Method Drop = Class.forName("com.p2p.pppp_api.StubDevice").getDeclaredMethod("Drop", String.class);
        Drop.setAccessible(true);
        Drop.invoke(null, DID);
    }

    private P2PSteps() {
    }
}
