/*
 * A single Robolectric test: after login, the header's second right icon opens the notification
 * list, whose rows show content, value and a yyyy/MM/dd HH:mm:ss time, and Back returns to the
 * group list.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertTrue;

import com.zalnetia.iot.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Notifications, opened from the header's bell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class FragmentNotificationTest {
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    @Test
    public void notificationsWithTimeAndValue() {
        App = new AppDriver();
        App.Idle(1600);
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("IMV_AH_Right2");
        assertTrue(App.WaitFor("溫度過高", 10000));
        String S = App.Screen();
        assertTrue(S.contains("TV_AH_Topic: 通知"));
        assertTrue(S.contains("TV_NF_Content: 水位過高") && S.contains("TV_NF_Content: 溫度恢復正常"));
        assertTrue(S.contains("TV_NF_Value: 3.1") && S.contains("TV_NF_Value: 31.2"));
        // (?s) lets .* cross the line breaks of the screen dump.
        assertTrue(S.matches("(?s).*TV_NF_Time: \\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}.*"));
        App.Back();
        // Back must return to the group list that the bell was tapped from.
        assertTrue(App.WaitFor("TV_GL_Name: 一號溫室", 10000));
    }
}
