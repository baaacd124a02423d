package com.zalnetia.iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cloudstub.CloudServer;

/**
 * Drives CBMain under Robolectric as a person would: starts the cloud stand-in, points the app at
 * it, starts CBMain, grants the permissions it asks for, then taps, types and reads the screen.
 * Used by the start command (AppStart) and by the tests.
 */
public class AppDriver {
    public final CloudServer Cloud;
    public final ActivityController<CBMain> Controller;
    public final CBMain Act;

    public AppDriver() {
        Cloud = CloudServer.start(Integer.getInteger("cloud.port", 0));
        SApplication.MainUrl = "http://127.0.0.1:" + Cloud.getPort();
        Controller = Robolectric.buildActivity(CBMain.class).setup();
        Act = Controller.get();
        String[] Asked = shadowOf(Act).getLastRequestedPermission().requestedPermissions;
        shadowOf(Act.getApplication()).grantPermissions(Asked);
        int[] Granted = new int[Asked.length];
        java.util.Arrays.fill(Granted, PackageManager.PERMISSION_GRANTED);
        Act.onRequestPermissionsResult(1, Asked, Granted);
        Idle(300);
    }

    /** Closes what is open, as leaving the app would; SMethods keeps "an alert is up" in a static. */
    public void Stop() {
        for (Dialog D : ShadowDialog.getShownDialogs()) if (D.isShowing()) D.dismiss();
        Idle(50);
        Controller.pause().stop().destroy();
        Cloud.stop();
    }

    /** Runs the main looper and moves the app's clock along for about Millis of real time. */
    public void Idle(long Millis) {
        long End = System.nanoTime() + Millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException E) { return; }
        } while (System.nanoTime() < End);
    }

    /** Waits up to TimeoutMillis for Text to show anywhere on screen; returns whether it did. */
    public boolean WaitFor(String Text, long TimeoutMillis) {
        long End = System.nanoTime() + TimeoutMillis * 1_000_000L;
        while (System.nanoTime() < End) {
            if (Screen().contains(Text)) return true;
            Idle(50);
        }
        return Screen().contains(Text);
    }

    /** Waits up to 10 s for Check to hold; returns whether it did. */
    public boolean Until(java.util.function.BooleanSupplier Check) {
        for (long End = System.nanoTime() + 10_000_000_000L; System.nanoTime() < End; Idle(50))
            if (Check.getAsBoolean()) return true;
        return Check.getAsBoolean();
    }

    /** Waits for the page shown in CBMain's frame to be of that class. */
    public boolean OnPage(Class<?> Page) {
        return Until(() -> Page.isInstance(Act.getSupportFragmentManager().findFragmentById(R.id.LN_Frame)));
    }

    private List<View> Roots() {
        List<View> Roots = new ArrayList<>();
        for (Dialog D : ShadowDialog.getShownDialogs()) {
            if (D.isShowing() && D.getWindow() != null) Roots.add(0, D.getWindow().getDecorView());
        }
        Roots.add(Act.getWindow().getDecorView());
        return Roots;
    }

    private static boolean Shown(View V) {
        for (View P = V; P != null; P = P.getParent() instanceof View ? (View) P.getParent() : null) {
            if (P.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static void Collect(View V, List<View> Out) {
        if (V.getVisibility() != View.VISIBLE) return;
        Out.add(V);
        if (V instanceof ViewGroup) {
            ViewGroup G = (ViewGroup) V;
            for (int A = 0; A < G.getChildCount(); A++) Collect(G.getChildAt(A), Out);
        }
    }

    private List<View> Views() {
        List<View> Out = new ArrayList<>();
        for (View R : Roots()) Collect(R, Out);
        return Out;
    }

    private static String IdName(View V) {
        try {
            return V.getId() == View.NO_ID ? "" : V.getResources().getResourceEntryName(V.getId());
        } catch (Exception E) {
            return "";
        }
    }

    /** The visible texts of the dialogs on top and the page, one a line, with the latest toast. */
    public String Screen() {
        StringBuilder SB = new StringBuilder();
        for (View V : Views()) {
            if (!(V instanceof TextView)) continue;
            TextView TV = (TextView) V;
            String Text = TV.getText().toString();
            if (Text.isEmpty() && V instanceof EditText && TV.getHint() != null) Text = "(" + TV.getHint() + ")";
            if (V instanceof CompoundButton) Text = (((CompoundButton) V).isChecked() ? "[x] " : "[ ] ") + Text;
            if (!Text.trim().isEmpty()) SB.append(IdName(V).isEmpty() ? "" : IdName(V) + ": ").append(Text).append('\n');
        }
        CharSequence Toast = ShadowToast.getTextOfLatestToast();
        if (Toast != null) SB.append("toast: ").append(Toast).append('\n');
        return SB.toString();
    }

    /** A visible view whose id name or text is Key; the first that matches, dialogs first. */
    public View Find(String Key) {
        return Find(V -> IdName(V).equals(Key) || (V instanceof TextView && ((TextView) V).getText().toString().trim().equals(Key)));
    }

    public View Find(Predicate<View> Test) {
        for (View V : Views()) if (Shown(V) && Test.test(V)) return V;
        throw new AssertionError("not on screen:\n" + Screen());
    }

    /** Taps the view, or the nearest clickable parent of it, as a finger would. */
    public void Tap(String Key) {
        View V = Find(Key);
        while (!V.isClickable() && V.getParent() instanceof View) V = (View) V.getParent();
        V.performClick();
        Idle(200);
    }

    /** Fills the login page and taps its button. */
    public void Login(String Project, String Email, String Password) {
        Type("EDT_LG_Project", Project);
        Type("EDT_LG_Account", Email);
        Type("EDT_LG_PWD", Password);
        Tap("BT_LG_Login");
    }

    public void Type(String Id, String Text) {
        Type((EditText) Find(Id), Text);
    }

    /** Focuses the field, as a finger's tap does, then sets its text. */
    public void Type(EditText EDT, String Text) {
        EDT.requestFocus();
        Idle(50);
        EDT.setText(Text);
        Idle(50);
    }

    public void Done(String Id) {
        Done((EditText) Find(Id));
    }

    /** The keyboard's action key on an edit field: the one its imeOptions name, else Done. */
    public void Done(EditText EDT) {
        int Action = EDT.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        EDT.onEditorAction(Action > EditorInfo.IME_ACTION_NONE ? Action : EditorInfo.IME_ACTION_DONE);
        Idle(200);
    }

    public void Back() {
        for (Dialog D : ShadowDialog.getShownDialogs()) {
            if (D.isShowing()) {
                D.onBackPressed();
                Idle(100);
                return;
            }
        }
        if (!Act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
            Act.onBackPressed();
        }
        Idle(200);
    }

    public boolean Finishing() {
        return Act.isFinishing();
    }

    /** Draws the activity's window into a PNG file. */
    public void Shot(String Path) throws Exception {
        Activity A = Act;
        View Root = A.getWindow().getDecorView();
        Bitmap BMP = Bitmap.createBitmap(Math.max(Root.getWidth(), 1), Math.max(Root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Root.draw(new Canvas(BMP));
        for (Dialog D : ShadowDialog.getShownDialogs()) {
            if (D.isShowing()) D.getWindow().getDecorView().draw(new Canvas(BMP));
        }
        try (FileOutputStream Out = new FileOutputStream(Path)) {
            BMP.compress(Bitmap.CompressFormat.PNG, 100, Out);
        }
    }
}
