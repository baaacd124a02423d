/*
 * Logs in, opens a group and switches to its device tab, then checks the list of each item's
 * device and online state, the device info page, both sort orders and a failed refresh. One test
 * writes its own data file and points the server at it through the stubs.data property, which End
 * clears. Another removes a device from the running server by reflection and runs the refresh
 * listener directly.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A group's devices: each item's device and whether it is online, both sort orders, the info page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCSGDDeviceTest {
    private AppDriver App;

    @After
    public void End() {
        // Cleared so later tests load the default data.
        System.clearProperty("stubs.data");
        if (App != null) App.Stop();
    }

    private void OpenDevices(String Group) {
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 10000));
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor(Group, 10000));
        App.Tap(Group);
        assertTrue(App.WaitFor("TV_DI_Name", 10000));
        // Switches from the data items to the devices tab.
        App.Tap("BT_AH_IndicatorB");
        assertTrue(App.WaitFor("TV_DV_DeviceName", 10000));
    }

    @Test
    public void listsEachItemsDeviceAndItsInfoIconOpensTheDetails() {
        OpenDevices("一號溫室");
        assertTrue(App.Screen().contains("TV_DV_DataItemName: 溫度\nTV_DV_DeviceName: 溫室控制器\nTV_DV_Online: 上線"));
        App.Tap("IMV_DV_Info");
        assertTrue(App.WaitFor("TV_AH_Topic: 裝置資訊", 10000));
        assertTrue(App.WaitFor("TV_IF_DeviceInfo: 閘道器\nLinux 5.10\n2.3.1\n1.8.0", 10000));
        assertTrue(App.Screen().contains("TV_IF_StateInfo: 23%\n412 MB / 1024 MB\n3.1 GB / 8 GB\n12.4 GB / 32 GB\n無"));
        App.Back();
        assertTrue(App.WaitFor("TV_DV_DeviceName: 溫室控制器", 10000));
    }

    @Test
    public void aDeviceWhoseIdIsInAnotherIdStillGetsItsRowAndBothOrdersHold() throws Exception {
        // d1 comes after d10, whose id contains it.
        File Data = File.createTempFile("devices", ".json");
        Data.deleteOnExit();
        // One project, user and group with two items: i-a on d10 with cloud_status 2, shown
        // online, and i-b on d1 with cloud_status 0, shown offline.
        Files.write(Data.toPath(), ("{\"projects\": [{\"name\": \"demo\", \"expire_in_days\": 365}],"
                + "\"users\": [{\"id\": \"u-1\", \"project\": \"demo\", \"email\": \"user@example.com\", \"password\": \"demo1234\","
                + " \"role\": \"user\", \"cloud_enabled\": 1, \"p2p_enabled\": 1, \"name\": \"測試\", \"image\": \"\"}],"
                + "\"groups\": [{\"id\": \"g-1\", \"project\": \"demo\", \"type\": \"dataitem\", \"name\": \"測試群組\", \"image\": \"\","
                + " \"list\": [\"i-a\", \"i-b\"], \"users\": [{\"id\": \"u-1\", \"permission\": \"RW\"}], \"access_device\": [\"u-1\"]}],"
                + "\"devices\": [{\"id\": \"d10\", \"name\": \"甲閘道器\", \"cloud_status\": 2}, {\"id\": \"d1\", \"name\": \"乙控制器\", \"cloud_status\": 0}],"
                + "\"dataitems\": [{\"id\": \"i-a\", \"name\": \"A溫度\", \"device_id\": \"d10\", \"type\": \"INT\", \"value\": 1, \"cloud_status\": 2},"
                + " {\"id\": \"i-b\", \"name\": \"B水位\", \"device_id\": \"d1\", \"type\": \"INT\", \"value\": 2, \"cloud_status\": 0}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Set before the driver starts so the server loads this file.
        System.setProperty("stubs.data", Data.getPath());
        OpenDevices("測試群組");
        String ByItem = "TV_DV_DataItemName: A溫度\nTV_DV_DeviceName: 甲閘道器\nTV_DV_Online: 上線\n"
                + "TV_DV_DataItemName: B水位\nTV_DV_DeviceName: 乙控制器\nTV_DV_Online: 離線\n";
        assertTrue(App.Screen(), App.Screen().contains(ByItem));

        // The first tap sorts by device, putting d1's row first; the second tap brings back the
        // order by item.
        App.Tap("TV_DV_BLDevice");
        assertTrue(App.Screen(), App.Screen().contains("TV_DV_DataItemName: B水位\nTV_DV_DeviceName: 乙控制器\nTV_DV_Online: 離線\n"
                + "TV_DV_DataItemName: A溫度\nTV_DV_DeviceName: 甲閘道器"));
        App.Tap("TV_DV_BLDevice");
        assertTrue(App.Screen(), App.Screen().contains(ByItem));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailedRefreshKeepsTheDevicesShown() throws Exception {
        OpenDevices("一號溫室");
        // The device is gone from the server, so the refresh's device lookup is refused.
        Field Devices = CloudServer.class.getDeclaredField("Devices");
        Devices.setAccessible(true);
        ((List<Object>) Devices.get(App.Cloud)).remove(0);
        SwipeRefreshLayout SR = (SwipeRefreshLayout) App.Find("SR_DV_Status");
        // The private listener is called directly, as a swipe would call it, after the spinner is
        // turned on.
        Field Listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        Listener.setAccessible(true);
        SR.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) Listener.get(SR)).onRefresh();
        // The refresh has ended once the spinner is off.
        assertTrue(App.Until(() -> !SR.isRefreshing()));
        // A sort tap redraws the list from what the page holds, and the device row is still there.
        App.Tap("TV_DV_BLDevice");
        assertTrue(App.Screen(), App.Screen().contains("TV_DV_DataItemName: 溫度\nTV_DV_DeviceName: 溫室控制器\nTV_DV_Online: 上線"));
    }
}
