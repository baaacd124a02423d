/*
 * Runs a VNC (RFB) client over a PPCS peer-to-peer session to one device and paints the remote
 * screen into an Android Bitmap. connect() initialises the P2P library and opens a session. init()
 * then writes a fixed packet on the firmware channel and does the RFB version and security
 * handshakes and the ServerInit exchange, which build serverSetting and bitmap. After that, each
 * updateFrame() sends encodings, pixel format and an update request, reads one framebuffer-update
 * message and draws its RAW or hextile rectangles into the same bitmap. All reads and writes share
 * the sessionId and currentState fields, so reads must follow the protocol's byte order exactly;
 * disconnect() clears sessionId and notifies the listener.
 */
package com.jalrinia.vnc.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import com.jalrinia.vnc.constant.EncodingType;
import com.jalrinia.vnc.constant.HexTileSubEncodingMask;
import com.jalrinia.vnc.constant.VncCode;
import com.jalrinia.vnc.constant.VncConnectState;
import com.jalrinia.vnc.constant.VncProtocolVersion;
import com.jalrinia.vnc.constant.VncSecurityResult;
import com.jalrinia.vnc.constant.VncSecurityType;
import com.jalrinia.vnc.model.P2pError;
import com.jalrinia.vnc.model.ServerSetting;
import com.jalrinia.vnc.model.SessionInfo;
import com.jalrinia.vnc.model.VncConnectResponse;
import com.jalrinia.vnc.model.VncDisconnectedListener;
import com.jalrinia.vnc.model.VncFrameListener;
import com.jalrinia.vnc.util.ByteUtil;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Data;

/**
 * Lombok supplies the setters used below, such as setCurrentState, setPassword and setSessionId;
 * where a getter is written by hand, Lombok does not generate its own.
 */
@Data
public class DeviceController {
    public static final String TAG = "DeviceController";

    public static final int MSG_ENABLE_EDIT = 0x2;

    public static final int MSG_LOG = 0x0;
    /**
     * Firmware channel
     */
    public static final byte CHANNEL_FIRMWARE = 2;
    /**
     * VNC channel
     */
    public static final byte CHANNEL_VNC = 4;

    /**
     * P2P library version as major.minor
     */
    private static final double P2P_API_VERSION = (PPCS_APIs.ms_verAPI >> 24 & 0xff)
            + (PPCS_APIs.ms_verAPI >> 16 & 0xff) * 0.1;

    /**
     * Flag to switch use tcp relay
     */
    public static final boolean ENABLE_TCP_RELAY = P2P_API_VERSION >= 4.1;

    public static final boolean ENABLE_CHECK_BUFFER_THREAD = false;

    public static final boolean ENABLE_INFO_CHECK = P2P_API_VERSION >= 3.5;

    public static final boolean ENABLE_STOP_TESTER = true;

    /**
     * Matches the RFB version banner: "RFB ", three digits, a dot, three digits, then any run of
     * newlines. For "RFB 003.008\n", group 1 is "003" and group 2 is "008"; any other trailing
     * text makes the whole match fail.
     */
    public static final Pattern protocolPattern = Pattern.compile("^RFB (\\d{3})\\.(\\d{3})\\n*$");

    /**
     * Null while no session is held. It can briefly hold a negative error code from PPCS_Connect,
     * and every PPCS read and write in this class passes it as the session handle.
     */
    public Integer sessionId;

    String deviceID;

    /**
     * Stored with a trailing zero byte added by the constructor and passed as bytes to
     * PPCS_Initialize.
     */
    String initString;

    /**
     * Read only by validatePassword; a null or empty value ends that method before anything is
     * read from the session.
     */
    String password;

    int mode;

    int threadNum;

    int sizeOption;

    int directionMode;

    /**
     * Set by protocolHandshake to the version the server announced; validatePassword reads it to
     * decide whether a failure reason string follows.
     */
    VncProtocolVersion protocolVersion;

    /**
     * Current connection state
     */
    VncConnectState currentState = VncConnectState.DISCONNECTED;

    /**
     * Assigned only after init() succeeds, so it stays unset for a failed connect.
     */
    SessionInfo sessionInfo;

    /**
     * Built by receiveServerInit. sendPixelFormat later forces its bits per pixel and depth to 24,
     * and every pixel decoder derives bytes per pixel as bitPerPixel >> 3, giving 3.
     */
    ServerSetting serverSetting;

    /**
     * ARGB_8888 with the server's framebuffer size. Rectangles are painted into this one instance,
     * and updateFrame hands the same object to each listener call, so pixels outside an update
     * keep their earlier values.
     */
    Bitmap bitmap;

    /**
     * Invoked by disconnect after the session is closed; any exception it throws is logged and
     * swallowed.
     */
    VncDisconnectedListener disconnectListener;

