/*
 * Robolectric tests of how CBMain starts. One test launches the app through AppDriver and checks
 * the login screen and how long the welcome dialog stays up. The other builds CBMain directly,
 * feeds its permission callback one denial and checks that the activity finishes.
 */
package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** CBMain's start: welcome dialog, permissions, then the login page with the header hidden. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Only the test that launches through AppDriver sets this; the null check in End covers the
     * test that builds CBMain by itself.
     */
    private AppDriver App;

    @After
    public void End() {
        if (App != null) App.Stop();
    }

    @Test
    public void startsToTheLoginPage() {
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 3000));
        // On the login page both the header root and the footer must be GONE, not merely
        // INVISIBLE.
        assertEquals(View.GONE, App.Act.findViewById(R.id.LN_AH_Root).getVisibility());
        assertEquals(View.GONE, App.Act.findViewById(R.id.LN_AH_FootMain).getVisibility());
        // The welcome dialog was shown first; it stays up for 1.5 s, counted from the start.
        Dialog Welcome = ShadowDialog.getShownDialogs().get(0);
        // Comparing exact classes rejects any Dialog subclass as the first shown dialog.
        assertEquals(Dialog.class, Welcome.getClass());
        // 1600 ms is the 1.5 s display time plus a 100 ms margin, so the close has run before the
        // check.
        App.Idle(1600);
        assertFalse("the welcome dialog closes after 1.5 s", Welcome.isShowing());
    }

    @Test
    public void refusedPermissionsCloseTheApp() {
        // setup() drives the activity through its start-up lifecycle, which is where it asks for
        // permissions.
        CBMain Act = Robolectric.buildActivity(CBMain.class).setup().get();
        String[] Asked = shadowOf(Act).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(Asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(Arrays.asList(Asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Every result is granted except the first, so a single refusal must be enough to close
        // the app.
        int[] Results = new int[Asked.length];
        Arrays.fill(Results, PackageManager.PERMISSION_GRANTED);
        Results[0] = PackageManager.PERMISSION_DENIED;
        Act.onRequestPermissionsResult(1, Asked, Results);
        // The main looper is run 3 s ahead so that any delayed finish has time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(Act.isFinishing());
    }
}
