/*
 * Robolectric tests of the P2P group list: device groups that expand into rows showing each
 * device's name, type and state, the refusal to open offline or busy devices, the device info
 * page, search, and polling. DeviceRow builds the exact screen-dump lines of one device row, so
 * several rows can be expected in order. One test edits the driver's cloud Devices data and
 * expects the list to update without any tap.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnetia.iot.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The P2P group list: device groups, the devices' states, search, polling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")  // a taller screen, so whole lists show
public class FragmentP2PGroupListTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    private static String DeviceRow(String Name, String Type, String Status) {
        // The trailing newline lets rows be joined and matched as one block.
        return "TV_GL_DV_DName: " + Name + "\nTV_GL_DV_DType: " + Type + "\nTV_GL_DV_Online: " + Status + "\n";
    }

    @Test
    public void listsTheDevicesOfAGroupWithTheirStatesAndInfo() {
        App = new AppDriver();
        App.Login("demo", "user@example.com", "demo1234");
        P2PSteps.Expect(App, "TV_AH_Topic: 雲端服務");
        // LN_AH_FootB switches from the cloud tab to the P2P tab.
        App.Tap("LN_AH_FootB");
        P2PSteps.Expect(App, "TV_GL_Name: 現場設備");
        assertFalse("collapsed at first", App.Screen().contains("TV_GL_DV_DName"));
        App.Tap("現場設備");
        // The three rows must appear in this order with these states.
        P2PSteps.Expect(App, DeviceRow("溫室控制器", "閘道器", "上線 (待命中)")
                + DeviceRow("水塔監測器", "工業電腦", "離線") + DeviceRow("流量計", "工業電腦", "上線 (使用中)"));

        // An offline device is refused with 裝置離線, and a busy one is refused with a retry message.
        App.Tap("水塔監測器");
        P2PSteps.Expect(App, "裝置離線");
        App.Tap("確定");
        App.Tap("流量計");
        P2PSteps.Expect(App, "裝置使用中，請稍後再試");
        App.Tap("確定");

        App.Tap("IMV_GL_DV_Detail");
        P2PSteps.Expect(App, "TV_AH_Topic: 裝置資訊");
        // The info page shows the device type and its OS line.
        P2PSteps.Expect(App, "TV_IF_DeviceInfo: 閘道器\nLinux 5.10");
        App.Back();
        P2PSteps.Expect(App, "TV_GL_Name: 現場設備");
    }

    @Test
    public void pollingShowsAStateChangeWithoutATap() throws Exception {
        App = new AppDriver();
        P2PSteps.OpenGroup(App);
        for (Map<String, Object> D : P2PSteps.Cloud(App, "Devices"))
            if ("dev-02".equals(D.get("id"))) D.put("p2p_status", 2L);
        P2PSteps.Expect(App, DeviceRow("水塔監測器", "工業電腦", "上線 (待命中)"));
        // The poll updates the row without collapsing the expanded group.
        assertTrue("the group stays expanded", App.Screen().contains("TV_GL_DV_DName: 溫室控制器"));
    }

    @Test
    public void searchMatchesDeviceOrGroupNamesAndBackRestoresTheList() {
        App = new AppDriver();
        P2PSteps.OpenGroup(App);
        App.Tap("IMV_AH_Right");
        // 裝置 is the option chosen by default.
        P2PSteps.Expect(App, "RB_DS_Item: [x] 裝置\nRB_DS_Item: [ ] 裝置群組");
        P2PSteps.Search(App, "流量");
        // Searching devices for 流量 lists the group that holds 流量計.
        P2PSteps.Expect(App, "TV_AH_Topic: 搜尋結果\nTV_GL_Name: 現場設備");
        App.Back();
        P2PSteps.Expect(App, "TV_AH_Topic: P2P 遠端連線");

        App.Tap("IMV_AH_Right");
        P2PSteps.Search(App, "現場");   // a group's name, but devices are searched
        P2PSteps.Expect(App, "無資料");
        App.Tap("確定");
        App.Idle(6000);                  // the empty result outlasts a poll
        assertFalse(App.Screen().contains("TV_GL_Name"));
        App.Back();
        P2PSteps.Expect(App, "TV_GL_Name: 現場設備");

        App.Tap("IMV_AH_Right");
        // Switching to 裝置群組 makes the same keyword match the group's name.
        App.Tap("裝置群組");
        P2PSteps.Search(App, "現場");
        P2PSteps.Expect(App, "TV_AH_Topic: 搜尋結果\nTV_GL_Name: 現場設備");
    }
}
