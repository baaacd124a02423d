/*
 * Stand-in for the SweetAlertDialog library, which is not served by Maven Central: a plain Dialog
 * built in code that shows a type icon (or a spinner for PROGRESS_TYPE), a title, a content text and
 * cancel/confirm buttons. A null confirm or cancel listener just dismisses the dialog.
 */
package com.cazaea.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A Dialog built in code whose icon is a bold symbol in a coloured ring, or a spinner for
 * PROGRESS_TYPE. The library instead inflates its layout from resources and draws animated icons.
 */
public class SweetAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final int AlertType;
    private final TextView TV_Title;
    private final TextView TV_Content;
    private final Button BT_Cancel;
    private final Button BT_Confirm;
    private boolean ShowContent = false;
    private boolean ShowCancel = false;
    private OnSweetClickListener ConfirmListener;
    private OnSweetClickListener CancelListener;

    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        AlertType = alertType;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout Root = new LinearLayout(context);
        Root.setOrientation(LinearLayout.VERTICAL);
        Root.setGravity(Gravity.CENTER_HORIZONTAL);
        int Pad = Dp(20);
        Root.setPadding(Pad, Pad, Pad, Pad);
        GradientDrawable RootBG = new GradientDrawable();
        RootBG.setColor(Color.WHITE);
        RootBG.setCornerRadius(Dp(8));
        Root.setBackground(RootBG);
        Root.setMinimumWidth(Dp(260));

        View Icon = CreateIcon(context, alertType);
        if (Icon != null) {
            LinearLayout.LayoutParams IconLP = new LinearLayout.LayoutParams(Dp(56), Dp(56));
            IconLP.bottomMargin = Dp(12);
            Root.addView(Icon, IconLP);
        }

        TV_Title = new TextView(context);
        TV_Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        TV_Title.setTextColor(0xFF575757);
        TV_Title.setTypeface(Typeface.DEFAULT_BOLD);
        TV_Title.setGravity(Gravity.CENTER);
        TV_Title.setVisibility(View.GONE);
        Root.addView(TV_Title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TV_Content = new TextView(context);
        TV_Content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        TV_Content.setTextColor(0xFF797979);
        TV_Content.setGravity(Gravity.CENTER);
        TV_Content.setVisibility(View.GONE);
        LinearLayout.LayoutParams ContentLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ContentLP.topMargin = Dp(8);
        Root.addView(TV_Content, ContentLP);

        LinearLayout ButtonRow = new LinearLayout(context);
        ButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        ButtonRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams RowLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RowLP.topMargin = Dp(16);
        Root.addView(ButtonRow, RowLP);

        BT_Cancel = CreateButton(context, 0xFFC1C1C1, "取消");
        BT_Cancel.setOnClickListener(v -> {
            if (CancelListener != null)
                CancelListener.onClick(SweetAlertDialog.this);
            else
                dismissWithAnimation();
        });
        ButtonRow.addView(BT_Cancel, ButtonLP());

        BT_Confirm = CreateButton(context, alertType == ERROR_TYPE ? 0xFFDD6B55 : 0xFF8CD4F5, "確定");
        BT_Confirm.setOnClickListener(v -> {
            if (ConfirmListener != null)
                ConfirmListener.onClick(SweetAlertDialog.this);
            else
                dismissWithAnimation();
        });
        ButtonRow.addView(BT_Confirm, ButtonLP());

        UpdateButtons();
        setContentView(Root);
        Window W = getWindow();
        if (W != null) {
            W.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            W.setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    public SweetAlertDialog setTitleText(String text) {
        TV_Title.setText(text);
        TV_Title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    /** A non-empty content text is always shown; showContentText(true) also shows an empty one. */
    public SweetAlertDialog setContentText(String text) {
        TV_Content.setText(text);
        UpdateContent();
        return this;
    }

    public SweetAlertDialog showContentText(boolean isShow) {
        ShowContent = isShow;
        UpdateContent();
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean isShow) {
        ShowCancel = isShow;
        UpdateButtons();
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        BT_Confirm.setText(text);
        return this;
    }

    /** Setting a non-empty cancel text also shows the cancel button. */
    public SweetAlertDialog setCancelText(String text) {
        BT_Cancel.setText(text);
        if (!TextUtils.isEmpty(text))
            ShowCancel = true;
        UpdateButtons();
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        ConfirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        CancelListener = listener;
        return this;
    }

    /** Dismisses the dialog; the window's exit animation plays. Safe to call when already gone. */
    public void dismissWithAnimation() {
        // The library runs its own scale-out animation on the dialog's view and dismisses only
        // when that ends, while this stub dismisses at once.
        try {
            if (isShowing())
                dismiss();
        } catch (IllegalArgumentException e) {
            // The owning activity's window is already gone.
        }
    }

    private void UpdateContent() {
        boolean Show = ShowContent || !TextUtils.isEmpty(TV_Content.getText());
        TV_Content.setVisibility(Show ? View.VISIBLE : View.GONE);
    }

    private void UpdateButtons() {
        BT_Cancel.setVisibility(ShowCancel ? View.VISIBLE : View.GONE);
        BT_Confirm.setVisibility(AlertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
    }

    private View CreateIcon(Context context, int alertType) {
        if (alertType == PROGRESS_TYPE) {
            ProgressBar PB = new ProgressBar(context);
            PB.setIndeterminate(true);
            return PB;
        }
        String Symbol;
        int Colour;
        switch (alertType) {
            case ERROR_TYPE:
                Symbol = "✕";
                Colour = 0xFFF27474;
                break;
            case SUCCESS_TYPE:
                Symbol = "✓";
                Colour = 0xFFA5DC86;
                break;
            case WARNING_TYPE:
                Symbol = "!";
                Colour = 0xFFF8BB86;
                break;
            // Any other type, including 4, which the library uses for CUSTOM_IMAGE_TYPE, gets no
            // icon here, and this stub gives no way to set a custom image.
            default:
                return null;
        }
        TextView TV = new TextView(context);
        TV.setText(Symbol);
        TV.setTextColor(Colour);
        TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        TV.setTypeface(Typeface.DEFAULT_BOLD);
        TV.setGravity(Gravity.CENTER);
        GradientDrawable Ring = new GradientDrawable();
        Ring.setShape(GradientDrawable.OVAL);
        Ring.setColor(Color.TRANSPARENT);
        Ring.setStroke(Dp(3), Colour);
        TV.setBackground(Ring);
        return TV;
    }

    private Button CreateButton(Context context, int colour, String text) {
        Button BT = new Button(context);
        BT.setText(text);
        BT.setAllCaps(false);
        BT.setTextColor(Color.WHITE);
        BT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        GradientDrawable BG = new GradientDrawable();
        BG.setColor(colour);
        BG.setCornerRadius(Dp(5));
        BT.setBackground(BG);
        BT.setMinWidth(Dp(88));
        BT.setPadding(Dp(16), 0, Dp(16), 0);
        return BT;
    }

    private LinearLayout.LayoutParams ButtonLP() {
        LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Dp(44));
        LP.leftMargin = Dp(6);
        LP.rightMargin = Dp(6);
        return LP;
    }

    private int Dp(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
