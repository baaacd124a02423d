/*
 * Collects the app's shared helpers around a host activity or context. It provides JSON getters
 * that return defaults instead of throwing, queued toasts and SweetAlert dialogs posted to the
 * main thread, and a JSON POST client that caps the response size by free heap and refreshes the
 * token. It also covers shared-preference access, file and bitmap handling, and string, number and
 * time conversions. The UI, resource and view helpers go through Act, which only the CBMain
 * constructor sets, while preference, folder, package and network helpers use Con. SFetch tags its
 * result with an SResult field that GetFetchResult reads to decide success and to send the user to
 * the login page when the token is invalid.
 */
package com.zalnetia.iot.SFunc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SApplication;
import com.zalnetia.iot.TD;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMethods {
    /**
     * Context used by preferences, folder paths, package checks and connectivity; set by both the
     * CBMain and the Context constructor, left null by the no-arg one.
     */
    private Context Con;
    /**
     * Host activity behind toasts, dialogs, resource strings and screen and view helpers; only the
     * CBMain constructor sets it, so those helpers fail on instances built any other way.
     */
    private CBMain Act;
    /**
     * Reassigned on every preference call, so it only holds whichever instance was fetched last.
     */
    private SharedPreferences SPClient;
    /**
     * Name of the single preferences file that every SP* method reads and writes.
     */
    private static final String SPKey = "Nextgentek";
    //以下是Toast顯示的方法
    private static Toast Tos = null;
    /**
     * Static queue drained by DebugToastShower, so it is shared by every instance of this class.
     */
    private static ArrayList<String> DebugTosAL = new ArrayList<>();
    /**
     * Per-instance toast queue: UIToast appends on the caller's thread, and a main-thread runnable
     * removes the head after showing it.
     */
    private ArrayList<String> ToastBuffer = new ArrayList<>();
    /**
     * Each flag stops a second drain thread from starting while one is still looping; the thread
     * clears it in its finally block.
     */
    private boolean ToastShowerRun = false,DebugToastShowerRun = false;
    //以下是SWToast的方法
    private static boolean SADShowing = false;
    /**
     * Last dialog shown by SWToast from this instance; it is replaced on the next call.
     */
    private SweetAlertDialog SAD;
    /**
     * Progress dialog managed by SProgressDialog; it is null whenever no progress dialog is
     * pending or visible.
     */
    public SweetAlertDialog NPGSDialog;

    /**
     * Leaves Act and Con null, so only helpers that touch neither, such as the JSON getters and
     * the string and number conversions, work on this instance.
     */
    public SMethods(){}

    /**
     * The activity serves as both Act and Con, which enables every helper.
     */
    public SMethods(CBMain Actin){
        Act = Actin;
        Con = Actin;
    }

    /**
     * Act stays null, so only context-based helpers work on this instance.
     */
    public SMethods(Context Conin) {
        Con = Conin;
    }

    /**
     * Every exception is swallowed, so a missing key, a non-boolean value or a null JOB all yield
     * false.
     */
    public boolean JSONBoolGetter(JSONObject JOB,String Key){
        boolean Value = false;
        try{
            Value = JOB.getBoolean(Key);
        }catch (Exception E){}
        return Value;
    }

    public String JSONStrGetter(JSONObject JOB, String Key){
        return JSONStrGetter(JOB,Key,"");
    }

    /**
     * Returns InitVal when JOB is null, the key is missing or the value is empty. Otherwise the
     * value is trimmed, e.g. " abc " gives "abc", and "" with InitVal "x" gives "x".
     */
    public String JSONStrGetter(JSONObject JOB, String Key, String InitVal) {
        if (JOB == null)
            return InitVal;

        try {
            String Val = JOB.getString(Key);
            if (Val.length() > 0)
                InitVal = Val;
        } catch (Exception ex) {
            // Lookup failures are only printed; the default still flows to the trimmed return.
            ex.printStackTrace();
        }

        return InitVal.trim();
    }

    /**
     * A null array or an out-of-range Pos gives "".
     */
    public String JSONStrGetter(JSONArray JA, int Pos) {
        if (JA == null)
            return "";

        String Val = "";
        try {
            Val = JA.getString(Pos);
        } catch (Exception E) {
        }

        return Val.trim();
    }


    /**
     * Defaults to -1 so that callers can tell a missing key from a real zero.
     */
    public int JSONIntGetter(JSONObject JOB, String Key) {
        return JSONIntGetter(JOB,Key,-1);
    }

    /**
     * Tries getInt first and, if that throws, parses the string form. If both fail, InitValue is
     * returned unchanged, e.g. a value of "abc" yields InitValue.
     */
    public int JSONIntGetter(JSONObject JOB, String Key,int InitValue) {
        try {
            InitValue = JOB.getInt(Key);
        }catch (Exception E){
            try{
                InitValue = Integer.parseInt(JOB.getString(Key));
            }catch (Exception EX){}
        }
        return InitValue;
    }

    /**
     * The double is narrowed to float, and 0 is returned when neither the numeric read nor the
     * string parse succeeds.
     */
    public float JSONFloatGetter(JSONObject JOB,String Key){
        float Value = 0;
        try{
            Value = (float)JOB.getDouble(Key);
        }catch (Exception E){
            try{
                Value = Float.parseFloat(JOB.getString(Key));
            }catch (Exception ex){}
        }
        return Value;
    }

    /**
     * Parses the string form, so a value such as "12.5" fails parseLong and gives 0.
     */
    public long JSONLongGetter(JSONObject JOB,String Key){
        long Value = 0;
        try{
            Value = Long.parseLong(JOB.getString(Key));
        }catch (Exception E){}
        return Value;
    }

    /**
     * Parses the string form; anything unparsable or missing gives 0.
     */
    public double JSONDoubleGetter(JSONObject JOB,String Key){
        double Value = 0;
        try{
            Value = Double.parseDouble(JOB.getString(Key));
        }catch (Exception E){}
        return Value;
    }

    /**
     * Never returns null: a missing key, a non-array value or a null JOB all give a new empty
     * array.
     */
    public JSONArray JAGetter(JSONObject JOB, String Key) {
        JSONArray JA;
        try {
            JA = JOB.getJSONArray(Key);
        } catch (Exception E) {
            JA = new JSONArray();
        }
        return JA;
    }

    /**
     * A malformed or null string gives an empty array instead of an exception.
     */
    public JSONArray JAGetter(String JAStr) {
        JSONArray JA;
        try {
            JA = new JSONArray(JAStr);
        } catch (Exception E) {
            JA = new JSONArray();
        }
        return JA;
    }

    /**
     * A malformed or null string gives an empty object.
     */
    public JSONObject JOBGetter(String JOBStr) {
        JSONObject JOB;
        try {
            JOB = new JSONObject(JOBStr);
        } catch (Exception E) {
            JOB = new JSONObject();
        }
        return JOB;
    }

    /**
     * Unlike the other JOBGetter overloads, this one defaults to null on a missing key.
     */
    public JSONObject JOBGetter(JSONObject RJOB, String Key){
        return JOBGetter(RJOB,Key,true);
    }

    /**
     * ReturnNull chooses between null and an empty object when the key is missing or is not an
     * object.
     */
    public JSONObject JOBGetter(JSONObject RJOB, String Key,boolean ReturnNull){
        JSONObject JOB;

        try{
            JOB = RJOB.getJSONObject(Key);
        }catch (Exception E){
            JOB = ReturnNull ? null : new JSONObject();
        }

        return JOB;
    }

    /**
     * A null array, a bad index or a non-object element gives an empty object.
     */
    public JSONObject JOBGetter(JSONArray JA, int Pos) {
        JSONObject JOB;
        try {
            JOB = JA.getJSONObject(Pos);
        } catch (Exception E) {
            JOB = new JSONObject();
        }
        return JOB;
    }

    /**
     * Failures of put, including a null JOB, are silently ignored.
     */
    public void JOBValueAdder(JSONObject JOB,String Key,String Value){
        try{
            JOB.put(Key,Value);
        }catch (Exception E){}
    }

    /**
     * Searches the serialized JSON text for the quoted keyword. This matches a string element or
     * an object key at any nesting depth, e.g. ["a",{"b":1}] contains "b".
     */
    public boolean JAContains(JSONArray DataJA, String KeyWord) {
        if (DataJA.toString().contains("\"" + KeyWord + "\""))
            return true;

        return false;
    }

    /**
     * Any failure, such as a null Act or an unknown ID, drops the toast silently.
     */
    public void UIToast(int StringID) {
        try {
            UIToast(Act.getResources().getString(StringID));
        } catch (Exception E) {
        }
    }

    public void UIToast(final String ToastMsg) {
        try {
            // At most four messages wait at a time; further ones are discarded until the queue
            // drains.
            if (ToastBuffer.size() < 4) {
                ToastBuffer.add(ToastMsg);
                ToastShower();
            }
        } catch (Exception E) {
            DebugToast("UIToast\n" + E.getMessage());
        }
    }

    /**
     * A background thread posts one runnable to the main looper every 1200 ms. Each runnable shows
     * the head of ToastBuffer and then removes it, and the loop ends once the main thread has
     * emptied the queue.
     */
    private void ToastShower() {
        if (!ToastShowerRun) {
            ToastShowerRun = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (ToastBuffer.size() > 0) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    Toast.makeText(Act, ToastBuffer.get(0), Toast.LENGTH_SHORT).show();
                                    ToastBuffer.remove(0);
                                } catch (Exception EX) {
                                }
                            });
                            sleep(1200);
                        }
                    } catch (Exception E) {
                        DebugToast("UIToast\n" + E.getMessage());
                    } finally {
                        // Resetting the flag in finally lets the next UIToast start a fresh drain
                        // thread even after an exception.
                        ToastShowerRun = false;
                    }
                }
            }.start();
        }
    }

    public void DebugToast(String FuncName, String Msg) {
        DebugToast(FuncName + "\n" + Msg);
    }

    /**
     * Has an empty body, so every message routed here, including the error reports from this
     * class, is discarded.
     */
    public void DebugToast(String ToastMsg) {
    }

    /**
     * Uses the same drain pattern as ToastShower, but over the static DebugTosAL and with 1100 ms
     * between posts.
     */
    private void DebugToastShower() {
        if (!DebugToastShowerRun) {
            DebugToastShowerRun = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (DebugTosAL.size() > 0) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    Toast.makeText(Act, DebugTosAL.get(0), Toast.LENGTH_SHORT).show();
                                    DebugTosAL.remove(0);
                                } catch (Exception EX) {
                                }
                            });
                            sleep(1100);
                        }
                    } catch (Exception E) {
                    } finally {
                        DebugToastShowerRun = false;
                    }
                }
            }.start();
        }
    }

    /**
     * Defaults to a warning dialog with no content that closes itself after 2500 ms.
     */
    public void SWToast(String Title) {
        SWToast(Title, "", SweetAlertDialog.WARNING_TYPE);
    }

    public void SWToast(int TitleID) {
        SWToast(TitleID, SweetAlertDialog.WARNING_TYPE);
    }

    /**
     * A failed resource lookup means no dialog is shown.
     */
    public void SWToast(int TitleID, int Type) {
        try {
            SWToast(Act.getResources().getString(TitleID), Type);
        } catch (Exception E) {
        }
    }

    public void SWToast(String Title, int Type) {
        SWToast(Title, "", Type);
    }

    public void SWToast(String Title, String Content, int Type) {
        SWToast(Title, Content, Type, 2500);
    }

    /**
     * IDStr runs on the caller's thread before the dialog code, so an unknown ID throws to the
     * caller instead of being caught inside.
     */
    public void SWToast(int TitleID, String Content, int Type) {
        SWToast(IDStr(TitleID), Content, Type, 2500, null);
    }

    public void SWToast(int TitleID, int ContentID, int Type) {
        SWToast(IDStr(TitleID), IDStr(ContentID), Type, 2500, null);
    }

    public void SWToast(String Title, String Content, int Type, int ShowMillis) {
        SWToast(Title, Content, Type, ShowMillis, null);
    }

    public void SWToast(String Title, String Content, int Type, SweetAlertDialog.OnSweetClickListener clickListener) {
        SWToast(Title, Content, Type, 2500, clickListener);
    }

    /**
     * Runs on the UI thread. If any instance's dialog is showing, the request is dropped, not
     * queued. Otherwise it replaces this instance's dialog and shows it, and a positive ShowMillis
     * dismisses it after that delay, while 0 keeps it open until the user closes it.
     */
    public void SWToast(String Title, String Content, int Type, int ShowMillis, SweetAlertDialog.OnSweetClickListener clickListener) {
        Act.runOnUiThread(() -> {
            try {
                if (SADShowing)
                    return;

                if (SAD != null && SAD.isShowing()) {
                    SAD.dismiss();
                    SAD = null;
                }

                SAD = new SweetAlertDialog(Act, Type);
                SAD.setTitleText(Title);
                if (Content.length() > 0) {
                    SAD.showContentText(true);
                    SAD.setContentText(Content);
                }
                SAD.setCancelable(true);
                SAD.showCancelButton(false);
                SAD.showContentText(false);
                SAD.setConfirmText(IDStr(R.string.CM_Hint_OK));
                // The listener fires both on user dismissal and on the delayed dismiss, clearing
                // the static flag so the next request can show.
                SAD.setOnDismissListener(dialogInterface -> SADShowing = false);
                SAD.setConfirmClickListener(clickListener);
                SAD.show();
                SADShowing = true;
                if (ShowMillis > 0)
                    new Handler().postDelayed(SAD::dismissWithAnimation, ShowMillis);
            } catch (Exception e) {
                DebugToast("SWToast\n" + e.getMessage());
            }
        });
    }

    //以下是SProgressDialog的方法
    public void SProgressDialog(boolean Show, int StringID) {
        // Resolves the string through Act; failures are reported only through DebugToast.
        try {
            SProgressDialog(Show, Act.getResources().getString(StringID));
        } catch (Exception E) {
            DebugToast("SProgressDialog\n" + E.getMessage());
        }
    }

    /**
     * Hides the progress dialog; the message is unused on the hide path.
     */
    public void SProgressDialog() {
        SProgressDialog(false, "");
    }

    /**
     * Not wrapped in try, so an unknown ID throws to the caller.
     */
    public void SProgressDialog(int StringID) {
        SProgressDialog(Act.getResources().getString(StringID));
    }

    public void SProgressDialog(String Msg) {
        SProgressDialog(true, Msg);
    }

    public void SProgressDialog(boolean Show, String Msg) {
        // The 2000 ms delay means a hide issued before it elapses cancels the show, because the
        // hide path nulls NPGSDialog and the delayed runnable then finds null.
        SProgressDialog(Show, Msg, 2000);
    }

    public void SProgressDialog(boolean Show, int StringID, int DelayShowMillis) {
        try {
            SProgressDialog(Show, Act.getResources().getString(StringID), DelayShowMillis);
        } catch (Exception E) {
            DebugToast("SProgressDialog\n" + E.getMessage());
        }
    }

    public void SProgressDialog(boolean Show, String Msg, int DelayShowMillis) {
        SProgressDialog(Show, Msg, DelayShowMillis,false);
    }

    /**
     * Show creates a new dialog when none is visible and shows it after DelayShowMillis, or
     * retitles the visible one. Hide drops a pending dialog at once, or dismisses a visible one
     * after 500 ms.
     */
    public void SProgressDialog(final boolean Show, final String Msg, final int DelayShowMillis,final boolean CancelAble) {
        try {
            Act.runOnUiThread((() -> {
                try {
                    if (Show) {
                        // A created but not yet shown dialog counts as not showing, so a second
                        // Show inside the delay replaces it with a new dialog.
                        if (NPGSDialog == null || !NPGSDialog.isShowing()) {
                            NPGSDialog = new SweetAlertDialog(Act, SweetAlertDialog.PROGRESS_TYPE);
                            NPGSDialog.setTitleText(Msg);
                            NPGSDialog.setCancelable(CancelAble);
                            NPGSDialog.setCanceledOnTouchOutside(CancelAble);
                            if (NPGSDialog != null && !NPGSDialog.isShowing())
                                new Handler(Act.getMainLooper()).postDelayed(() -> {
                                    try {
                                        // Re-reads the field at run time, so the show is skipped
                                        // if a hide has nulled the field, and a dialog that
                                        // replaced it in the meantime is shown instead.
                                        if (NPGSDialog != null && !NPGSDialog.isShowing()) {
                                            NPGSDialog.show();
                                        }
                                    } catch (Exception ex) {
                                    }
                                }, DelayShowMillis);
                        } else {
                            if (NPGSDialog != null) {
                                if (NPGSDialog.isShowing()) {}
                                // A dialog that is already visible only gets the new title.
                                NPGSDialog.setTitleText(Msg);
                            }
                        }
                    }else {
                        // Nothing is visible, so dropping the reference is enough to make any
                        // pending delayed show skip.
                        if (NPGSDialog == null || !NPGSDialog.isShowing()) {
                            NPGSDialog = null;
                        } else {
                            // The visible dialog is dismissed after 500 ms. A Show arriving within
                            // that window only retitles it, since it still counts as showing, and
                            // it is then dismissed anyway.
                            new Handler(Act.getMainLooper()).postDelayed(() -> {
                                try {
                                    if (NPGSDialog != null && NPGSDialog.isShowing()) {
                                        NPGSDialog.dismissWithAnimation();
                                        NPGSDialog = null;
                                    }
                                } catch (Exception ex) {
                                }
                            }, 500);
                        }
                    }
                }catch (Exception E){
                    DebugToast("SProgressDialog\n"+E.getMessage());
                }
            }));
        }catch (Exception E){
            DebugToast("SProgressDialog\n"+E.getMessage());
        }
    }

    public String SPReadStringData(String Name) {
        SPClient = Con.getSharedPreferences(SPKey, Context.MODE_PRIVATE);
        // Returns "" when the name has never been saved.
        return SPClient.getString(Name, "");
    }

    public boolean SPSaveStringData(String Name, String Data) {
        SPClient = Con.getSharedPreferences(SPKey, Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether the write reached storage.
        return SPClient.edit().putString(Name, Data).commit();
    }

    public void SPClearStringData(String Name) {
        SPClient = Con.getSharedPreferences(SPKey, Context.MODE_PRIVATE);
        // apply writes asynchronously and gives no result.
        SPClient.edit().remove(Name).apply();
    }

    public String IDStr(int StrID) {
        // Throws when Act is null or the ID is unknown; callers here rely on their own try blocks.
        return Act.getResources().getString(StrID);
    }

    public String GetDateStr(int Year, int Month, int Day) {
        // Month is zero-based as in Calendar.MONTH, so (Y, 0, 5) gives "Y/1/5"; GetDateToMillis
        // reverses this.
        return Year + "/" + (Month + 1) + "/" + Day;
    }

    /**
     * Parses "Y/M/D" with a one-based month in local time. DayStart picks 00:00:01 and otherwise
     * 23:59:59. Calendar.set leaves the millisecond field of the current instant in place, and
     * malformed input returns 0.
     */
    public long GetDateToMillis(String DateStr, boolean DayStart) {
        long LongMillis = 0;
        try {
            String[] AllStr = DateStr.split("/");
            int Year = Integer.parseInt(AllStr[0]);
            int Month = Integer.parseInt(AllStr[1]) - 1;
            int Day = Integer.parseInt(AllStr[2]);
            Calendar mCal = Calendar.getInstance();
            if (DayStart)
                mCal.set(Year, Month, Day, 0, 0, 1);
            else
                mCal.set(Year, Month, Day, 23, 59, 59);
            LongMillis = mCal.getTimeInMillis();
        } catch (Exception w) {
        }
        return LongMillis;
    }

    public JSONObject SFetch(String APIUrl, JSONObject JOB) {
        // Shows error dialogs by default.
        return SFetch(APIUrl, JOB,true);
    }

    /**
     * POSTs JOB as UTF-8 JSON to SApplication.MainUrl plus APIUrl and parses a 200 response as
     * JSON. On every path it returns an object whose SResult is FetchSuccess, OverFlow or
     * Exception. Inside this method Con is the local connection, which shadows the Context field.
     */
    public JSONObject SFetch(String APIUrl, JSONObject JOB,boolean ErrorAlert) {
        JSONObject ResultJOB = new JSONObject();
        String Url = SApplication.MainUrl + APIUrl;
        HttpURLConnection Con = null;
        ByteArrayOutputStream baos = null;
        try {
            // Unless the body carries CheckTokenExpired equal to "False", the expiry check runs,
            // and an expired token triggers a refresh and puts the stored token into the body. A
            // null JOB fails here and is tagged Exception by the generic catch.
            if(!JSONStrGetter(JOB,"CheckTokenExpired").equals("False") && TokenExpiredChecker())
                JOB.put("token",TD.GetTokenInfo(this,"Token"));
            URL url = new URL(Url);
            Con = (HttpURLConnection) url.openConnection();
            Con.setRequestMethod("POST");
            Con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            Con.setRequestProperty("Accept", "application/json");
            Con.setReadTimeout(30000);
            Con.setConnectTimeout(30000);
            Con.setDoOutput(true);
            Con.setDoInput(true);

            OutputStream os = Con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(JOB.toString());
            writer.flush();
            // Reading the status code completes the request; error statuses are handled without
            // reading the error stream.
            int HttpResult = Con.getResponseCode();

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                InputStream is = Con.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stop reading once the response would use up most of the free heap
                long FreeMemorySize = Runtime.getRuntime().freeMemory();
                // Example: with 10,000,000 bytes free, the target is 9,900,000 and the GC mark is
                // 9,500,000. On first reaching the mark, a single GC runs and the target becomes
                // the current size plus 95% of the heap then free; reaching the target stops
                // reading. The zero checks keep a reported free size of 0 from stopping at once.
                long TargetBufferSize = (long) (FreeMemorySize*0.99);
                long HangMemorySize = (long) (Runtime.getRuntime().freeMemory()*0.95);
                boolean TIO = false;
                int read;
                int Count = 0;
                while (!TIO && (read = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                    if(baos.size() != 0 && baos.size() >= TargetBufferSize && TargetBufferSize != 0){
                        TIO = true;
                    }else if(Count == 0 && baos.size() >= HangMemorySize && HangMemorySize != 0){
                        Runtime.getRuntime().gc();
                        // Count makes the GC-and-extend step happen at most once per response.
                        Count = 1;
                        TargetBufferSize = baos.size() + (long) (Runtime.getRuntime().freeMemory()*0.95);
                    }
                }
                if (!TIO) {
                    long CurrentFreeSize = Runtime.getRuntime().freeMemory();
                    // Runs a GC before the body is copied into a String and a JSONObject when less
                    // than 128 KB remains free.
                    if(CurrentFreeSize < 128*1024 && CurrentFreeSize != 0)
                        Runtime.getRuntime().gc();
                    // A body that is not a JSON object throws JSONException and takes the
                    // Exception path.
                    ResultJOB = new JSONObject(baos.toString("UTF-8"));
                    // The SResult tag is added into the server's own object, so a server key named
                    // SResult is overwritten.
                    AddResultJOBResult(ResultJOB, "FetchSuccess");
                }else{
                    ResultJOB = new JSONObject();
                    AddResultJOBResult(ResultJOB,"OverFlow");
                    // SBLength is the bytes read so far in KB, and FreeMemory is the final target
                    // in KB, e.g. a target of 10,240,000 bytes gives 10000.
                    ResultJOB.put("SBLength",baos.size()/1024);
                    ResultJOB.put("FreeMemory",(int)(TargetBufferSize/1024.0));
                    if(ErrorAlert)
                        SWToast("已阻止了危險行為", "目前記憶體不足 為了避免影響您的使用 已中斷了本次的連線", SweetAlertDialog.ERROR_TYPE);
                    DebugToast("SBLength:" + JSONStrGetter(ResultJOB,"SBLength") + "\n" + "Free:" + JSONStrGetter(ResultJOB,"FreeMemory"));
                }
            }else {
                // Any status other than 200 is tagged Exception, and the alert shows the status
                // code for 3000 ms.
                AddResultJOBResult(ResultJOB, "Exception");
                if(ErrorAlert)
                    SWToast(IDStr(R.string.SF_Err_Server), "請稍後重新嘗試 Code: "+HttpResult, SweetAlertDialog.ERROR_TYPE,3000);
            }
        } catch (JSONException JE) {
            AddResultJOBResult(ResultJOB, "Exception");
            if(ErrorAlert)
                SWToast(IDStr(R.string.SF_Err_Process), "請稍後重新嘗試", SweetAlertDialog.ERROR_TYPE,3000);
            DebugToast("SFetch\n" + JE.getMessage());
        } catch (IOException IO) {
            AddResultJOBResult(ResultJOB, "Exception");
            if(ErrorAlert)
                SWToast(IDStr(R.string.SF_Err_Connection), "建議您檢查網路品質後重新嘗試", SweetAlertDialog.ERROR_TYPE,0);
            DebugToast("SFetch\n" + IO.getMessage());
        } catch (Exception E) {
            AddResultJOBResult(ResultJOB, "Exception");
            if(ErrorAlert)
                SWToast(IDStr(R.string.SF_Err_Process), "請稍後再重新嘗試", SweetAlertDialog.ERROR_TYPE,5000);
            DebugToast("SFetch\n" + E.getMessage());
        }finally {
            try{
                // Runs on every path, so the connection is released and the buffer closed even
                // after an overflow or an exception.
                if(Con != null)
                    Con.disconnect();
                if(baos != null)
                    baos.close();
            }catch (Exception Ex){
                DebugToast("SFetch\n"+Ex.getMessage());
            }
        }
        // Never null, so callers can pass it straight to GetFetchResult.
        return ResultJOB;
    }

    /**
     * Records the outcome tag under SResult; a failing put is ignored.
     */
    private void AddResultJOBResult(JSONObject ResultJOB, String SResult) {
        try {
            if (ResultJOB == null)
                ResultJOB = new JSONObject();
            ResultJOB.put("SResult", SResult);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only for FetchSuccess with a response code other than TD.SRC_INVALID_TOKEN.
     * OverFlow and Exception return false with no further action here. An invalid token returns
     * false, queues a toast and, 2000 ms later, switches to the login fragment with TokenError set
     * in the intent object.
     */
    public boolean GetFetchResult(JSONObject ResultJOB) {
        if (ResultJOB != null) {
            String Result = JSONStrGetter(ResultJOB, "SResult");
            if (Result.equals("FetchSuccess")) {
                if(!GetResCode(ResultJOB).equals(TD.SRC_INVALID_TOKEN)) {
                    return true;
                }else{
                    UIToast(R.string.LG_ER_Token);
                    new Handler(Looper.getMainLooper()).postDelayed(()->{
                        try{
                            JSONObject FragJOB = Act.GetFragmentTmpJOB();
                            FragJOB.put("GoPageID", R.layout.fragment_login);
                            Act.GetIntentJOB().put("TokenError","True");
                            Act.ChangePage(FragJOB);
                        }catch (Exception E){UIToast(R.string.CM_Error_ProcessData);}
                    },2000);
                }
            }
        }
        return false;
    }

    public String GetResCode(JSONObject ResultJOB) {
        // Prefers errorcode and falls back to code; it returns "" when neither is present.
        String RC = JSONStrGetter(ResultJOB,"errorcode");
        if(RC.length() == 0)
            RC = JSONStrGetter(ResultJOB,"code");
        return RC;
    }

    /**
     * TokenSaveTime is compared in milliseconds and TokenExpiredTime is multiplied by 1000, e.g.
     * 3600 means expired 3,600,000 ms after saving. Missing or non-numeric values parse to 0 and
     * skip the check. On expiry it calls Act.AM.Get_RefreshToken and returns true.
     */
    private boolean TokenExpiredChecker(){
        long SaveTime = StL(TD.GetTokenInfo(this,"TokenSaveTime"));
        long ExpiredTime = StL(TD.GetTokenInfo(this,"TokenExpiredTime"));

        if(SaveTime > 0 && ExpiredTime > 0) {
            long CurrentTime = System.currentTimeMillis();
            if(CurrentTime - SaveTime >= ExpiredTime*1000) {
                Act.AM.Get_RefreshToken();
                return true;
            }
        }
        return false;
    }


    /**
     * Includes the dot and uses the last one: "a.tar.gz" gives ".gz". A leading-dot name such as
     * ".x" or a name without a dot gives "".
     */
    public String GetFileExtensionName(File F){
        String FileName = F.getName();
        int DotPosition = FileName.lastIndexOf(".");
        String EName = "";
        if(DotPosition > 0)
            EName = FileName.substring(DotPosition,FileName.length());
        return EName;
    }


    public String GetFolderPath(String FolderName){
        return GetFolderPath(FolderName,true);
    }

    /**
     * Private uses the app's files directory. Otherwise it uses an ACClient folder at the external
     * storage root, created when absent. The named subfolder is created if missing, and the
     * returned path has no trailing separator.
     */
    public String GetFolderPath(String FolderName,boolean Private){
        String FolderPath = "";

        if(Private)
            FolderPath = Con.getFilesDir()+File.separator;
        else{
            File SD = Environment.getExternalStorageDirectory();
            File AC = new File(SD.getPath()+File.separator+"ACClient");
            if(AC.exists())
                FolderPath = AC.getPath()+File.separator;
            else if(AC.mkdir())
                FolderPath = AC.getPath()+File.separator;
        }

        File f = new File(FolderPath+FolderName);
        if(!f.exists())
            f.mkdir();

        return f.getPath();
    }

    /**
     * Copies the file into Sender in 8 KB chunks and flushes; Sender is left open for the caller.
     * Any failure returns false.
     */
    private boolean FileSender(final String FilePath, OutputStream Sender){
        boolean SendResult = false;

        try {
            FileInputStream FIS = new FileInputStream(FilePath);
            final byte[] buffer = new byte[8192];
            int len;
            while ((len = FIS.read(buffer)) > 0) {
                Sender.write(buffer, 0, len);
            }
            Sender.flush();
            FIS.close();
            SendResult = true;
        }catch (Exception E){}


        return SendResult;
    }

    /**
     * Expects a serialized String holding JSON with FileName and NeedDownload, followed by the raw
     * file bytes. When NeedDownload is "True", the bytes go to FileName_tmp and are renamed into
     * place on success. Any other NeedDownload value returns true without reading further.
     */
    private boolean FileReceiver(String FolderPath,InputStream InStream){
        boolean ReceiveResult = false;
        try{
            ObjectInputStream ois = new ObjectInputStream(InStream);

            JSONObject InfoJOB = new JSONObject((String) ois.readObject());
            String FileName = JSONStrGetter(InfoJOB,"FileName");
            String NeedDownload = JSONStrGetter(InfoJOB,"NeedDownload");

            if(NeedDownload.equals("True")){
                File TmpF = new File(FolderPath,FileName+"_tmp");
                FileOutputStream FOS = new FileOutputStream(TmpF);
                int len;
                final byte[] buffer = new byte[8192];
                long FileSize = 0;
                while ((len = InStream.read(buffer)) > 0) {
                    FOS.write(buffer, 0, len);
                    FileSize += len;
                }
                FOS.flush();
                FOS.close();
                // A body of 1024 bytes or less is treated as a failed transfer and its temp file
                // is deleted, e.g. 1024 bytes fails while 1025 bytes is kept.
                if(FileSize > 1024){
                    if(TmpF.renameTo(new File(FolderPath,FileName)))
                        ReceiveResult = true;
                }else{
                    TmpF.delete();
                }
            }else{
                ReceiveResult = true;
            }

        }catch (Exception E){
            Log.e("FileReceiver",E.getMessage());
        }
        return ReceiveResult;
    }

    /**
     * On a background thread, deletes every entry in the private folder whose exact name is not
     * listed in FileJA; an empty FileJA deletes everything. Errors are swallowed per file and
     * overall.
     */
    public void DeleteUselessFile(final String FolderName,final JSONArray FileJA){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    String Path = GetFolderPath(FolderName,true);
                    File F = new File(Path);
                    File[] Fs = F.listFiles();
                    for(File InFile : Fs){
                        try {
                            String IN = InFile.getName();
                            boolean Contain = false;
                            for(int i = 0;i < FileJA.length();i++){
                                if(IN.equals(FileJA.getString(i))){
                                    Contain = true;
                                    break;
                                }
                            }

                            if(!Contain)
                                InFile.delete();
                        }catch (Exception EX){}
                    }
                }catch (Exception E){}
            }
        }.start();
    }

    /**
     * Deletes the entry with the oldest lastModified and relists until at most MaxSize remain,
     * e.g. 12 files with MaxSize 10 lose their two oldest. Subfolders count as entries.
     */
    public void DeleteOverSize(String FolderName,boolean Private,int MaxSize){
        try{
            String Path = GetFolderPath(FolderName,Private);
            File FolderF = new File(Path);
            File[] FArray = FolderF.listFiles();


            while (FArray.length > MaxSize){
                File FileF = FArray[0];
                for(File tF : FArray){
                    if(FileF.lastModified() > tF.lastModified())
                        FileF = tF;
                }
                FileF.delete();

                FArray = FolderF.listFiles();
            }
        }catch (Exception E){}
    }


    /**
     * The bounds-only pass reads the size without decoding pixels. The scale doubles while both
     * sides exceed NEW_SIZE: 4000x3000 with NEW_SIZE 1000 goes to 2000x1500 and then 1000x750,
     * giving inSampleSize 4. The result is rotated to match its EXIF orientation.
     */
    public Bitmap GetResizedBitmap(String PicPath,int NEW_SIZE) throws Exception{
        Bitmap mBitmap ;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(PicPath, options);
        int W = options.outWidth;
        int H = options.outHeight;
        int scale = 1;
        while (W > NEW_SIZE && H > NEW_SIZE) {
            W /= 2;
            H /= 2;
            scale *= 2;
        }
        final BitmapFactory.Options DecodeOptions = new BitmapFactory.Options();
        DecodeOptions.inSampleSize = scale;
        mBitmap = BitmapFactory.decodeFile(PicPath,DecodeOptions);
        int Degree = GetBitmapDegree(PicPath);
        return rotateBitmapByDegree(mBitmap,Degree);
    }

    /**
     * Returns the input unchanged for a null bitmap, a degree of 0 or less, or when the rotated
     * copy runs out of memory.
     */
    private Bitmap rotateBitmapByDegree(Bitmap BMP, int degree) {
        if(BMP != null){
            try {

                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                if (degree > 0)
                    return Bitmap.createBitmap(BMP, 0, 0, BMP.getWidth(), BMP.getHeight(), matrix, true);
            }catch (OutOfMemoryError E){}
        }
        return BMP;
    }


    /**
     * Only the 90, 180 and 270 rotation tags are mapped; flipped and other orientations give 0.
     * Throws if EXIF cannot be read.
     */
    public int GetBitmapDegree(String PicPath) throws Exception{
        int Degree = 0;
        ExifInterface ei = new ExifInterface(PicPath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:{
                Degree = 90;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180:{
                Degree = 180;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270:{
                Degree = 270;
                break;
            }
        }
        return Degree;
    }

    /**
     * An existing file is deleted first, and if that deletion fails nothing is written. Output is
     * always JPEG at quality 100 whatever the path's extension, and errors are only printed.
     */
    public void SaveBitmap(String PicPath,Bitmap BMP){
        File targetFile = new File(PicPath);
        boolean Result = true;
        try {
            if (targetFile.exists())
                if (!targetFile.delete())
                    Result = false;
            if (Result) {
                FileOutputStream fOut = new FileOutputStream(targetFile);
                BMP.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }


    public int convertDpToPixel(float dp){
        // Truncates toward zero, e.g. 5 dp at density 2.75 gives 13 px.
        return (int)(dp * getDensity());
    }

    public int convertPixelToDp(float px){
        return (int)(px / getDensity());
    }

    private float getDensity(){
        DisplayMetrics metrics = Act.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Measures every adapter item with unspecified specs, passing the previous item back as the
     * convert view. It then sets the list height to their sum plus AddHeight, and a null adapter
     * leaves the list unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView,int AddHeight) throws Exception{
        // Get the ListView's adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View item = null;
        int itemCount = listAdapter.getCount();

        // Iterate through all the children
        for (int position = 0; position < itemCount; position++) {
            // Get the view
            item = listAdapter.getView(position, item, listView);

            // Force a measure
            item.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Increase total height
            totalHeight += item.getMeasuredHeight();
        }

        // Get ListView's layout parameters
        ViewGroup.LayoutParams layoutParameters = listView.getLayoutParams();
        layoutParameters.height = totalHeight + AddHeight;

        // Set list height
        listView.setLayoutParams(layoutParameters);
        listView.requestLayout();
    }

    public String TimeShower(int Hour, int Minute, boolean ShowHead) {
        // Mode 1 formats the start time only.
        return TimeShower(String.valueOf(Hour), String.valueOf(Minute), "", "", 1, ShowHead);
    }

    public String TimeShower(String Hour, String Minute, boolean ShowHead) {
        return TimeShower(Hour, Minute, "", "", 1, ShowHead);
    }

    /**
     * Mode 0 gives "start ~ end", Mode 1 the start only, Mode 2 the end only, and any other mode
     * "". With ShowHead, 上午 or 下午 is prefixed and hours switch to 12-hour form: 13 becomes 1 and
     * 12 stays 12. For example, ("13","5","","",1,true) gives "下午 01:05".
     */
    public String TimeShower(String StartHour, String StartMin, String EndHour, String EndMin, int Mode, boolean ShowHead) {
        String Time = "";

        try {
            if (Mode == 0 || Mode == 1) {
                int Hour = Integer.parseInt(StartHour);
                int Min = Integer.parseInt(StartMin);
                if (ShowHead) {
                    if (Hour >= 12) {
                        Time += "下午 ";
                        Hour = Hour == 12 ? Hour : Hour - 12;
                    } else
                        Time += "上午 ";
                }

                Time = Hour < 10 ? Time + "0" + String.valueOf(Hour) + ":" : Time + String.valueOf(Hour) + ":";
                Time = Min < 10 ? Time + "0" + StartMin : Time + StartMin;

                if (Mode == 0)
                    Time += " ~ ";
            }

            if (Mode == 0 || Mode == 2) {
                int Hour = Integer.parseInt(EndHour);
                int Min = Integer.parseInt(EndMin);
                if (ShowHead) {
                    if (Hour >= 12) {
                        Time += "下午 ";
                        Hour = Hour == 12 ? Hour : Hour - 12;
                    } else
                        Time += "上午 ";
                }

                Time = Hour < 10 ? Time + "0" + String.valueOf(Hour) + ":" : Time + String.valueOf(Hour) + ":";
                Time = Min < 10 ? Time + "0" + EndMin : Time + EndMin;
            }
        } catch (Exception E) {
            // Any parse failure falls back to the raw "start ~ end" form whatever the mode, e.g.
            // ("a","b","","",1,false) gives "a:b ~ :".
            Time = StartHour + ":" + StartMin + " ~ " + EndHour + ":" + EndMin;
        }

        return Time;
    }


    /**
     * Each digit is drawn independently, so leading zeros are kept; a Length of 0 or less gives
     * "".
     */
    public String GetRandNum(int Length){
        StringBuilder RandStrB = new StringBuilder();
        int RandInt = 0;
        for(int i = 0;i<Length;i++) {
            RandInt = (int) (Math.random()*10);
            RandStrB.append(String.valueOf(RandInt));
        }
        return RandStrB.toString();
    }

    public int GetRandNum(){
        // A single digit from 0 to 9.
        return (int) (Math.random()*10);
    }

    /**
     * Returns the width and height in pixels and the diagonal in inches, with densityDpi applied
     * to both axes. For example, 1080x1920 at 480 dpi gives 2.25 by 4 inches and a diagonal of
     * about 4.59.
     */
    public double[] GetScreenDimension() {
        DisplayMetrics dm = new DisplayMetrics();
        Act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;
        double wi = (double) width / (double) dens;
        double hi = (double) height / (double) dens;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        return new double[]{width, height, screenInches};
    }


    /**
     * Falls back to a float parse truncated to int: "3.7" gives 3, while "abc" and null give 0.
     */
    public int StI(String Val) {
        int ReturnInt = 0;

        try {
            ReturnInt = Integer.parseInt(Val);
        } catch (Exception E) {
            ReturnInt = (int)StF(Val);
        }

        return ReturnInt;
    }

    public String ItS(int Val) {
        String ReturnStr = "";
        try {
            ReturnStr = String.valueOf(Val);
        } catch (Exception E) {
        }
        return ReturnStr;
    }

    public float StF(String Val){return StF(Val,0);}

    /**
     * Returns InitValue for null or unparsable input.
     */
    public float StF(String Val,float InitValue){
        float ReturnFloat = InitValue;
        try{
            ReturnFloat = Float.parseFloat(Val);
        }catch (Exception E){}
        return ReturnFloat;
    }

    public long StL(String Val) {
        long ReturnLong = 0;
        try {
            // An empty or null string gives 0.
            if(Val.length() > 0)
                ReturnLong = Long.parseLong(Val);
        } catch (Exception E) {
        }

        return ReturnLong;
    }

    public String LtS(long Val) {
        String ReturnStr = "";
        try {
            ReturnStr = String.valueOf(Val);
        } catch (Exception E) {
        }

        return ReturnStr;
    }


    /**
     * An empty string counts as an integer, and a sign makes it fail, e.g. "-5" gives false.
     */
    public boolean isInt(String Val) {
        for (int i = 0; i < Val.length(); i++) {
            if (!Character.isDigit(Val.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 1 for int, 2 for float and 3 for anything else, e.g. "5" gives 1, "5.5" and "1e3"
     * give 2, and "3000000000" overflows int and gives 2.
     */
    public int ValueType(String Val) {
        int Type = 3;
        try {
            Integer.parseInt(Val);
            Type = 1;
        } catch (Exception E) {
            try {
                Float.parseFloat(Val);
                Type = 2;
            } catch (Exception Eee) {
            }
        }
        return Type;
    }

    /**
     * Does nothing when no view in the activity has focus.
     */
    public void HideKeyBoard() {
        View FocusView = Act.getCurrentFocus();
        if (FocusView != null) {
            InputMethodManager IMM = (InputMethodManager) Act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (IMM != null)
                IMM.hideSoftInputFromWindow(FocusView.getWindowToken(), 0);
        }
    }

    /**
     * Crops a centered square with side min(width, height). For example, 400x300 gives a 300x300
     * square offset 50 px from the left, since the negative vertical offset is clamped to 0.
     */
    public Bitmap CropToSquare(Bitmap scaleBitmapImage) {
        int width = scaleBitmapImage.getWidth();
        int height = scaleBitmapImage.getHeight();
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width) ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;
        return Bitmap.createBitmap(scaleBitmapImage, cropW, cropH, newWidth, newHeight);
    }

    public String SecToTime(long Sec, String Mode) {
        // Converts seconds to milliseconds before formatting.
        return MillisToTime(String.valueOf(Sec * 1000), Mode);
    }

    public String MillisToSecStr(long Millis) {
        // Integer division truncates, e.g. 1999 gives "1".
        return String.valueOf(Millis / 1000);
    }

    public String MillisToTime(String Millis, String Mode) {
        return MillisToTime(Millis, Mode, false);
    }

    /**
     * Date gives "Y/M/D" with a one-based month, Time gives zero-padded "HH:MM:SS", and Both joins
     * them with a space, or a newline when LF. LF also appends a newline in Date-only mode.
     * Unparsable millis or an unknown mode give "".
     */
    public String MillisToTime(String Millis, String Mode, boolean LF) {
        String ReturnStr = "";
        try {
            Calendar mCal = Calendar.getInstance();
            mCal.setTimeInMillis(Long.parseLong(Millis));

            if (Mode.equals("Date") || Mode.equals("Both")) {
                int Year = mCal.get(Calendar.YEAR);
                int Month = mCal.get(Calendar.MONTH) + 1;
                int Day = mCal.get(Calendar.DAY_OF_MONTH);
                ReturnStr += Year + "/" + Month + "/" + Day;
                ReturnStr += LF ? "\n" : (Mode.equals("Both") ? " " : "");
            }

            if (Mode.equals("Time") || Mode.equals("Both")) {
                int Hour = mCal.get(Calendar.HOUR_OF_DAY);
                int Mi = mCal.get(Calendar.MINUTE);
                int Sec = mCal.get(Calendar.SECOND);
                ReturnStr += AFN(Hour) + ":" + AFN(Mi) + ":" + AFN(Sec);
            }

        } catch (Exception e) {
        }
        return ReturnStr;
    }

    /**
     * An unknown mode gives an empty array; month is one-based and hour is 0 to 23.
     */
    public int[] CalToAry(Calendar Cal, String Mode) {
        int[] DataAry = {};
        try {
            int Year = Cal.get(Calendar.YEAR);
            int Month = Cal.get(Calendar.MONTH) + 1;
            int Day = Cal.get(Calendar.DAY_OF_MONTH);
            int Hour = Cal.get(Calendar.HOUR_OF_DAY);
            int Min = Cal.get(Calendar.MINUTE);
            int Sec = Cal.get(Calendar.SECOND);

            if (Mode.equals("Date"))
                DataAry = new int[]{Year, Month, Day};
            else if (Mode.equals("Time"))
                DataAry = new int[]{Hour, Min, Sec};
            else if (Mode.equals("Both"))
                DataAry = new int[]{Year, Month, Day, Hour, Min, Sec};
        } catch (Exception e) {
        }

        return DataAry;
    }

    public boolean CheckFeature(String Feature) {
        final PackageManager packageManager = Con.getPackageManager();
        return packageManager.hasSystemFeature(Feature);
    }

    public boolean isAppInstalled(String uri) {
        final PackageManager pm = Con.getPackageManager();
        try {
            // Succeeds only when the package is installed; not-found is turned into false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void OOMHandler() {
        // Triggers a GC when free memory is under 5% of the heap currently allocated by the
        // runtime, not of its maximum.
        if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() * 0.05)
            Runtime.getRuntime().gc();
    }

    public void DefineRVHeight(ScrollView SCV, RecyclerView RV) {
        // Sizes the list to the space between the indicator's bottom and the frame's bottom, both
        // looked up in Act.
        DefineRVHeight(SCV, RV, Act.findViewById(R.id.LN_AH_Indicator), Act.findViewById(R.id.LN_Frame));
    }

    public void DefineRVHeightHeader(ScrollView SCV,RecyclerView RV){
        // Same as DefineRVHeight, but measured from the header view's bottom.
        DefineRVHeight(SCV,RV, Act.findViewById(R.id.FL_AH_Main), Act.findViewById(R.id.LN_Frame));
    }

    private void DefineRVHeight(final ScrollView SCV, final RecyclerView RV, View SView, View EView) {
        // The space is EView's bottom minus SView's bottom; 5 dp is removed, and the height
        // changes only when the space is positive.
        int Height = EView.getBottom() - SView.getBottom();

        if (Height > 0) {
            ViewGroup.LayoutParams PM = RV.getLayoutParams();
            PM.height = Height - convertDpToPixel(5);
        }

        // Inner nested scrolling turns on only once the ScrollView has scrolled to or past the
        // list's top, so the outer view scrolls first. Each call adds another listener.
        SCV.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                RV.setNestedScrollingEnabled(SCV.getScrollY() >= RV.getTop());
            }
        });
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) Con.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = false;

        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // True only for an active network that reports itself connected.
            if (networkInfo != null && networkInfo.isConnected()) {
                networkAvailable = true;
            }
        }

        return networkAvailable;
    }

    /**
     * Matches case-insensitively in both directions, skipping empty keys. For example, Data "ab"
     * matches key "ABC" because "abc" contains "ab", and an empty Data matches any non-empty key.
     */
    public boolean SContains(String Data, String... Keys) {
        boolean Contains = false;
        Data = Data.toLowerCase();

        for (String K : Keys) {
            K = K.toLowerCase();
            if (K.length() > 0) {
                if (Data.contains(K) || K.contains(Data)) {
                    Contains = true;
                    break;
                }
            }
        }

        return Contains;
    }

    /**
     * Case-insensitive equality against any non-empty key.
     */
    public boolean SEquals(String Data, String... Keys) {
        boolean Contains = false;
        Data = Data.toLowerCase();

        for (String K : Keys) {
            K = K.toLowerCase();
            if (K.length() > 0) {
                if (Data.equals(K)) {
                    Contains = true;
                    break;
                }
            }
        }

        return Contains;
    }

    /**
     * Pads single digits with a leading zero, e.g. 7 gives "07" and 12 gives "12".
     */
    public String AFN(int Num) {
        String FinalNum = ItS(Num);
        return Num < 10 ? "0" + FinalNum : FinalNum;
    }

}
