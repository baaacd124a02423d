/*
 * Drives the app with AppDriver through login to the account page, reached from the group list's
 * header, and checks what that page shows and does. It covers the profile fields and the avatar
 * downloaded from the server, saving edits on leaving, and replacing the avatar from the album or
 * the camera. It also covers the policy documents per locale, logout, about and notifications.
 * Album picks go through the Photos provider, which serves whatever file the static Picked holds,
 * so Pick sets Picked and registers the provider before it delivers the result. OpenAccount,
 * Until, Shows and Code are static and take the driver as a parameter rather than reading the App
 * field. End clears the token-lifetime property and stops the driver after each test.
 */
package com.zalnetia.iot.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalnetia.iot.AppDriver;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SApplication;
import com.zalnetia.iot.TD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The account page, reached from the user icon at the left of the cloud group list's header. */
@RunWith(RobolectricTestRunner.class)
public class FragmentAccountTest {
    /**
     * Authority under which Photos is registered; Pick builds its content Uri from it, so the
     * app's queries and reads on that Uri reach Photos.
     */
    private static final String PHOTOS = "com.google.android.apps.photos.contentprovider";
    /**
     * Prefix that every document URL is expected to start with; each test appends the
     * language-specific path, such as "en/Privacy_Policy/Privacy_Policy_en.pdf".
     */
    private static final String VIEWER = "https://drive.google.com/viewerng/viewer?embedded=true&url=http://files.example/";
    /**
     * Static because Robolectric creates the Photos instance itself and its methods can reach the
     * file only through this field; Pick sets it before each pick.
     */
    private static File Picked;
    private AppDriver App;

    /**
     * Each test gets a fresh folder for the images it picks, removed when the test ends.
     */
    @Rule
    public TemporaryFolder Tmp = new TemporaryFolder();