    /**
     * The appended '\0' makes the bytes given to PPCS_Initialize end with a zero byte. A null
     * initString argument yields the text "null" followed by that zero byte.
     */
    public DeviceController(String deviceId, String initString) {
        this.deviceID = deviceId;
        this.initString = initString + '\0';
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getInitString() {
        return initString;
    }

    public String getPassword() {
        return password;
    }

    public int getMode() {
        return mode;
    }

    public int getThreadNum() {
        return threadNum;
    }

    public int getSizeOption() {
        return sizeOption;
    }

    public int getDirectionMode() {
        return directionMode;
    }

    public VncProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public VncConnectState getCurrentState() {
        return currentState;
    }

    public ServerSetting getServerSetting() {
        return serverSetting;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public VncDisconnectedListener getDisconnectListener() {
        return disconnectListener;
    }

    /**
     * Init p2p
     */
    int initP2p() {
        // Locks on the same monitor as disconnect, so initialisation and session teardown never
        // run at once.
        synchronized (this) {
            if (initString == null) {
                return -1;
            }
            // Passes the library's result straight back: connect treats -2 as already initialised
            // and any other nonzero value as failure. getBytes uses the platform default charset.
            return PPCS_APIs.PPCS_Initialize(initString.getBytes());
        }
    }

    /**
     * Tries PPCS_Connect up to three times, passing the chosen byte as its second argument. Only
     * -3 leads to another try; any other negative id ends at once with state DISCONNECTED and
     * null. A good id is then checked with PPCS_Check, and a failing check closes the session and
     * returns null. Example: -3, -3, -3 exhausts the loop and ends in DISCONNECTED and null.
     */
    private SessionInfo getSessionInfo() {
        final byte channel = (byte) (ENABLE_TCP_RELAY ? 122 : 126);
        Integer result;
        // only error -3 is retried
        for (int i = 0; i < 3; i++) {
            // State goes to CONNECTING on each try; only connect() sets CONNECTED, and only after
            // init() succeeds.
            setCurrentState(VncConnectState.CONNECTING);
            sessionId = PPCS_APIs.PPCS_Connect(deviceID, channel, 0);

            // The negative code stays in the sessionId field; closeSession ignores negative ids,
            // so a later disconnect makes no PPCS_Close call for it.
            if (sessionId < 0) {
                Log.e(TAG, String.format("[getSessionInfo] failed, session id: %d, message: %s", sessionId, P2pError.getMessage(sessionId)));

                if (sessionId == -3) {
                    continue;
                }

                setCurrentState(VncConnectState.DISCONNECTED);
                return null;
            }
            st_PPCS_Session ppcs_session = new st_PPCS_Session();
            result = PPCS_APIs.PPCS_Check(sessionId, ppcs_session);

            if (result != 0) {
                Log.e(TAG, String.format("[connect] check p2p failed, session id: %d, ret: %d", sessionId, result));
                closeSession(sessionId);
                return null;
            }

            return new SessionInfo(sessionId, ppcs_session);
        }

        setCurrentState(VncConnectState.DISCONNECTED);
        return null;
    }

    /**
     * Guards updateFrame, sendPointerEvent and listenFirmware; any state other than CONNECTED,
     * including CONNECTING, counts as not connected.
     */
    boolean connected() {
        return VncConnectState.CONNECTED.equals(currentState);
    }

    public void disconnect() {
        disconnect(VncCode.DISCONNECT_BY_CLIENT);
    }

    /**
     * Closing and clearing sessionId happen under the lock, so when two threads race only the
     * first closes the session and notifies the listener; later calls see null and return
     * silently. The one-second wait in closeSession is spent holding the lock.
     */
    public void disconnect(VncCode vncCode) {
        synchronized (this) {
            if (sessionId == null) {
                return;
            }
            Log.d(TAG, String.format("[disconnect] session id: %d", sessionId));
            closeSession(sessionId);
            sessionId = null;
        }

        try {
            if (disconnectListener == null) {
                return;
            }
            disconnectListener.onDisconnected(deviceID, vncCode);
        } catch (Exception e) {
            Log.e(TAG, "[disconnect] dispatch event error: ", e);
        }
    }

    /**
     * Returns false without any call when no session is held. A nonzero PPCS_Check result tears
     * the session down and reports it through the listener with a code chosen by
     * getDisconnectCode.
     */
    public boolean checkSession() {
        if (sessionId == null) {
            return false;
        }
        st_PPCS_Session ppcsSession = new st_PPCS_Session();
        final int ret = PPCS_APIs.PPCS_Check(sessionId, ppcsSession);
        if (ret == 0) {
            return true;
        }
        Log.i(TAG, String.format("[checkSession] error, ret: %d", ret));
        disconnect(getDisconnectCode(ret));
        return false;
    }

    /**
     * Maps P2P error codes to a disconnect reason: -12 becomes DISCONNECT_BY_REMOTE and every
     * other code DISCONNECT_BY_DEVICE.
     */
    private VncCode getDisconnectCode(int ret) {
        VncCode vncCode;
        switch (ret) {
            case -12:
                vncCode = VncCode.DISCONNECT_BY_REMOTE;
                break;
            default:
                vncCode = VncCode.DISCONNECT_BY_DEVICE;
                break;
        }
        return vncCode;
    }

    /**
     * State becomes DISCONNECTED even for a negative id, which is then not closed. For a real id
     * it waits one second before PPCS_Close; a nonzero close result is only logged.
     */
    public void closeSession(int sessionId) {
        setCurrentState(VncConnectState.DISCONNECTED);
        if (sessionId < 0) {
            return;
        }
        sleep(1000L);
        final int ret = PPCS_APIs.PPCS_Close(sessionId);
        if (ret != 0) {
            Log.e(TAG, String.format("[closeSession] check p2p failed, session id: %d, ret: %d", this.sessionId, ret));
        }
    }

    /**
     * Returns false only when the wait is interrupted; zero or negative durations return true at
     * once without sleeping.
     */
    boolean sleep(long sleep) {
        try {
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
            return true;
        } catch (InterruptedException e) {
            Log.e(TAG, "sleep failed", e);
        }
        return false;
    }

    /**
     * Reads the server's 12-byte version banner, parses it, and replies with the text of the entry
     * getByValue returns for the smaller ordinal of RFB_003_003 and the received version. It
     * returns true whatever PPCS_Write reports, so only a failed read, an unknown banner or a
     * missing entry gives false.
     */
    boolean protocolHandshake() {
        Log.d(TAG, "[protocolHandshake] read");
        // 12 bytes with string like RFB 123.456\n
        final byte[] bytes = readBytes(12);
        if (bytes == null) {
            return false;
        }
        final String text = new String(bytes, StandardCharsets.UTF_8);
        Log.d(TAG, "[protocolHandshake] text:" + text);
        final VncProtocolVersion received = getProtocolVersion(text);
        if (VncProtocolVersion.RFB_INVALID.equals(received)) {
            return false;
        }
        protocolVersion = received;
        final Integer version = Math.min(VncProtocolVersion.RFB_003_003.ordinal(), protocolVersion.ordinal());
        if (VncProtocolVersion.getByValue(version) == null) {
            return false;
        }
        final String requestVersion = VncProtocolVersion.getByValue(version).getText();
        if (requestVersion == null) {
            return false;
        }
        final byte[] payload = requestVersion.getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, "[protocolHandshake] write reply: " + requestVersion);
        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, payload.length);
        Log.d(TAG, "[protocolHandshake] reply ret: " + ret);
        return true;
    }

