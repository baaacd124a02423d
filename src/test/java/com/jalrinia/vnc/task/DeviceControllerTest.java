/*
 * Drives DeviceController directly over the P2P library and checks its RFB client rules: version
 * parsing, refusing a security type that asks for a password, Raw and Hextile decoding, and how a
 * lost session is reported. Each test connects C, or a subclass that closes the session at one
 * chosen step to force a failure. Disconnect codes land in Disconnects through the listener set in
 * Start. End clears the security property, detaches the listener and disconnects C.
 */
package com.jalrinia.vnc.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalrinia.vnc.constant.VncCode;
import com.jalrinia.vnc.constant.VncConnectState;
import com.jalrinia.vnc.constant.VncProtocolVersion;
import com.jalrinia.vnc.util.ByteUtil;
import com.p2p.pppp_api.PPCS_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** DeviceController's RFB rules against the stand-in device on channel 4. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceControllerTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh controller and an
     * empty list.
     */
    private final DeviceController C = new DeviceController("DEMO-000001-ABCDE", "DEMO-INIT-STRING-0001");
    private final List<VncCode> Disconnects = new ArrayList<>();

    @Before
    public void Start() {
        PPCS_APIs.PPCS_DeInitialize(); // the P2P library as at the app's start, whatever ran before
        // Codes are kept in order, so a test can assert both which code came and that it came only
        // once.
        C.setDisconnectListener((Id, Code) -> Disconnects.add(Code));
    }

    @After
    public void End() {
        // Cleared so a security type set by one test does not reach the next.
        System.clearProperty("stubs.vncSecurity");
        // Detached first, so the teardown's own disconnect adds nothing to the list.
        C.setDisconnectListener(null);
        C.disconnect();
    }

    @Test(timeout = 60000)
    public void versionsOfRfb3AreKnownAndTheClientAnswers33() {
        assertEquals(VncProtocolVersion.RFB_003_003, C.getProtocolVersion("RFB 003.003\n"));
        assertEquals(VncProtocolVersion.RFB_003_007, C.getProtocolVersion("RFB 003.007\n"));
        assertEquals(VncProtocolVersion.RFB_003_008, C.getProtocolVersion("RFB 003.008\n"));
        // Only 3.3, 3.7 and 3.8 written with three-digit fields are known; minor 005, major 004,
        // short fields and non-RFB text each give RFB_INVALID.
        for (String Text : new String[]{"RFB 003.005\n", "RFB 004.001\n", "RFB 3.8\n", "HTTP/1.1 200"}) {
            assertEquals(Text, VncProtocolVersion.RFB_INVALID, C.getProtocolVersion(Text));
        }
        // The device offers 3.8; it would go on with a security type list unless 3.3 was answered.
        C.connect();
        assertEquals(VncConnectState.CONNECTED, C.getCurrentState());
        // With no argument this gives the version the device offered, 3.8, and not the one the
        // client answered.
        assertEquals(VncProtocolVersion.RFB_003_008, C.getProtocolVersion());
        // The frame size comes from the ServerInit, and the bitmap matches it.
        assertEquals(320, C.getServerSetting().getWidth());
        assertEquals(240, C.getBitmap().getHeight());
    }

    @Test(timeout = 60000)
    public void aDeviceAskingForAPasswordIsRefused() {
        // Security type 2 is the password type, and connect must refuse it in the security step.
        System.setProperty("stubs.vncSecurity", "2");
        C.connect();
        assertEquals(List.of(VncCode.SECURITY_HANDSHAKE_ERROR), Disconnects);
        assertEquals(VncConnectState.DISCONNECTED, C.getCurrentState());
        // A refused connect also drops the session id, so it reads null rather than a stale id.
        assertNull(C.getSessionId());
    }

    @Test(timeout = 60000)
    public void rawAndHextileFramesDrawTheSamePicture() {
        C.connect();
        // A drag from the red area's edge: pressed there (yellow), released elsewhere (cyan). The
        // tile at the edge then holds three colours.
        assertEquals(VncCode.SUCCESS, C.sendPointerEvent(0, 150, 50));
        assertEquals(VncCode.SUCCESS, C.sendPointerEvent(1, 60, 110));
        // Until the client names its encodings the device sends Raw.
        assertTrue(C.sendPixelFormat() && C.requestFrameUpdate());
        // Type 0 is a FramebufferUpdate; its rectangle count is read next and handed to readFrame.
        assertEquals(Integer.valueOf(0), C.readMessageType());
        assertTrue(C.readFrame(C.readRectCount()));
        // Copied so that erasing and redrawing the shared bitmap for Hextile leaves the Raw
        // reference unchanged.
        Bitmap Raw = C.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(0xFFC83C3C, Raw.getPixel(30, 30));
        assertEquals(0xFF3CB45A, Raw.getPixel(200, 30));
        assertEquals(0xFF203048, Raw.getPixel(10, 10));
        assertEquals(0xFFFFE000, Raw.getPixel(150, 50));
        assertEquals(0xFF00E0FF, Raw.getPixel(60, 110));
        // For (7, 230) the expected colour is 7 × 0x030507 = 0x152331, made opaque.
        assertEquals(0xFF000000 | 7 * 0x030507, Raw.getPixel(7, 230));

        // updateFrame names Hextile first, so the device sends Hextile tiles: solid, two-coloured,
        // coloured subrectangles and raw ones (the band at the bottom).
        C.getBitmap().eraseColor(0);
        // updateFrame reports through a callback, and the one-element array lets the lambda store
        // the code.
        VncCode[] Got = new VncCode[1];
        C.updateFrame((Code, B) -> Got[0] = Code);
        assertEquals(VncCode.SUCCESS, Got[0]);
        Bitmap Hextile = C.getBitmap();
        for (int Y = 0; Y < 240; Y++) {
            // Setting Y to 170 skips rows 130 to 169 and still compares row 170.
            if (Y == 130) Y = 170; // the clock, which may have moved on
            for (int X = 0; X < 320; X++) {
                assertEquals(X + "," + Y, Raw.getPixel(X, Y), Hextile.getPixel(X, Y));
            }
        }
    }

    @Test(timeout = 60000)
    public void aSessionLostOtherwiseThanByTheDeviceIsReportedAsTheDevices() {
        C.connect();
        assertTrue(C.checkSession());
        // Tearing down the whole library ends the session without the device closing it, yet
        // checkSession still reports DISCONNECT_BY_DEVICE.
        PPCS_APIs.PPCS_DeInitialize();
        assertFalse(C.checkSession());
        assertEquals(List.of(VncCode.DISCONNECT_BY_DEVICE), Disconnects);
        assertEquals(VncConnectState.DISCONNECTED, C.getCurrentState());
        // A second check on the dead session returns false without a second report.
        assertFalse(C.checkSession());
        assertEquals(1, Disconnects.size());
    }

    @Test
    public void littleEndianEncodingsPutTheLowByteFirst() {
        // With false the low byte comes first; with true the high byte comes first.
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtil.fromInt16(0x1234, false));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, ByteUtil.fromInt(0x12345678, false));
        assertArrayEquals(new byte[]{0x12, 0x34}, ByteUtil.fromInt16(0x1234, true));
    }

    @Test(timeout = 60000)
    public void aSessionEndingBeforeTheDeviceNamesItsVersionFailsTheConnect() {
        // Closing just before the version exchange makes the handshake read from a closed session.
        DeviceController D = new DeviceController("DEMO-000001-ABCDE", "DEMO-INIT-STRING-0001") {
            @Override
            boolean protocolHandshake() {
                PPCS_APIs.PPCS_Close(getSessionId());
                return super.protocolHandshake();
            }
        };
        D.setDisconnectListener((Id, Code) -> Disconnects.add(Code));
        D.connect();
        assertEquals(List.of(VncCode.PROTOCOL_HANDSHAKE_ERROR), Disconnects);
        assertEquals(VncConnectState.DISCONNECTED, D.getCurrentState());
    }

    @Test(timeout = 60000)
    public void aSessionEndingBeforeTheServerInitFailsTheConnect() {
        // Closing here lets the version and security steps pass, so the failure shows up at the
        // init step as INIT_SETTING_ERROR.
        DeviceController D = new DeviceController("DEMO-000001-ABCDE", "DEMO-INIT-STRING-0001") {
            @Override
            boolean receiveServerInit() {
                PPCS_APIs.PPCS_Close(getSessionId());
                return super.receiveServerInit();
            }
        };
        D.setDisconnectListener((Id, Code) -> Disconnects.add(Code));
        D.connect();
        assertEquals(List.of(VncCode.INIT_SETTING_ERROR), Disconnects);
        assertEquals(VncConnectState.DISCONNECTED, D.getCurrentState());
    }

    @Test(timeout = 60000)
    public void aFrameCutShortByTheSessionEndingIsReportedAsFailed() {
        // The session ends after the first tile with subrectangles has its background filled.
        DeviceController D = new DeviceController("DEMO-000001-ABCDE", "DEMO-INIT-STRING-0001") {
            @Override
            public void onFillRect(int x, int y, int width, int height, byte[] pixels) {
                super.onFillRect(x, y, width, height, pixels);
                // Hextile tiles are 16 by 16, so this matches the second tile of the second row,
                // closed only after super has filled it.
                if (x == 16 && y == 16 && width == 16) PPCS_APIs.PPCS_Close(getSessionId());
            }
        };
        D.connect();
        VncCode[] Got = new VncCode[1];
        D.updateFrame((Code, B) -> Got[0] = Code);
        // D is not C, so End would not disconnect it; it is disconnected here, before the
        // assertion can fail.
        D.disconnect();
        assertEquals(VncCode.UPDATE_FRAME_FAIL, Got[0]);
    }
}
