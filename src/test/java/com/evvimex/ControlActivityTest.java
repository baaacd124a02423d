/*
 * Runs ControlActivity under Robolectric against a device reached through the P2P library. Open
 * connects a DeviceController on DeviceService's executor and waits for CBMain to start the
 * screen. It then builds the activity from that started intent and waits for the device's picture.
 * The tests read view pixels through Shot, At and Near, send touches, drop the device or press
 * back. End tears down what Open left in App, Controller and Screen.
 */
package com.evvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalrinia.vnc.constant.VncConnectState;
import com.jalrinia.vnc.task.DeviceController;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.function.Predicate;

/** The remote screen, opened by a caller as the README shows, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlActivityTest {
    static final String DID = "DEMO-000001-ABCDE";
    static final String INIT = "DEMO-INIT-STRING-0001";
    /**
     * Colours are 0xRRGGBB with no alpha, and Near compares only these 24 bits.
     */
    static final int BACKGROUND = 0x203048, RED = 0xC83C3C, CYAN = 0x00E0FF;

    private AppDriver App;
    private DeviceController Controller;
    private ActivityController<ControlActivity> Screen;

    @After
    public void End() {
        // A test that already destroyed the activity is skipped here, so it is not taken through
        // destroy a second time.
        if (Screen != null && !Screen.get().isDestroyed()) Screen.pause().stop().destroy();
        if (App != null) App.Stop();
    }

    /** From CBMain's start, the README's caller connects a controller and starts the screen. */
    private void Open() {
        PPCS_APIs.PPCS_DeInitialize(); // the P2P library as at the app's start, whatever ran before
        App = new AppDriver();
        Activity Con = App.Act;
        // The local copy is what the lambda below captures, and the field keeps it for tests that
        // later read its session and state.
        DeviceController Controller = new DeviceController(DID, INIT);
        this.Controller = Controller;
        DeviceService.execute(() -> {
            Controller.connect();
            // A failed connect registers nothing and starts nothing, so the wait below runs out
            // and its assertion fails.
            if (Controller.getCurrentState() != VncConnectState.CONNECTED) return;
            DeviceService.setController(Controller);
            Con.startActivity(new Intent(Con, ControlActivity.class));
        });
        Intent Started = null;
        // Polls for up to ten seconds of real time, idling 50 ms a round, and skips any started
        // intent that is not for ControlActivity.
        for (long End = System.nanoTime() + 10_000_000_000L; Started == null && System.nanoTime() < End; ) {
            App.Idle(50);
            Intent I = shadowOf(App.Act).getNextStartedActivity();
            if (I != null && I.getComponent() != null && I.getComponent().getClassName().equals(ControlActivity.class.getName())) Started = I;
        }
        assertNotNull("the caller starts the screen once connected", Started);
        // setup takes the activity through create, start and resume to visible, so the screen view
        // has a size before Shot draws it.
        Screen = Robolectric.buildActivity(ControlActivity.class, Started).setup();
        assertTrue("the device's screen shows", Until(B -> Near(B, 30, 30, RED)));
    }

    private View ScreenView() {
        return Screen.get().findViewById(R.id.screenImage);
    }

    /** The screen view as drawn now; drawing also sets where the picture lies in it. */
    private Bitmap Shot() {
        View V = ScreenView();
        // createBitmap throws on a zero width or height, so this needs a laid-out view.
        Bitmap B = Bitmap.createBitmap(V.getWidth(), V.getHeight(), Bitmap.Config.ARGB_8888);
        V.draw(new Canvas(B));
        return B;
    }

    /** The view's point that shows the device's point (X, Y): the picture fills the view's height. */
    private float[] At(int X, int Y) {
        // Example: a view 720 high gives Scale 3, and device point (100, 195) maps to (301.5,
        // 586.5), the middle of that device pixel; no offset is added, so the picture is taken to
        // start at the view's top-left corner.
        float Scale = ScreenView().getHeight() / 240f;
        return new float[]{(X + 0.5f) * Scale, (Y + 0.5f) * Scale};
    }

    private boolean Near(Bitmap B, int X, int Y, int RGB) {
        float[] P = At(X, Y);
        int C = B.getPixel((int) P[0], (int) P[1]);
        // Blue, green and red bytes are checked in turn, each within 8, so 0xFFC5403A matches RED
        // (differences 2, 4 and 3).
        for (int Shift = 0; Shift < 24; Shift += 8) {
            if (Math.abs((C >> Shift & 0xFF) - (RGB >> Shift & 0xFF)) > 8) return false;
        }
        return true;
    }

    private boolean Until(Predicate<Bitmap> Test) {
        // Each round draws a fresh Shot, and only then idles 100 ms.
        for (long End = System.nanoTime() + 10_000_000_000L; System.nanoTime() < End; App.Idle(100)) {
            if (Test.test(Shot())) return true;
        }
        return false;
    }

    private void Touch(int Action, float[] P) {
        long Now = SystemClock.uptimeMillis();
        MotionEvent E = MotionEvent.obtain(Now, Now, Action, P[0], P[1], 0);
        ScreenView().dispatchTouchEvent(E);
        E.recycle();
    }

    @Test
    public void deviceScreenShowsAndKeepsUpdating() {
        Open();
        Bitmap First = Shot();
        assertTrue(Near(First, 10, 10, BACKGROUND));
        // First is taken before the wait and Second after it, so this checks two separate changes
        // rather than one late frame.
        assertTrue("the clock on the device moves on", Until(B -> !B.sameAs(First)));
        Bitmap Second = Shot();
        assertTrue("and again", Until(B -> !B.sameAs(Second)));
    }

    @Test
    public void tapReachesTheDeviceWhereItLanded() {
        Open();
        Bitmap Before = Shot();
        // Both points must start as background, so a cyan pixel afterwards comes from the tap and
        // an unchanged (120, 195) shows the mark stayed local.
        assertTrue(Near(Before, 100, 195, BACKGROUND) && Near(Before, 120, 195, BACKGROUND));
        Touch(MotionEvent.ACTION_DOWN, At(100, 195));
        App.Idle(100);
        Touch(MotionEvent.ACTION_UP, At(100, 195));
        assertTrue("the device marks the released tap there", Until(B -> Near(B, 100, 195, CYAN)));
        assertTrue("and nowhere else", Near(Shot(), 120, 195, BACKGROUND));
    }

    @Test
    public void deviceGoingAwayShowsTheDialogWhoseOkClosesTheScreen() throws Exception {
        Open();
        // Drop is reached by reflection and setAccessible, and takes the device id to end that
        // device's side of the session.
        Method Drop = Class.forName("com.p2p.pppp_api.StubDevice").getDeclaredMethod("Drop", String.class);
        Drop.setAccessible(true);
        Drop.invoke(null, DID);
        assertTrue(App.WaitFor("遠端裝置已中斷連線", 10000));
        // The dialog alone does not finish the screen; only tapping its OK button does.
        assertFalse(Screen.get().isFinishing());
        App.Tap("確定");
        assertTrue(Screen.get().isFinishing());
        assertFalse(App.Screen().contains("遠端裝置已中斷連線"));
    }

    @Test
    public void leavingTheScreenDisconnects() {
        Open();
        int Session = Controller.getSessionId();
        Screen.get().findViewById(R.id.backIv).performClick();
        assertTrue(Screen.get().isFinishing());
        Screen.pause().stop().destroy();
        // After leaving, PPCS_Check on the old session id returns -11.
        assertEquals("the session is closed", -11, PPCS_APIs.PPCS_Check(Session, new st_PPCS_Session()));
        assertEquals(VncConnectState.DISCONNECTED, Controller.getCurrentState());
        assertNull(DeviceService.getController());
        // The 2.5 s idle gives any late disconnect callback time to post a dialog before the
        // screen text is checked.
        App.Idle(2500);
        assertFalse("leaving raises no disconnect dialog", App.Screen().contains("中斷"));
    }
}