    /** The photos app's provider as modern ones are: a display name and the content, no file path. */
    public static class Photos extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri U, String[] Cols, String S, String[] A, String O) {
            MatrixCursor C = new MatrixCursor(Cols);
            Object[] Row = new Object[Cols.length];
            // Every requested column is null except DISPLAY_NAME, which gets the picked file's
            // name. For example, a query for DISPLAY_NAME and _data yields the row
            // ["IMG_0001.jpg", null], so the app learns the name but no path and must read the
            // content.
            for (int I = 0; I < Cols.length; I++) Row[I] = Cols[I].equals(OpenableColumns.DISPLAY_NAME) ? Picked.getName() : null;
            // One row for any Uri, selection or sort order.
            C.addRow(Row);
            return C;
        }
        public ParcelFileDescriptor openFile(Uri U, String Mode) throws FileNotFoundException {
            // Opens the same file read-only whatever Uri or mode is asked for.
            return ParcelFileDescriptor.open(Picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * No MIME type is reported, and the write methods below change nothing.
         */
        public String getType(Uri U) { return null; }
        public Uri insert(Uri U, ContentValues V) { return null; }
        public int delete(Uri U, String S, String[] A) { return 0; }
        public int update(Uri U, ContentValues V, String S, String[] A) { return 0; }
    }

    @After
    public void End() {
        // Cleared before the early return, so the property is removed even when no driver was
        // started.
        System.clearProperty("stubs.tokenLifetime");
        if (App == null) return;
        App.Stop();
    }

    /**
     * Logs in as the demo user and taps the header's left icon. It returns once the email row
     * shows, and each wait is capped at 10 s with a failed wait failing the test.
     */
    static void OpenAccount(AppDriver App) {
        assertTrue(App.WaitFor("登入", 10000));
        App.Idle(1600);  // the welcome dialog stays up for 1.5 s, and Back would close it first
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("IMV_AH_Left");
        assertTrue(App.WaitFor("TV_ACC_Email: user@example.com", 10000));
    }

    static void Until(AppDriver App, BooleanSupplier Done) {
        // Deadline 10 s ahead on the monotonic clock; the loop lets the app run 50 ms at a time
        // between checks.
        long End = System.nanoTime() + 10_000_000_000L;
        while (!Done.getAsBoolean() && System.nanoTime() < End) App.Idle(50);
        // Checks once more after the loop, so a condition met just at the deadline still passes;
        // on failure the message is the screen dump.
        assertTrue(App.Screen(), Done.getAsBoolean());
    }

    /**
     * App.Find signals a missing text by throwing AssertionError, which is turned into false here
     * so Until can poll on it.
     */
    static boolean Shows(AppDriver App, String Text) {
        try {
            App.Find(Text);
            return true;
        } catch (AssertionError E) {
            return false;
        }
    }

    /** The reply code of a request sent straight to the cloud stand-in. */
    static String Code(AppDriver App, String Path, String... KeyValues) throws Exception {
        // Every request carries CheckTokenExpired set to "False".
        JSONObject Req = new JSONObject().put("CheckTokenExpired", "False");
        // KeyValues alternates keys and values, so Code(App, "/x", "token", T) adds token=T; an
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int I = 0; I < KeyValues.length; I += 2) Req.put(KeyValues[I], KeyValues[I + 1]);
        // Sends through the activity's SM and returns only the code its GetResCode reads from the
        // reply; the logout test expects "4" for the ended token.
        return App.Act.SM.GetResCode(App.Act.SM.SFetch(Path, Req, false));
    }

    private void Open() {
        App = new AppDriver();
        OpenAccount(App);
    }

    private void Until(BooleanSupplier Done) {
        Until(App, Done);
    }

    private String Avatar() {
        Drawable D = ((ImageView) App.Find("IMV_ACC_Icon")).getDrawable();
        // Gives the file path Robolectric recorded for the bitmap. A bitmap not made from a file
        // gives "null" through String.valueOf, and a drawable that is not a BitmapDrawable gives
        // "", so neither matches the path suffixes the tests wait for.
        return D instanceof BitmapDrawable ? String.valueOf(shadowOf(((BitmapDrawable) D).getBitmap()).getCreatedFromPath()) : "";
    }

    private static byte[] Image(String Format) throws Exception {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        // Encodes a blank 40×30 RGB image in the given format; these bytes are what the upload
        // checks compare against.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), Format, Out);
        return Out.toByteArray();
    }

    private IntentForResult Choose(String Source) {
        App.Tap("LN_ACC_Upload");
        assertTrue(App.WaitFor("選擇照片來源", 10000));
        App.Tap(Source);
        // Returns the next activity started for a result, or null when none was started, which the
        // camera test relies on.
        return shadowOf(App.Act).getNextStartedActivityForResult();
    }

    /** Picks Name in the photos app, which hands back its content Uri, in clip data too when Clip. */
    private byte[] Pick(String Name, boolean Clip) throws Exception {
        // A name ending in ".png" gets PNG bytes, and any other name gets JPEG.
        byte[] Bytes = Image(Name.endsWith(".png") ? "png" : "jpg");
        Picked = Tmp.newFile(Name);
        Files.write(Picked.toPath(), Bytes);
        // Registered before the result is delivered, so the Uri resolves when the app reads it.
        Robolectric.setupContentProvider(Photos.class, PHOTOS);
        IntentForResult Asked = Choose("相簿");
        assertEquals(Intent.ACTION_PICK, Asked.intent.getAction());
        // The file name sits in the middle of the path and the last segment is NONE, so the name
        // the avatar later ends with can only come from the DISPLAY_NAME column.
        Uri U = Uri.parse("content://" + PHOTOS + "/-1/1/" + Name + "/ORIGINAL/NONE");
        Intent Result = new Intent().setData(U).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With Clip the Uri is in both the data and the clip data; without it only in the data,
        // which albumPhotoWithoutClipDataReplacesTheAvatar covers.
        if (Clip) Result.setClipData(ClipData.newRawUri(null, U));
        // Delivers the pick to the activity as the picker's RESULT_OK reply to the exact intent it
        // sent.
        shadowOf(App.Act).receiveResult(Asked.intent, Activity.RESULT_OK, Result);
        return Bytes;
    }

    /** The stand-in took the upload as the user's image, and the page downloads it when opened again. */
    private void AssertUploaded(byte[] Sent) throws Exception {
        // Waits for the uploading notice to go before leaving, so the reopened page sees the
        // finished upload.
        Until(() -> !App.Screen().contains("圖片上傳中"));
        App.Back();
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("IMV_AH_Left");
        // After reopening, the avatar path ends with the server's name for the uploaded image, not
        // the local file's name, which shows it was downloaded again.
        Until(() -> Avatar().endsWith("/Account/images_upload_user-u-01-1.jpg"));
        // The downloaded file must hold exactly the bytes that were sent.
        assertArrayEquals(Sent, Files.readAllBytes(new File(Avatar()).toPath()));
    }

    /**
     * The App parameter hides the field, so the driver is reached as this.App.
     */
    private void Camera(boolean Feature, boolean App) {
        // FileProvider keeps its roots in a static, and each test has a files folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowPackageManager PM = shadowOf(this.App.Act.getPackageManager());
        // Feature sets whether the device reports a camera. App registers an activity with a
        // filter for IMAGE_CAPTURE in the DEFAULT category, which an implicit intent needs to
        // match it.
        PM.setSystemFeature(PackageManager.FEATURE_CAMERA, Feature);
        if (App) {
            ComponentName Cam = new ComponentName("com.android.camera", "com.android.camera.Camera");
            PM.addActivityIfNotPresent(Cam);
            IntentFilter F = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            F.addCategory(Intent.CATEGORY_DEFAULT);
            PM.addIntentFilterForActivity(Cam, F);
        }
    }

    /**
     * Taps the row, waits for the header to show Title, and returns the URL the page's WebView
     * loaded last.
     */
    private String Browse(String Key, String Title) {
        App.Tap(Key);
        assertTrue(App.WaitFor("TV_AH_Topic: " + Title, 10000));
        return shadowOf((WebView) App.Find("WBV_Main")).getLastLoadedUrl();
    }

    @Test
    public void headerUserIconOpensTheProfileWithItsAvatar() throws Exception {
        Open();
        String S = App.Screen();
        // Each field is matched with its trailing newline, so a longer value would not pass.
        assertTrue(S, S.contains("EDT_ACC_Name: 王小明\n") && S.contains("EDT_ACC_Nick: 小明\n") && S.contains("EDT_ACC_Phone: 0912-345-678\n"));
        Until(() -> Avatar().endsWith("/Account/images_user-u-01.png"));
        // The expected bytes are read from the server's image file, relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloudstub/images/user-u-01.png").toPath()), Files.readAllBytes(new File(Avatar()).toPath()));
    }

    @Test
    public void editedFieldsAreSavedOnLeaving() {
        Open();
        EditText Nick = (EditText) App.Find("EDT_ACC_Nick");
        // The nickname field takes no focus until its edit button is tapped.
        assertFalse(Nick.isFocusable());
        App.Tap("BT_ACC_Nick");
        assertTrue(Nick.isFocusable());
        App.Type("EDT_ACC_Nick", "  阿明 ");
        App.Back();
        assertTrue(App.Screen(), App.WaitFor("一號溫室", 10000));
        App.Tap("IMV_AH_Left");
        // Typed with surrounding spaces but expected trimmed, with the newline proving nothing
        // follows.
        assertTrue(App.WaitFor("EDT_ACC_Nick: 阿明\n", 10000));
    }

    @Test
    public void albumPhotoReplacesTheAvatar() throws Exception {
        Open();
        byte[] Sent = Pick("IMG_0001.jpg", true);
        // The picked image shows at once under its own name, before the upload finishes.
        Until(() -> Avatar().endsWith("/IMG_0001.jpg"));
        AssertUploaded(Sent);
    }

    @Test
    public void cameraPhotoReplacesTheAvatar() throws Exception {
        Open();
        Camera(true, true);
        IntentForResult Asked = Choose("相機");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Asked.intent.getAction());
        // The file Uri the app asked the camera to write to.
        Uri Output = Asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] Sent = Image("jpg");
        try (OutputStream OS = App.Act.getContentResolver().openOutputStream(Output)) {
            // Written through the content resolver, as the camera would, so the FileProvider Uri
            // must resolve for this test's files folder.
            OS.write(Sent);  // the camera app writes where it was told and returns no data
        }
        // A null data intent, so the app must take the photo from the output Uri.
        shadowOf(App.Act).receiveResult(Asked.intent, Activity.RESULT_OK, null);
        // The avatar is the local file named by the Uri's last segment.
        Until(() -> Avatar().endsWith("/" + Output.getLastPathSegment()));
        AssertUploaded(Sent);
    }

    @Test
    public void albumPhotoWithoutClipDataReplacesTheAvatar() throws Exception {
        Open();
        byte[] Sent = Pick("IMG_0005.jpg", false);
        Until(() -> Avatar().endsWith("/IMG_0005.jpg"));
        AssertUploaded(Sent);
    }

    @Test
    public void profileThatFailedToLoadIsNotSavedOnLeaving() {
        // Repeats OpenAccount's steps only as far as the group list, so the server address can
        // change before the account page loads.
        App = new AppDriver();
        assertTrue(App.WaitFor("登入", 10000));
        App.Idle(1600);
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        String Cloud = SApplication.MainUrl;
        // Loopback port 1, so the profile request fails to connect.
        SApplication.MainUrl = "http://127.0.0.1:1";  // the network is down while the profile loads
        App.Tap("IMV_AH_Left");
        assertTrue(App.WaitFor("網路連線失敗", 10000));
        // Restored before leaving, so any save on leaving would reach the server; the reopened
        // page must still show the stored name.
        SApplication.MainUrl = Cloud;
        App.Back();
        App.Back();
        assertTrue(App.WaitFor("一號溫室", 10000));
        App.Tap("IMV_AH_Left");
        assertTrue(App.Screen(), App.WaitFor("EDT_ACC_Name: 王小明\n", 10000));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseOpensTheSimplifiedDocuments() {
        Open();
        assertEquals(VIEWER + "Privacy_Policy/Privacy_Policy_chs.pdf", Browse("TV_ACC_Privacy", "隱私權政策"));
        App.Back();
        assertTrue(App.WaitFor("TV_ACC_Email", 10000));
        assertEquals(VIEWER + "Terms_of_Service/Terms_of_Service_chs.pdf", Browse("TV_ACC_Statement", "服務條款"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void otherLanguagesOpenTheEnglishDocuments() {
        Open();
        assertEquals(VIEWER + "en/Privacy_Policy/Privacy_Policy_en.pdf", Browse("TV_ACC_Privacy", "隱私權政策"));
        App.Back();
        assertTrue(App.WaitFor("TV_ACC_Email", 10000));
        assertEquals(VIEWER + "en/Terms_of_Service/Terms_of_Service_en.pdf", Browse("TV_ACC_Statement", "服務條款"));
    }

    @Test
    public void privacyAndStatementOpenTheirDocumentInTheWebPage() {
        Open();
        assertEquals(VIEWER + "en/Privacy_Policy/Privacy_Policy_en.pdf", Browse("TV_ACC_Privacy", "隱私權政策"));
        App.Back();
        assertTrue(App.WaitFor("TV_ACC_Email", 10000));
        assertEquals(VIEWER + "en/Terms_of_Service/Terms_of_Service_en.pdf", Browse("TV_ACC_Statement", "服務條款"));
    }

    @Test
    public void logoutAsksThenEndsTheTokenAndReturnsToLogin() throws Exception {
        Open();
        // The token is read before logout so it can be tried afterwards.
        String Token = TD.GetTokenInfo(App.Act.SM, "Token");
        App.Tap("TV_ACC_Logout");
        assertTrue(App.WaitFor("確定要登出嗎？", 10000));
        App.Tap("取消");
        assertTrue(App.Screen().contains("TV_ACC_Email"));
        App.Tap("TV_ACC_Logout");
        App.Tap("確定");
        assertTrue(App.WaitFor("BT_LG_Login", 10000));
        // The old token sent straight to the server now gets code "4".
        assertEquals("4", Code(App, "/api/project/list", "token", Token));
        // The saved password is emptied by logout.
        assertEquals("", App.Act.SM.SPReadStringData("Password"));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        Open();
        App.Tap("TV_ACC_AboutApp");
        assertTrue(App.WaitFor("TV_ABT_Version: version 2.0.8", 10000));
        assertTrue(App.Screen().contains("TV_AH_Topic: 關於"));
        App.Tap("IMV_AH_Left");
        assertTrue(App.WaitFor("TV_ACC_Email", 10000));
    }

    @Test
    public void notificationIconOpensTheNotifications() {
        Open();
        App.Tap("IMV_AH_Right2");
        assertTrue(App.WaitFor("TV_AH_Topic: 通知", 10000));
        assertTrue(App.WaitFor("TV_NF_Content: 溫度過高", 10000));
    }

    @Test
    public void refusedPicksAreNeitherShownNorSent() throws Exception {
        Open();
        // Waits for the server's avatar first, so the final check compares against it.
        Until(() -> Avatar().endsWith("images_user-u-01.png"));
        // A PNG pick is refused with a toast.
        Pick("IMG_0002.png", true);
        Until(() -> "僅支援.jpg .png檔".equals(ShadowToast.getTextOfLatestToast()));
        // An OK result with an empty intent carries no Uri and brings up the import-failed dialog.
        shadowOf(App.Act).receiveResult(Choose("相簿").intent, Activity.RESULT_OK, new Intent());
        Until(() -> Shows(App, "無法匯入照片"));
        App.Tap("確定");
        // A cancelled pick should do nothing.
        shadowOf(App.Act).receiveResult(Choose("相簿").intent, Activity.RESULT_CANCELED, null);
        // A fixed wait, since there is no change to wait for.
        App.Idle(500);
        assertTrue(Avatar().endsWith("images_user-u-01.png"));
        // Asks the server directly: the user's image is still the original, so none of the three
        // picks was uploaded.
        JSONObject Info = App.Act.SM.SFetch("/api/user/info/u-01", new JSONObject().put("token", TD.GetTokenInfo(App.Act.SM, "Token")), false);
        assertEquals("/images/user-u-01.png", Info.getJSONObject("user").getString("image"));
    }

    @Test
    public void cameraMissingOrWithoutAnAppIsReported() {
        Open();
        // No camera feature: the app shows a dialog instead of starting anything.
        Camera(false, false);
        Choose("相機");
        Until(() -> Shows(App, "您的裝置沒有相機功能"));
        App.Tap("確定");
        // A camera feature but no app that handles the capture intent: nothing is started, so
        // Choose returns null.
        Camera(true, false);
        assertEquals(null, Choose("相機"));
        Until(() -> Shows(App, "手機無安裝相機程式可用"));
    }

    @Test
    public void uploadTheCloudRefusesIsReported() throws Exception {
        // Token lifetime for the server, read through this system property; End clears it.
        System.setProperty("stubs.tokenLifetime", "2");
        Open();
        App.Idle(2500);  // the token the upload carries has ended; only requests through SFetch refresh it
        Pick("IMG_0004.jpg", true);
        Until(() -> Shows(App, "圖片上傳失敗"));
        assertFalse(App.Screen().contains("圖片上傳中"));
    }

    @Test
    public void anEmptyAddressLeavesTheWebPage() throws Exception {
        Open();
        FragmentManager FM = App.Act.getSupportFragmentManager();
        Fragment Before = FM.findFragmentById(R.id.LN_Frame);
        // Empty Title and GoURL are put into the activity's intent JSON before switching to the
        // web page layout.
        App.Act.GetIntentJOB().put("Title", "").put("GoURL", "");
        App.Act.ChangePage(R.layout.fragment_wbv);
        // The frame must hold a FragmentAccount that is a new instance, not the one shown before.
        Until(() -> FM.findFragmentById(R.id.LN_Frame) instanceof FragmentAccount && FM.findFragmentById(R.id.LN_Frame) != Before);
        assertTrue(App.WaitFor("TV_ACC_Email", 10000));
        App.Back();
        assertTrue(App.WaitFor("一號溫室", 10000));
    }
}
