/*
 * Robolectric tests of the cloud group list shown after login: which groups each account sees,
 * icon download, search by group or data item name, pull-to-refresh, and the page for an expired
 * project. LogIn creates a fresh AppDriver for each test and waits for a given text. Search drives
 * the search dialog, and Downloaded counts rows whose icon is a loaded image. Two tests reach into
 * the driver's CloudServer: one locks it to hold back replies, and the other edits its private
 * Groups list through reflection before a refresh.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import cloudstub.CloudServer;

/** The cloud group list: groups the user may see, images, search, refresh, the expired page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCSGroupListTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    private void LogIn(String Project, String Email, String Password, String Shows) {
        App = new AppDriver();
        // The login form must be showing before Login types into it.
        assertTrue(App.WaitFor("登入", 10000));
        App.Login(Project, Email, Password);
        // The failure message is the whole screen dump, so a failed wait shows what was there
        // instead.
        assertTrue(App.Screen(), App.WaitFor(Shows, 10000));
    }

    /** Opens the search dialog, picks the option, and searches for the keyword. */
    private void Search(String Option, String Keyword) {
        // IMV_AH_Right opens the search dialog; Option chooses whether group names or data item
        // names are searched.
        App.Tap("IMV_AH_Right");
        App.Tap(Option);
        App.Type("EDT_DS_Search", Keyword);
        // Pressing Done on the field submits the search; there is no separate button.
        App.Done("EDT_DS_Search");
    }

    private int Downloaded() {
        // Only the rows currently attached to the RecyclerView are counted, not rows that are
        // scrolled away.
        ViewGroup RV = (ViewGroup) App.Find("RV_CS_GL_Group");
        int N = 0;
        for (int A = 0; A < RV.getChildCount(); A++) {
            Drawable D = ((ImageView) RV.getChildAt(A).findViewById(R.id.CIMV_GL_Icon)).getDrawable();
            // The stand-in's group images are 64 px square; the default icon is 48.
            if (D instanceof BitmapDrawable && ((BitmapDrawable) D).getBitmap().getWidth() == 64) N++;
        }
        return N;
    }

    @Test
    public void showsTheUsersGroupsWithImagesAndOpensOne() {
        LogIn("demo", "user@example.com", "demo1234", "水塔");
        String S = App.Screen();
        // One joined string checks both the order of the groups and each group's alert label.
        assertTrue(S, S.contains("TV_GL_Name: 一號溫室\nTV_GL_Alert: 無警報\nTV_GL_Name: 水塔\nTV_GL_Alert: 有警報"));
        // The list holds only data item groups, so the device group 現場設備 must be absent.
        assertFalse("a device group is not listed", S.contains("現場設備"));
        // Icons load asynchronously; this polls up to 50 times, 200 ms apart, which is about 10 s.
        for (int I = 0; I < 50 && Downloaded() < 2; I++) App.Idle(200);
        assertEquals(2, Downloaded());

        App.Tap("水塔");
        assertTrue(App.WaitFor("進水次數", 10000));
        // The detail page carries over the group's name and alert state and adds its location.
        assertTrue(App.Screen().contains("TV_DI_GroupName: 水塔\nTV_DI_Alert: 有警報\nTV_DI_Loc: 台中市 水塔區"));
    }

    @Test
    public void searchesByGroupNameOrByDataItemName() {
        LogIn("demo", "user@example.com", "demo1234", "水塔");
        Search("群組", "水");
        String S = App.Screen();
        // Searching group names for 水 keeps 水塔 and drops 一號溫室.
        assertTrue(S, S.contains("TV_AH_Topic: 搜尋結果") && S.contains("水塔") && !S.contains("一號溫室"));

        // The left icon leaves the results and restores the full list and the cloud header.
        App.Tap("IMV_AH_Left");
        assertTrue(App.Screen().contains("TV_AH_Topic: 雲端服務\nBT_AH_IndicatorA: 群組列表"));
        assertTrue(App.Screen().contains("一號溫室"));
        // 灑水器 is a data item of 一號溫室; no group name holds 灑水.
        Search("資料項目", "灑水");
        S = App.Screen();
        assertTrue(S, S.contains("一號溫室") && !S.contains("TV_GL_Name: 水塔"));

        App.Tap("IMV_AH_Left");
        // A data item search with no match shows the 無資料 alert and no rows.
        Search("資料項目", "沒有這項");
        assertTrue(App.WaitFor("無資料", 10000));
        assertFalse(App.Screen().contains("TV_GL_Name"));
    }

    @Test
    public void aSearchLeftBeforeTheListLoadedShowsTheListWhenItComes() {
        LogIn("demo", "user@example.com", "demo1234", "水塔");
        App.Tap("BT_AH_IndicatorB");
        assertTrue(App.OnPage(FragmentCSHistoryTrend.class));
        // The stand-in answers nothing while the test holds it: the list is still on its way.
        synchronized (App.Cloud) {
            // Inside the lock, the test returns to the list, searches and leaves the results, all
            // before any list reply can arrive.
            App.Tap("BT_AH_IndicatorA");
            Search("群組", "水");
            App.Tap("IMV_AH_Left");
        }
        // Once the lock is released, the delayed reply must fill the full list, not the search
        // that was already left.
        assertTrue(App.WaitFor("TV_GL_Name: 一號溫室", 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pullToRefreshLoadsTheListAgain() throws Exception {
        LogIn("demo", "user@example.com", "demo1234", "水塔");
        // The private Groups field is renamed in place, so only a new load from the server can
        // show 新水塔.
        Field Groups = CloudServer.class.getDeclaredField("Groups");
        Groups.setAccessible(true);
        for (Map<String, Object> G : (List<Map<String, Object>>) Groups.get(App.Cloud))
            if (G.get("id").equals("g-02")) G.put("name", "新水塔");

        // What the pull gesture ends in: the spinner shows and the layout's listener runs.
        SwipeRefreshLayout SR = (SwipeRefreshLayout) App.Find("SR_CS_GL_Group");
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read through reflection.
        Field Listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        Listener.setAccessible(true);
        // The spinner is turned on first, as the gesture would do, so the check below shows that
        // the refresh turns it off.
        SR.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) Listener.get(SR)).onRefresh();
        assertTrue(App.WaitFor("新水塔", 10000));
        App.Idle(300);
        // Once the reload finishes, the spinner must be off.
        assertFalse(SR.isRefreshing());
    }

    @Test
    public void anExpiredProjectShowsTheNoPermissionPage() {
        LogIn("old", "expired@example.com", "expired1234", "雲端服務已到期");
        // On the expired page, the header's search icon, second right icon and tab indicator are
        // all hidden.
        assertEquals(View.GONE, App.Act.findViewById(R.id.IMV_AH_Right).getVisibility());
        assertEquals(View.GONE, App.Act.findViewById(R.id.IMV_AH_Right2).getVisibility());
        assertEquals(View.GONE, App.Act.findViewById(R.id.LN_AH_Indicator).getVisibility());
        // The left icon still leads to the account page.
        App.Tap("IMV_AH_Left");
        assertTrue(App.WaitFor("TV_AH_Topic: 帳戶", 10000));
    }

    @Test
    public void anAdminSeesEveryDataItemGroupOfItsProjectAndMayEditIt() {
        LogIn("demo", "admin@example.com", "admin1234", "水塔");
        String S = App.Screen();
        // The admin's list still excludes the device group 現場設備 and 倉庫.
        assertTrue(S, S.contains("一號溫室") && !S.contains("現場設備") && !S.contains("倉庫"));
        // The admin has no entry in 水塔's users, where the user may only read.
        App.Tap("水塔");
        assertTrue(App.WaitFor("進水次數", 10000));
        // The edit button shows, so the admin's own role grants editing where the user could only
        // read.
        assertTrue(App.Screen().contains("TV_DI_VD_Value: 3.2\nBT_DI_VD_Edit: 編輯"));
    }
}
