package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The login page's checks and where a login lands; forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    /**
     * Every test must call this first, because Shown, Refused and the taps all use App.
     */
    private void Start() {
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 10000));
    }

    private boolean Shown(int Id) {
        return App.Act.findViewById(Id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the reply to mark exactly the one field the server refused. */
    private void Refused(int Marked) {
        int[] Marks = {R.id.TV_LG_ER_Project, R.id.TV_LG_ER_Account, R.id.TV_LG_ER_PWD};
        assertTrue(App.Until(() -> Shown(Marked)));
        // Each label must be visible exactly when it is the marked one; for example, with Marked
        // as the password label, the project and account labels must be hidden.
        for (int M : Marks) assertEquals(M == Marked, Shown(M));
    }

    @Test
    public void loginMarksEmptyFieldsAndWhatTheServerRefuses() {
        Start();
        App.Tap("BT_LG_Login");
        // With every field empty, all three labels are checked at once without waiting, so this
        // check happens on the page itself before any reply from the server.
        assertTrue(Shown(R.id.TV_LG_ER_Project) && Shown(R.id.TV_LG_ER_Account) && Shown(R.id.TV_LG_ER_PWD));
        App.Login("demo", "user@example.com", "wrong");
        Refused(R.id.TV_LG_ER_PWD);
        App.Login("nope", "user@example.com", "demo1234");
        Refused(R.id.TV_LG_ER_Project);
        App.Login("demo", "nobody@example.com", "demo1234");
        Refused(R.id.TV_LG_ER_Account);
        // After three refused logins in a row, the app is still on the login page.
        assertTrue(App.OnPage(FragmentLogin.class));
    }

    @Test
    public void expiringProjectWarnsWithItsDateBeforeTheCloudList() {
        Start();
        App.Login("soon", "manager@example.com", "manager1234");
        // The expected date is ten days from now, formatted as yyyy/MM/dd in the default locale,
        // the same way the warning text is checked.
        String Day = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 10 * 86400000L));
        assertTrue(App.WaitFor("專案服務即將於 " + Day, 10000));
        // After 3 s idle, the app must still be on the login page with the date shown; only 確定
        // moves it on to the cloud group list.
        App.Idle(3000);
        assertTrue("the warning waits for the user", App.OnPage(FragmentLogin.class) && App.Screen().contains(Day));
        App.Tap("確定");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        assertTrue(App.WaitFor("倉庫", 10000));
    }

    @Test
    public void expiredProjectRefusesACloudOnlyUser() {
        Start();
        App.Login("old", "cloud@example.com", "cloud1234");
        assertTrue(App.WaitFor("您的帳號沒有使用權限", 10000));
        // After 3 s idle the refused user is still on the login page.
        App.Idle(3000);
        assertTrue(App.OnPage(FragmentLogin.class));
    }

    @Test
    public void landingFollowsTheServicesTheUserHas() {
        Start();
        // An account with no enabled services gets a message and stays on the login page after 確定.
        // The P2P-only account then lands on the P2P list with the cloud foot tab hidden and the
        // P2P tab selected.
        App.Login("demo", "none@example.com", "none1234");
        assertTrue(App.WaitFor("您的帳號目前沒有任何已啟用的服務", 10000));
        App.Tap("確定");
        assertTrue(App.OnPage(FragmentLogin.class));
        App.Login("demo", "p2p@example.com", "p2p1234");
        assertTrue(App.OnPage(FragmentP2PGroupList.class));
        assertFalse("no cloud tab", Shown(R.id.LN_AH_FootA));
        assertTrue(Shown(R.id.LN_AH_FootB) && App.Act.findViewById(R.id.LN_AH_FootB).isSelected());
    }

    @Test
    public void forgotPasswordChecksTheAccountThenReturnsToLogin() {
        Start();
        App.Tap("忘記密碼？");
        assertTrue(App.OnPage(FragmentForgotPwd.class));
        App.Tap("BT_FGP_Sure");
        // Submitting empty fields marks both project and account. Until polls because the marks
        // may not show on the tap itself.
        assertTrue(App.Until(() -> Shown(R.id.TV_FGP_ER_Project) && Shown(R.id.TV_FGP_ER_Account)));
        App.Type("EDT_FGP_Project", "demo");
        App.Type("EDT_FGP_Account", "nobody@example.com");
        App.Tap("BT_FGP_Sure");
        assertTrue(App.WaitFor("項目不存在", 10000));
        // After the 項目不存在 dialog is closed, only the account is retyped, so the project typed
        // before is expected to still be there.
        App.Tap("確定");
        App.Type("EDT_FGP_Account", "user@example.com");
        App.Tap("BT_FGP_Sure");
        assertTrue(App.WaitFor("請至您的電子郵件信箱查收重設密碼的信件", 10000));
        assertTrue(App.OnPage(FragmentLogin.class));
    }
}