    /**
     * Accepts only major version 3 with minor 3, 7 or 8. Traces: "RFB 003.008\n" gives
     * RFB_003_008; "RFB 003.005\n" and "RFB 004.000\n" give RFB_INVALID; null text or a banner
     * that fails the pattern gives RFB_INVALID before any parsing.
     */
    VncProtocolVersion getProtocolVersion(String text) {
        if (text == null) {
            return VncProtocolVersion.RFB_INVALID;
        }
        final Matcher matcher = protocolPattern.matcher(text);
        final boolean ok = matcher.matches();
        Log.d(TAG, String.format("[getProtocolVersion] value: %s, ok: %s", text, ok));

        if (!ok || matcher.groupCount() < 2) {
            return VncProtocolVersion.RFB_INVALID;
        }

        try {
            final String majorText = matcher.group(1);
            final String minorText = matcher.group(2);
            final Integer major = Integer.valueOf(majorText);
            final Integer minor = Integer.valueOf(minorText);
            Log.d(TAG, String.format("[getProtocolVersion] major: %d, minor: %d", major, minor));

            if (major == null || major != 3 || minor == null) {
                return VncProtocolVersion.RFB_INVALID;
            }

            VncProtocolVersion version;
            switch (minor) {
                case 3:
                    version = VncProtocolVersion.RFB_003_003;
                    break;
                case 7:
                    version = VncProtocolVersion.RFB_003_007;
                    break;
                case 8:
                    version = VncProtocolVersion.RFB_003_008;
                    break;
                default:
                    version = VncProtocolVersion.RFB_INVALID;
                    break;
            }

            return version;
        } catch (Exception e) {
            Log.e(TAG, "[getProtocolVersion] error: ", e);
            return null;
        }
    }

    /**
     * Reads one 4-byte security type, the single-value form RFB 3.3 uses, decoded by
     * ByteUtil.toInt with its flag set. NONE gives SUCCESS; an unknown or INVALID type gives
     * SECURITY_HANDSHAKE_ERROR; every other type, VNC_AUTH included, gives AUTH_TYPE_NOT_SUPPORT,
     * which init() reports as SECURITY_HANDSHAKE_ERROR.
     */
    VncCode securityHandshake() {
        Log.d(TAG, "[securityHandshake] read");

        // 4 bytes with int value
        final byte[] data = readBytes(4);
        if (data == null) {
            return VncCode.SECURITY_HANDSHAKE_ERROR;
        }
        final Integer authType = ByteUtil.toInt(data, true);
        Log.d(TAG, "[securityHandshake] auth type: " + authType);
        final VncSecurityType securityType = VncSecurityType.getByValue(authType);

        if (securityType == null || VncSecurityType.INVALID.equals(securityType)) {
            return VncCode.SECURITY_HANDSHAKE_ERROR;
        }

        if (VncSecurityType.NONE.equals(securityType)) {
            return VncCode.SUCCESS;
        }

        if (!VncSecurityType.VNC_AUTH.equals(securityType)) {
            return VncCode.AUTH_TYPE_NOT_SUPPORT;
        }

        // vnc auth is not supported either
        return VncCode.AUTH_TYPE_NOT_SUPPORT;
    }

