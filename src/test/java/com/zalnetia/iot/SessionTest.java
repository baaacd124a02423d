/*
 * Tests what happens around a login: remembered and automatic login across a restart, token
 * refresh once a short lifetime has passed, a token ended at the server, the foot tabs, and
 * leaving with Back. Tests set App through Start or Restart, and End clears the
 * stubs.tokenLifetime property and stops the app. Token reads the stored token through
 * TD.GetTokenInfo. EndTokenAtServer posts that token to the server's logout endpoint so the app's
 * next server call finds it ended.
 */
package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalnetia.iot.Fragment.FragmentCSGroupList;
import com.zalnetia.iot.Fragment.FragmentLogin;
import com.zalnetia.iot.Fragment.FragmentP2PGroupList;
import com.zalnetia.iot.SFunc.SMethods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Around a login: remembered and automatic login, the token's life, the foot tabs, leaving. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private AppDriver App;

    @After
    public void End() {
        // The property is JVM-wide, so it is cleared here or it would shorten the token lifetime
        // for later tests.
        System.clearProperty("stubs.tokenLifetime");
        if (App != null) App.Stop();
    }

    private void Start() {
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 10000));
    }

    /** Closes the app and opens it again; a revoked permission makes it ask, as the driver expects. */
    private void Restart() {
        App.Stop();
        // App is nulled so that, if the new driver throws, End does not stop the old app a second
        // time.
        App = null;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App = new AppDriver();
    }

    private boolean Checked(int Id) {
        return ((CheckBox) App.Act.findViewById(Id)).isChecked();
    }

    private String Text(int Id) {
        return ((EditText) App.Act.findViewById(Id)).getText().toString();
    }

    private String Token() {
        return TD.GetTokenInfo(new SMethods(), "Token");
    }

    /** Ends the app's token at the server, as a logout elsewhere would. */
    private void EndTokenAtServer() throws Exception {
        HttpURLConnection C = (HttpURLConnection) new URL(SApplication.MainUrl + "/api/auth/logout").openConnection();
        C.setRequestMethod("POST");
        C.setDoOutput(true);
        try (OutputStream OS = C.getOutputStream()) {
            // The body is plain JSON built around the stored token, and the server must answer
            // 200.
            OS.write(("{\"token\":\"" + Token() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, C.getResponseCode());
        C.disconnect();
    }

    @Test
    public void footTabsSwitchListsAndBackTwiceOnARootPageLeaves() {
        Start();
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        assertTrue(App.Act.LN_AH_FootA.isSelected());
        App.Tap("LN_AH_FootB");
        assertTrue(App.OnPage(FragmentP2PGroupList.class));
        assertTrue(App.Act.LN_AH_FootB.isSelected() && !App.Act.LN_AH_FootA.isSelected());
        App.Tap("LN_AH_FootA");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        // On a root page the first Back only hints; a second Back straight after finishes the
        // activity and shows the hint toast.
        App.Back();
        assertFalse(App.Finishing());
        App.Back();
        assertTrue(App.Finishing());
        assertTrue(App.WaitFor("再按一次返回鍵離開程式", 10000));
    }

    @Test
    public void backTwiceSlowlyOnlyHintsAgain() {
        Start();
        App.Back();
        // A 1700 ms gap makes the second Back count as a first one again, so it takes a third Back
        // to leave.
        App.Idle(1700);
        App.Back();
        assertFalse(App.Finishing());
        App.Back();
        assertTrue(App.Finishing());
    }

    @Test
    public void rememberedAndAutomaticLoginAcrossARestart() {
        Start();
        App.Tap("CKB_LG_RememberLG");
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        Restart();
        assertTrue(App.OnPage(FragmentLogin.class));
        assertEquals("demo", Text(R.id.EDT_LG_Project));
        assertEquals("user@example.com", Text(R.id.EDT_LG_Account));
        // The password is never remembered, even when project and account are.
        assertEquals("", Text(R.id.EDT_LG_PWD));
        assertTrue(Checked(R.id.CKB_LG_RememberLG));
        App.Idle(2000);
        assertTrue("remembering does not log in", App.OnPage(FragmentLogin.class));
        App.Tap("CKB_LG_AutoLogin");
        // Ticking automatic login unticks remember, so the two boxes are never both checked here.
        assertTrue(Checked(R.id.CKB_LG_AutoLogin) && !Checked(R.id.CKB_LG_RememberLG));
        Restart();
        // With automatic login on, the restart goes straight to the cloud group list without
        // typing anything.
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        assertTrue(App.WaitFor("一號溫室", 10000));
    }

    @Test
    public void tokenIsRefreshedOnceItsLifetimeHasPassed() {
        // The lifetime is 5, and the test idles 5500 ms later, so it has passed before the tab
        // tap.
        System.setProperty("stubs.tokenLifetime", "5");
        Start();
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        String First = Token();
        App.Idle(5500);
        App.Tap("LN_AH_FootB");
        assertTrue(App.OnPage(FragmentP2PGroupList.class));
        // The stored token must change after the tab tap. Two seconds later the app must still be
        // on the P2P list, showing the refresh did not send the user to the login page.
        assertTrue(App.Until(() -> !Token().equals(First)));
        App.Idle(2000);
        assertTrue(App.OnPage(FragmentP2PGroupList.class));
    }

    @Test
    public void afterARefusedRefreshForgotPasswordAndLoginLeaveTheOldTokenAlone() throws Exception {
        System.setProperty("stubs.tokenLifetime", "5");
        Start();
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        // The token is ended before its lifetime passes, so the refresh the tab tap triggers is
        // refused.
        EndTokenAtServer();
        App.Idle(5500);
        App.Tap("LN_AH_FootB");
        assertTrue(App.WaitFor("登入已失效，請重新登入", 10000));
        assertTrue(App.OnPage(FragmentLogin.class));
        App.Idle(1000);
        // The count is taken once the page has settled. Forgot password and the new login must
        // show no toast at all, so a late login-expired toast from the old token fails the last
        // check.
        int Toasts = ShadowToast.shownToastCount();
        App.Tap("忘記密碼？");
        App.Type("EDT_FGP_Project", "demo");
        App.Type("EDT_FGP_Account", "user@example.com");
        App.Tap("BT_FGP_Sure");
        assertTrue(App.WaitFor("請至您的電子郵件信箱查收重設密碼的信件", 10000));
        assertTrue(App.OnPage(FragmentLogin.class));
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        App.Idle(3000);
        // After 3 s idle, the frame must still hold the cloud list, not the login page.
        assertTrue(App.Act.getSupportFragmentManager().findFragmentById(R.id.LN_Frame) instanceof FragmentCSGroupList);
        assertEquals("no login-expired toast", Toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void unknownTokenSendsTheUserBackToLoginWithoutAutoLogin() throws Exception {
        Start();
        App.Tap("CKB_LG_AutoLogin");
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.OnPage(FragmentCSGroupList.class));
        EndTokenAtServer();
        // This is the token already ended at the server. It must stay the stored token 2 s after
        // the return to the login page, which shows no automatic login ran.
        String Ended = Token();
        App.Tap("LN_AH_FootB");
        assertTrue(App.WaitFor("登入已失效，請重新登入", 10000));
        assertTrue(App.OnPage(FragmentLogin.class));
        assertEquals("user@example.com", Text(R.id.EDT_LG_Account));
        App.Idle(2000);
        assertEquals("no automatic login", Ended, Token());
    }
}
