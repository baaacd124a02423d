/*
 * Robolectric tests of the change-password page, reached from the account page through helpers
 * shared with FragmentAccountTest. Send fills the three fields, taps the confirm button and waits
 * until the expected alert text shows. One test changes the password and logs in again to prove
 * that only the new one works. The other runs the rejected inputs in turn and then checks through
 * Code that the old login still answers "0".
 */
package com.zalnetia.iot.Fragment;

import static com.zalnetia.iot.Fragment.FragmentAccountTest.Code;
import static com.zalnetia.iot.Fragment.FragmentAccountTest.OpenAccount;
import static com.zalnetia.iot.Fragment.FragmentAccountTest.Shows;
import static com.zalnetia.iot.Fragment.FragmentAccountTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zalnetia.iot.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Change of password, opened from the account page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentEditPwdTest {
    private AppDriver App;

    @After
    public void End() {
        if (App == null) return;
        // Every dialog still shown is dismissed before the driver stops.
        for (Dialog D : ShadowDialog.getShownDialogs()) D.dismiss();
        App.Idle(100);
        App.Stop();
    }

    private void Open() {
        App = new AppDriver();
        OpenAccount(App);
        App.Tap("TV_ACC_EditPwd");
        assertTrue(App.WaitFor("EDT_EDP_OldPwd", 10000));
    }

    private void Send(String Old, String New, String Again, String Alert) {
        App.Type("EDT_EDP_OldPwd", Old);
        App.Type("EDT_EDP_NewPwd", New);
        App.Type("EDT_EDP_ReNewPwd", Again);
        App.Tap("BT_EDP_SureEditPwd");
        // Until and Shows come from FragmentAccountTest; this blocks until Alert appears on
        // screen.
        Until(App, () -> Shows(App, Alert));
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneDoesNot() {
        Open();
        Send("demo1234", "new5678", "new5678", "成功");
        assertTrue(App.WaitFor("TV_ACC_Email", 30000));  // back to the account page 2.5 s later
        // The success alert must be gone before the logout tap, so that the tap reaches the
        // account page.
        Until(App, () -> !Shows(App, "成功"));
        App.Tap("TV_ACC_Logout");
        App.Tap("確定");
        assertTrue(App.WaitFor("BT_LG_Login", 10000));
        App.Login("demo", "user@example.com", "demo1234");
        // The old password is now refused with the password error.
        assertTrue(App.WaitFor("TV_LG_ER_PWD", 10000));
        App.Login("demo", "user@example.com", "new5678");
        assertTrue(App.WaitFor("一號溫室", 10000));
    }

    @Test
    public void checksStopTheChangeBeforeItIsSent() throws Exception {
        Open();
        // Each row holds the old, new and repeated password and the expected alert; the first four
        // are caught by input checks, and the last needs the server to reject a wrong old
        // password.
        String[][] Cases = {
                {"", "", "", "請輸入舊密碼"},
                {"demo1234", "", "", "請輸入新密碼"},
                {"demo1234", "new5678", "", "請再次輸入新密碼"},
                {"demo1234", "new5678", "new567", "兩次輸入的新密碼不一致"},
                {"demo12345", "new5678", "new5678", "舊密碼錯誤"}};
        for (String[] C : Cases) {
            Send(C[0], C[1], C[2], C[3]);
            // Each alert is closed before the next case, and Send retypes all three fields.
            App.Tap("確定");
        }
        // None of the failures leaves the change-password page.
        assertTrue(App.Screen().contains("TV_AH_Topic: 修改密碼"));
        // Logging in with the original password still gives "0", so no failed case changed it.
        assertEquals("0", Code(App, "/api/auth/login", "project", "demo", "email", "user@example.com", "password", "demo1234"));
    }
}