    /**
     * Follows the VNC authentication exchange: read a 16-byte challenge, write the desHash
     * response, then read a 4-byte result. OK gives SUCCESS. For FAILED or MANY_ATTEMPTS on
     * protocol 3.8 or later, the 4-byte reason length and the reason text are read to drain them;
     * every result other than OK returns SECURITY_HANDSHAKE_ERROR.
     */
    VncCode validatePassword() {
        if (password == null || password.isEmpty()) {
            return VncCode.INVALID_PASSWORD;
        }
        final byte[] data = readBytes(16);
        if (data == null) {
            return VncCode.SECURITY_HANDSHAKE_ERROR;
        }
        final byte[] payload = desHash(data, password);
        if (payload == null) {
            return VncCode.SECURITY_HANDSHAKE_ERROR;
        }
        PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, payload.length);
        // 4 bytes with int value
        final byte[] resultBytes = readBytes(4);
        if (resultBytes == null) {
            return VncCode.SECURITY_HANDSHAKE_ERROR;
        }
        final VncSecurityResult securityResult = VncSecurityResult.getByValue(ByteUtil.toInt(resultBytes, true));
        if (VncSecurityResult.OK.equals(securityResult)) {
            return VncCode.SUCCESS;
        }
        if (VncSecurityResult.FAILED.equals(securityResult) || VncSecurityResult.MANY_ATTEMPTS.equals(securityResult)) {
            if (protocolVersion == null || protocolVersion.ordinal() < VncProtocolVersion.RFB_003_008.ordinal()) {
                return VncCode.SECURITY_HANDSHAKE_ERROR;
            }
            final byte[] dataBytes = readBytes(4);
            final Integer size = ByteUtil.toInt(dataBytes, true);
            readBytes(size);
        }
        return VncCode.SECURITY_HANDSHAKE_ERROR;
    }

    /**
     * Builds an 8-byte DES key from the password's ISO-8859-1 bytes: longer passwords are cut to
     * eight bytes and shorter ones are padded with zeros, so "abc" gives 'a', 'b', 'c' followed by
     * five zero bytes.
     */
    byte[] desHash(byte[] data, String text) {
        final byte[] passwordBytes = text.getBytes(StandardCharsets.ISO_8859_1);
        final byte[] key = new byte[8];
        for (int i = 0; i < 8; ++i) {
            if (i < passwordBytes.length) {
                key[i] = passwordBytes[i];
            } else {
                key[i] = 0;
            }
        }

        byte[] result = null;
        desKey(key, "");

        return result;
    }

    /**
     * Turns data into a hex string, Base64-decodes those characters and decrypts them with
     * DES/CBC, using the UTF-8 bytes of key both as key and IV. Any exception, including a key
     * shorter than the eight bytes DESKeySpec needs, is logged and yields null.
     */
    String desKey(byte[] data, String key) {
        String result;

        try {
            byte[] h_enc_data1 = ByteUtil.toHexString(data).getBytes();
            byte[] h_enc_data = Base64.decode(h_enc_data1, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            DESKeySpec dks = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = skf.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes(StandardCharsets.UTF_8));

            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] decryptedData = cipher.doFinal(h_enc_data);
            result = new String(decryptedData);
        } catch (Exception e) {
            Log.e(TAG, "[desKey] error: ", e);
            result = null;
        }

        return result;
    }

    /**
     * Uses the same bytes both as DES key material and, after hex and Base64 conversion, as the
     * ciphertext; any exception is logged and yields null.
     */
    String des(byte[] data) {
        try {
            byte[] h_enc_data1 = ByteUtil.toHexString(data).getBytes();
            byte[] h_enc_data = Base64.decode(h_enc_data1, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            DESKeySpec dks = new DESKeySpec(data);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = skf.generateSecret(dks);

            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedData = cipher.doFinal(h_enc_data);
            return new String(decryptedData);
        } catch (Exception e) {
            Log.e(TAG, "[des] error: ", e);
        }

        return null;
    }

    /**
     * Order matters because each step reads what the server sends after the previous one; && stops
     * at the first false, leaving later fields unread.
     */
    boolean initSettings() {
        return sendClientInit() &&
                receiveServerInit() &&
                receiveName();
    }


    /**
     * RFB ClientInit is a single shared-desktop flag byte, and 1 asks to share the desktop. The
     * method returns true whatever PPCS_Write reports.
     */
    boolean sendClientInit() {
        final byte[] payload = new byte[]{1};
        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, 1);
        Log.d(TAG, "[sendClientInit] ret: " + ret);
        return true;
    }

    /**
     * Parses RFB ServerInit: width and height as 16-bit values, then a 16-byte pixel format.
     * receiveName reads the name that follows. On success it replaces serverSetting and allocates
     * a fresh bitmap of that size.
     */
    boolean receiveServerInit() {
        // 2 bytes with int16 value for width
        Log.d(TAG, "[receiveServerInit] read width");
        final byte[] widthBytes = readBytes(2);
        if (widthBytes == null) {
            return false;
        }
        final int width = ByteUtil.toInt16(widthBytes, true);
        Log.d(TAG, "[receiveServerInit] width: " + width);

        // 2 bytes with int16 value for height
        Log.d(TAG, "[receiveServerInit] read height");
        final byte[] heightBytes = readBytes(2);
        if (heightBytes == null) {
            return false;
        }
        final int height = ByteUtil.toInt16(heightBytes, true);
        Log.d(TAG, "[receiveServerInit] height: " + height);

        // 16 bytes with data settings
        Log.d(TAG, "[receiveServerInit] read settings");
        byte[] payload = readBytes(16);
        if (payload == null) {
            return false;
        }

        // A byte index is enough because it only walks the 16-byte pixel-format block.
        byte index = 0;

        final byte bitPerPixel = payload[index++];
        final byte depth = payload[index++];
        final byte isBigEndian = payload[index++];
        final byte isTrueColor = payload[index++];
        final int redMax = ByteUtil.toInt16(payload, index, 2, true);
        index += 2;
        final int greenMax = ByteUtil.toInt16(payload, index, 2, true);
        index += 2;
        final int blueMax = ByteUtil.toInt16(payload, index, 2, true);
        index += 2;
        final byte redShift = payload[index++];
        final byte greenShift = payload[index++];
        // Only 13 of the 16 bytes are used; the last three are the pixel format's padding.
        final byte blueShift = payload[index];

        Log.d(TAG, String.format("[receiveServerInit] bit per pixel: %d, depth: %d, is big endian: %d, is true color: %d, red max: %d, green max: %d, blue max: %d, red shift: %d, green shift: %d, blue shift: %d",
                bitPerPixel, depth, isBigEndian, isTrueColor, redMax,greenMax, blueMax, redShift, greenShift, blueShift
        ));

        serverSetting = ServerSetting.builder()
                .width(width)
                .height(height)
                .bitPerPixel(bitPerPixel)
                .depth(depth)
                .isBigEndian(isBigEndian)
                .isTrueColor(isTrueColor)
                .redMax(redMax)
                .greenMax(greenMax)
                .blueMax(blueMax)
                .redShift(redShift)
                .greenShift(greenShift)
                .blueShift(blueShift)
                .build();

        // Android rejects a width or height of zero here with IllegalArgumentException, which
        // propagates out of connect.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return true;
    }

    /**
     * Reads the 4-byte name length, then that many bytes, and only logs the name. A null or
     * negative length returns false before the name read.
     */
    boolean receiveName() {
        // 4 bytes with int value
        Log.d(TAG, "[receiveName] read name length");
        byte[] data = readBytes(4);
        if (data == null) {
            return false;
        }
        final Integer size = ByteUtil.toInt(data, true);
        Log.d(TAG, "[receiveName] name length: " + size);
        if (size == null || size < 0) {
            return false;
        }

        Log.d(TAG, "[receiveName] read name");
        // read with bytes length = size
        data = readBytes(size);
        if (data == null) {
            return false;
        }
        Log.d(TAG, "[receiveName] name: " + new String(data, StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Sends SetEncodings, SetPixelFormat and FramebufferUpdateRequest in that order; each step
     * returns true whatever its write reports.
     */
    boolean startFrameBufferUpdate() {
        return sendEncoding() && sendPixelFormat() && requestFrameUpdate();
    }

    /**
     * RFB SetEncodings: message type 2, one padding byte, a 16-bit count of 2, then two 32-bit
     * encoding ids in preference order, hextile before raw, giving 1 + 1 + 2 + 4 + 4 = 12 bytes.
     */
    boolean sendEncoding() {
        int offset = 1;
        final byte[] payload = new byte[12];
        // should be 2
        payload[0] = 2;
        payload[offset++] = 0;
        // int16 number of encoding number
        byte[] bytes = ByteUtil.fromInt16(2, true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        // int32 value of HEX_TILE type
        bytes = ByteUtil.fromInt(EncodingType.HEX_TILE.getValue(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        payload[offset++] = bytes[2];
        payload[offset++] = bytes[3];
        // int32 value of RAW type
        bytes = ByteUtil.fromInt(EncodingType.RAW.getValue(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        payload[offset++] = bytes[2];
        payload[offset++] = bytes[3];

        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, payload.length);
        Log.d(TAG, "[sendEncoding] write bytes:" + Arrays.toString(payload));
        Log.d(TAG, "[sendEncoding] ret: " + ret);
        return true;
    }

    /**
     * RFB SetPixelFormat: message type 0, three padding bytes, then a 16-byte pixel format. The
     * server's format is echoed back except that bits per pixel and depth are first set to 24 in
     * serverSetting, which makes every later decoder use 24 >> 3 = 3 bytes per pixel.
     */
    boolean sendPixelFormat() {
        int offset = 1;
        final byte[] payload = new byte[20];
        // should be 0
        payload[0] = 0;
        payload[offset++] = 0;
        payload[offset++] = 0;
        payload[offset++] = 0;
        serverSetting.setBitPerPixel(24);
        serverSetting.setDepth(24);
        payload[offset++] = (byte)serverSetting.getBitPerPixel();
        payload[offset++] = (byte)serverSetting.getDepth();
        payload[offset++] = (byte)serverSetting.getIsBigEndian();
        payload[offset++] = (byte)serverSetting.getIsTrueColor();
        byte[] bytes = ByteUtil.fromInt16(serverSetting.getRedMax(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        bytes = ByteUtil.fromInt16(serverSetting.getGreenMax(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        bytes = ByteUtil.fromInt16(serverSetting.getBlueMax(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        payload[offset++] = (byte)serverSetting.getRedShift();
        payload[offset++] = (byte)serverSetting.getGreenShift();
        payload[offset++] = (byte)serverSetting.getBlueShift();

        // The pixel format's three trailing padding bytes, bringing the total to 4 + 16 = 20
        // bytes.
        payload[offset++] = 0;
        payload[offset++] = 0;
        payload[offset++] = 0;

        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, payload.length);
        Log.d(TAG, "[sendPixelFormat] write bytes:" + Arrays.toString(payload));
        Log.d(TAG, "[sendPixelFormat] ret: " + ret);
        return true;
    }

    /**
     * RFB FramebufferUpdateRequest for the whole screen: message type 3, then the incremental flag
     * set to 1, so the server need only send regions that changed. That flag relies on the bitmap
     * keeping earlier pixels. Layout: x and y at 0, width and height from serverSetting, 10 bytes
     * in all.
     */
    boolean requestFrameUpdate() {
        int offset = 1;
        final byte[] payload = new byte[10];
        // should be 3
        payload[0] = 3;
        payload[offset++] = 1;
        // int16 x-position 0
        payload[offset++] = 0;
        payload[offset++] = 0;
        // int16 y-position 0
        payload[offset++] = 0;
        payload[offset++] = 0;
        // int16 width of screen
        byte[] bytes = ByteUtil.fromInt16(serverSetting.getWidth(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        // int16 height of screen
        bytes = ByteUtil.fromInt16(serverSetting.getHeight(), true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];

        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, payload.length);
        Log.d(TAG, "[requestFrameUpdate] write bytes:" + Arrays.toString(payload));
        Log.d(TAG, "[requestFrameUpdate] ret: " + ret);
        return true;
    }

    /**
     * Masks with 0xFF so the type comes back unsigned, 0 to 255; null means the read failed.
     */
    Integer readMessageType() {
        Log.d(TAG, "[readMessageType] read message type");
        final byte[] data = readBytes(1);
        if (data == null) {
            return null;
        }
        int type = data[0] & 0xFF;
        Log.d(TAG, "[readMessageType] value:" + type);
        return type;
    }

    /**
     * A FramebufferUpdate has one padding byte after its type and then a 16-bit rectangle count;
     * the padding is read and dropped.
     */
    Integer readRectCount() {
        Log.d(TAG, "[readRectCount] read padding");
        // 1 bytes for padding
        readBytes(1);

        Log.d(TAG, "[readRectCount] read rect count");
        // 2 bytes with int16 value
        final byte[] data = readBytes(2);
        if (data == null) {
            return null;
        }
        final int rectCount = ByteUtil.toInt16(data, true);
        Log.d(TAG, "[readRectCount] rect count: " + rectCount);
        return rectCount;
    }

    /**
     * Allocates exactly size bytes and reads them on the VNC channel with a timeout argument of
     * -1. Negative sizes return null without reading, and only a negative read result counts as
     * failure.
     */
    byte[] readBytes(final int size) {
        if (size < 0) {
            return null;
        }
        final byte[] data = new byte[size];
        final int[] readSize = new int[]{size};

        int ret = PPCS_APIs.PPCS_Read(sessionId, CHANNEL_VNC, data, readSize, -1);
        if (isError(ret)) {
            return null;
        }
        return data;
    }

    /**
     * Each rectangle starts with a 12-byte header: 16-bit x, y, width and height, then a 32-bit
     * encoding id. Header arrays are reused across rectangles. A rectangle whose encoding
     * getByValue does not know is skipped after its header; one that runs past the framebuffer
     * stops the whole frame.
     */
    boolean readFrame(int rectCount) {
        final byte[] rectData = new byte[12];
        final int[] recSize = new int[]{rectData.length};
        // Bytes per pixel from the current setting; after sendPixelFormat this is 24 >> 3 = 3.
        final int size = ((byte)serverSetting.getBitPerPixel()) >> 3;
        int ret;

        for (int i = 0; i < rectCount; ++i) {
            ret = PPCS_APIs.PPCS_Read(sessionId, CHANNEL_VNC, rectData, recSize, -1);
            if (isError(ret)) {
                return false;
            }

            final int x = ByteUtil.toInt16(rectData, 0, 2, true);
            final int y = ByteUtil.toInt16(rectData, 2, 2, true);
            final int width = ByteUtil.toInt16(rectData, 4, 2, true);
            final int height = ByteUtil.toInt16(rectData, 6, 2, true);
            final int encodingValue = ByteUtil.toInt(rectData, 8, 4, true);
            // The long casts keep x + width from overflowing int. Example: on an 800-wide screen,
            // x 700 with width 200 reaches 900 and rejects the frame, while x 600 with width 200
            // reaches exactly 800 and passes.
            if (x < 0 || y < 0 || width < 0 || height < 0
                    || (long) x + width > serverSetting.getWidth()
                    || (long) y + height > serverSetting.getHeight()) {
                Log.e(TAG, String.format("[readFrame] rect out of frame, x: %d, y: %d, width: %d, height: %d", x, y, width, height));
                return false;
            }
            final EncodingType encodingType = EncodingType.getByValue(encodingValue);
            if (encodingType == null) {
                continue;
            }
            switch (encodingType) {
                case RAW:
                    updateForRaw(width, height, x, y, size);
                    break;
                case HEX_TILE:
                    updateForHexTile(width, height, x, y, size);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * RAW pixel data is width × height × bytes per pixel long, for example 100 × 50 × 3 = 15000
     * bytes. A failed read passes null, which onDrawRect rejects without drawing.
     */
    public void updateForRaw(final int width, final int height, final int x, final int y, final int size) {
        onDrawRect(x, y, width, height, readBytes(width * height * size));
    }

    /**
     * Decodes RFB hextile. The rectangle is walked in 16×16 tiles, left to right, then top to
     * bottom; edge tiles shrink, so width 40 gives tiles 16, 16 and 8 wide. Each tile begins with
     * a mask byte. Background and foreground are declared outside the loops, so a colour set in
     * one tile carries over to later tiles of this rectangle, as hextile requires. A failed mask
     * read throws IllegalStateException, which updateFrame turns into UPDATE_FRAME_FAIL.
     */
    public void updateForHexTile(final int width, final int height, final int x, final int y, final int size) {
        final byte[] data = new byte[1];
        final int[] dataSize = new int[]{data.length};

        byte[] background = null, foreground = null;

        // rect is split into tiles of 16x16 pixels
        for (int j = 0; j < height; j += 16) {
            for (int k = 0; k < width; k += 16) {
                final int w = Math.min(16, width - k);
                final int h = Math.min(16, height - j);

                if (isError(PPCS_APIs.PPCS_Read(sessionId, CHANNEL_VNC, data, dataSize, -1))) {
                    throw new IllegalStateException("[updateForHexTile] sub-encoding read failed");
                }
                final byte bitMask = data[0];
                // A raw tile carries w × h pixels directly and ignores all other mask bits.
                if ((bitMask & HexTileSubEncodingMask.RAW.getValue()) > 0) {
                    onDrawRect(x + k, y + j, w, h, readBytes(w * h * size));
                } else {
                    if ((bitMask & HexTileSubEncodingMask.BACKGROUND_SPEC.getValue()) > 0) {
                        background = readBytes(size);
                    }
                    if ((bitMask & HexTileSubEncodingMask.FOREGROUND_SPEC.getValue()) > 0) {
                        foreground = readBytes(size);
                    }

                    final int dx = x + k;
                    final int dy = y + j;
                    // The whole tile is painted with the background first; if no background has
                    // been sent yet in this rectangle, onFillRect gets null and draws nothing.
                    onFillRect(dx, dy, w, h, background);

                    if ((bitMask & HexTileSubEncodingMask.ANY_SUB_RECT.getValue()) > 0) {
                        // One byte of subrectangle count, read unsigned, so 0 to 255.
                        final int rectCount = readBytes(1)[0] & 0xFF;

                        if ((bitMask & HexTileSubEncodingMask.SUB_RECTANGLES_COLOR.getValue()) > 0) {
                            for (int l = 0; l < rectCount; ++l) {
                                final byte[] pixel = readBytes(size);
                                final byte[] xywh = readBytes(2);
                                // The first position byte holds x in its high nibble and y in its
                                // low nibble; the second holds width - 1 and height - 1. Example:
                                // 0x35 then 0x21 fills a 3×2 area at tile offset (3, 5).
                                onFillRect(dx + ((xywh[0] >> 4) & 0xF), dy + (xywh[0] & 0xF), ((xywh[1] >> 4) & 0xF) + 1, (xywh[1] & 0xF) + 1, pixel);
                            }
                        } else {
                            for (int l = 0; l < rectCount; ++l) {
                                final byte[] xywh = readBytes(2);
                                onFillRect(dx + ((xywh[0] >> 4) & 0xF), dy + (xywh[0] & 0xF), ((xywh[1] >> 4) & 0xF) + 1, (xywh[1] & 0xF) + 1, foreground);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A CopyRect body is a 4-byte source position; it is read and dropped, and nothing is drawn.
     */
    public void updateForCopyRect(final int width, final int height, final int x, final int y, final int size) {
        readBytes(4);
    }

    /**
     * Pixels are taken in groups of bytesPerPixel with blue, green and red at offsets 0, 1 and 2,
     * so bytesPerPixel must be at least 3. A null or short array is rejected whole. Pixels past
     * the right or bottom edge are skipped, but index still advances so later pixels stay aligned.
     */
    public void onDrawRect(final int x, final int y, final int width, final int height, final byte[] pixels) {
        final int size = serverSetting.getBitPerPixel() >> 3;

        if (pixels == null || pixels.length < width * height * size) {
            Log.d(TAG, String.format("[onDrawRect] invalid bytes, x: %d, y: %d, width: %d, height: %d, size: %d", x, y, width, height, pixels == null ? 0 : pixels.length));
            return;
        }
        int index = 0;
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                final int dx = x + j;
                final int dy = y + i;
                final int b = pixels[index] & 0xFF;
                final int g = pixels[index + 1] & 0xFF;
                final int r = pixels[index + 2] & 0xFF;
                index += size;
                final int pixel = Color.rgb(r, g, b);
                if (dx >= serverSetting.getWidth() || dy >= serverSetting.getHeight()) {
                    continue;
                }
                bitmap.setPixel(dx, dy, pixel);
            }
        }
    }

    /**
     * Uses only the first pixel's blue, green and red bytes as one colour and fills the area with
     * it, clipping at the framebuffer's right and bottom edges; null or short input draws nothing.
     */
    public void onFillRect(final int x, final int y, final int width, final int height, final byte[] pixels) {
        final int size = serverSetting.getBitPerPixel() >> 3;

        if (pixels == null || pixels.length < size) {
            Log.d(TAG, String.format("[onFillRect] invalid bytes, x: %d, y: %d, width: %d, height: %d, size: %d", x, y, width, height, pixels == null ? 0 : pixels.length));
            return;
        }

        int index = 0;
        final int b = pixels[index++] & 0xFF;
        final int g = pixels[index++] & 0xFF;
        final int r = pixels[index] & 0xFF;
        final int pixel = Color.rgb(r, g, b);
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                final int dx = x + j;
                final int dy = y + i;
                if (dx >= serverSetting.getWidth() || dy >= serverSetting.getHeight()) {
                    continue;
                }
                bitmap.setPixel(dx, dy, pixel);
            }
        }
    }


    /**
     * Writes a fixed packet on the firmware channel and the byte 1 on the VNC channel, only
     * logging both results, then runs the protocol handshake, the security handshake and
     * initSettings in that order. Any non-success from the security step is reported as
     * SECURITY_HANDSHAKE_ERROR, and validatePassword is not called in this sequence.
     */
    private VncCode init() {
        VncCode vncCode;

        // handshake
        byte[] bytes = ByteUtil.decodeHexString("afa5040001030701faa5");
        // send init msg
        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_FIRMWARE, bytes, bytes.length);
        Log.d(TAG, String.format("send hex string ret code: %s", ret));

        byte[] payload = new byte[]{1};
        int ret1 = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, 1);
        Log.d(TAG, String.format("send 0x01 ret code: %s", ret1));

        boolean ok;
        ok = protocolHandshake();
        if (!ok) {
            return VncCode.PROTOCOL_HANDSHAKE_ERROR;
        }
        vncCode = securityHandshake();
        if (!VncCode.SUCCESS.equals(vncCode)) {
            return VncCode.SECURITY_HANDSHAKE_ERROR;
        }
        ok = initSettings();
        if (!ok) {
            return VncCode.INIT_SETTING_ERROR;
        }

        return VncCode.SUCCESS;
    }

    /**
     * On an init() failure, disconnect(vncCode) closes the session and gives the listener the same
     * code that is returned. A null session from getSessionInfo returns EMPTY_SESSION_INFO with
     * the initialisation result, 0 or -2, and does not notify the listener. State becomes
     * CONNECTED only after every step succeeds.
     */
    public VncConnectResponse connect() {
        Log.d(TAG, "[connect] start");

        // init p2p, -2 means already initialized
        int ret = initP2p();
        if (ret == -2) {
            Log.d(TAG, "[connect] already initialized");
        } else if (ret != 0) {
            Log.d(TAG, String.format("[connect] failed, ret: %d", ret));
            return VncConnectResponse.error(VncCode.CONNECT_FAIL, ret);
        }

        // get p2p session
        SessionInfo sessionInfo = getSessionInfo();
        if (sessionInfo == null) {
            return VncConnectResponse.error(VncCode.EMPTY_SESSION_INFO, ret);
        }

        VncCode vncCode = init();
        if (!VncCode.isSuccess(vncCode)) {
            disconnect(vncCode);
            return VncConnectResponse.error(vncCode);
        }

        setCurrentState(VncConnectState.CONNECTED);
        this.sessionInfo = sessionInfo;

        return VncConnectResponse.success(this);
    }

    /**
     * Each call sends one update request and reads one server message. Any exception, such as the
     * one from a failed hextile read, becomes UPDATE_FRAME_FAIL. On success the listener gets the
     * shared bitmap, which later calls keep drawing into.
     */
    public void updateFrame(VncFrameListener frameListener) {
        if (frameListener == null) {
            return;
        }
        if (!connected()) {
            Log.d(TAG, "[updateFrame] device is not connected");
            frameListener.onResult(VncCode.CONNECT_FAIL, null);
            return;
        }
        try {
            if (!startFrameBufferUpdate()) {
                Log.d(TAG, "[updateFrame] request updating frame failed");
                frameListener.onResult(VncCode.REQUEST_FAIL, null);
                return;
            }
            if (VncCode.isSuccess(readImage())) {
                frameListener.onResult(VncCode.SUCCESS, bitmap);
                return;
            }

            frameListener.onResult(VncCode.UPDATE_FRAME_FAIL, null);
        } catch (Exception e) {
            Log.e(TAG, "[updateFrame] error: ", e);
            frameListener.onResult(VncCode.UPDATE_FRAME_FAIL, null);
        }
    }

    /**
     * Only message type 0, FramebufferUpdate, is read; any other type returns
     * INVALID_MESSAGE_TYPE, which updateFrame reports as UPDATE_FRAME_FAIL. The elapsed time is
     * logged only after the rectangles are read.
     */
    private VncCode readImage() {
        long startMillis = System.currentTimeMillis();
        // read message type
        final Integer messageType = readMessageType();
        if (messageType == null) {
            return VncCode.UPDATE_FRAME_FAIL;
        }

        // body only for message type 0
        if (messageType != 0) {
            return VncCode.INVALID_MESSAGE_TYPE;
        }

        // read rec count
        final Integer rectCount = readRectCount();
        if (rectCount == null) {
            return VncCode.UPDATE_FRAME_FAIL;
        }
        final boolean ok = readFrame(rectCount);
        final long millis = System.currentTimeMillis() - startMillis;
        Log.d(TAG, String.format("[updateFrame] millis: %d", millis));

        if (!ok) {
            return VncCode.UPDATE_FRAME_FAIL;
        }

        return VncCode.SUCCESS;
    }

    /**
     * Builds an RFB PointerEvent: message type 5, a button mask, then 16-bit x and y. Any action
     * other than ACTION_UP, such as ACTION_DOWN or ACTION_MOVE, sends mask 1 for button 1 held, so
     * a move drags; ACTION_UP sends 0 to release it.
     */
    public VncCode sendPointerEvent(int type, int x, int y) {
        if (!connected()) {
            Log.d(TAG, "[sendPointerEvent] device is not connected");
            return VncCode.DEVICE_NOT_CONNECTED;
        }

        byte[] bytes;
        int offset = 2;
        final byte[] payload = new byte[6];
        // should be 5
        payload[0] = 5;
        // value depends on type: 0 when type is 1, else 1
        payload[1] = 0;
        if (MotionEvent.ACTION_UP != type) {
            payload[1] = 1;
        }
        // 2 bytes for x position
        bytes = ByteUtil.fromInt16(x, true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];
        // 2 bytes for y position
        bytes = ByteUtil.fromInt16(y, true);
        payload[offset++] = bytes[0];
        payload[offset++] = bytes[1];

        Log.d(TAG, "[sendPointerEvent] write bytes:" + Arrays.toString(payload));
        final int ret = PPCS_APIs.PPCS_Write(sessionId, CHANNEL_VNC, payload, payload.length);

        // A write result of -2 is treated as success; every other negative result gives SEND_FAIL.
        if (isError(ret) && ret != -2) {
            Log.d(TAG, String.format("[connect] failed, ret: %d", ret));
            return VncCode.SEND_FAIL;
        }
        return VncCode.SUCCESS;
    }

    /**
     * Blocks in a loop while CONNECTED, receiving firmware-channel packets into a 1024-byte buffer
     * whose contents are not used. A negative receive disconnects with the code from
     * getDisconnectCode, so the method returns only after the session ends.
     */
    public void listenFirmware() {
        final byte[] data = new byte[1024];
        final int[] size = new int[]{data.length};

        while (connected()) {
            int ret = PPCS_APIs.PPCS_PktRecv(sessionId, CHANNEL_FIRMWARE, data, size, -1);
            if (ret < 0) {
                Log.i(TAG, String.format("[listenFirmware] session closed, ret: %d", ret));
                disconnect(getDisconnectCode(ret));
                break;
            }
        }
    }

    public void setDisconnectListener(VncDisconnectedListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    /**
     * Only negative values are errors; zero and positive results, such as byte counts, are treated
     * as success.
     */
    public static boolean isError(int ret) {
        return ret < 0;
    }
}
