/*
 * Shows a top-aligned search dialog that sends a trimmed keyword, together with the index of the
 * radio option picked in the list below it, to a registered onKeywordListener. ShowSearchDialog
 * builds the dialog once and reuses it. CallDSUpdate then fills or refreshes the option list from
 * a JSONArray on the UI thread. The radio list and the search box share SelectPos, so the option
 * the user ticks is the one sent with the next search or clear. ShowSearchDialog must run before
 * CallDSUpdate or SetEDTKeyword, because the views they use are looked up only there.
 */
package com.zalnetia.iot;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnetia.iot.SFunc.SMethods;

import org.json.JSONArray;

public class DialogSearch {
    private CBMain Act;
    private SMethods SM;
    private Dialog SDialog;

    private RecyclerView RV_DS_Search;
    private RVAdapter DSAdapter;
    private EditText EDT_DS_Search;

    /**
     * Index of the ticked option. It starts at the first row and is sent with every keyword
     * callback.
     */
    private int SelectPos = 0;
    private onKeywordListener KL;

    public DialogSearch(CBMain Act) {
        this.Act = Act;
        this.SM = Act.SM;
    }

    public void ShowSearchDialog()
    {
        // The dialog is built only once; later calls show the same instance again, keeping its
        // text and list state.
        if ( SDialog == null )
        {
            WindowManager W = (WindowManager) Act.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics DM = new DisplayMetrics();
            // Without a WindowManager a toast is shown and SDialog stays null, so the next call
            // tries to build the dialog again.
            if ( W != null )
            {
                W.getDefaultDisplay().getMetrics(DM);
                // The width is the screen width less a margin, and the centered gravity set below
                // splits that shortfall between both sides.
                int ScreenWidth = DM.widthPixels, DialogWidth = ScreenWidth - SM.convertDpToPixel(6);
                SDialog = new Dialog(Act,R.style.SearchDialog);
                SDialog.setContentView(R.layout.dialog_search);
                SDialog.setCancelable(true);
                RV_DS_Search = SDialog.findViewById(R.id.RV_DS_Search);

                Button BT_DS_Back = SDialog.findViewById(R.id.BT_DS_Back);
                BT_DS_Back.setOnClickListener(v -> SDialog.dismiss());

                EDT_DS_Search = SDialog.findViewById(R.id.EDT_DS_Search);
                EDT_DS_Search.setOnEditorActionListener(( v, ActionID, event) -> {
                    if ( ActionID == EditorInfo.IME_ACTION_SEARCH )
                    {
                        // Only a non-empty trimmed keyword reaches the listener, but the dialog
                        // closes on the search action either way.
                        String SStr = EDT_DS_Search.getText().toString().trim();
                        if ( KL != null && SStr.length() > 0 ) KL.onKeyword(SStr, SelectPos);
                        SDialog.dismiss();
                        return false;
                    }
                    return true;
                });

                Button BT_DS_Clear = SDialog.findViewById(R.id.BT_DS_Clear);
                BT_DS_Clear.setOnClickListener( v -> {
                    // Clearing a non-empty box also reports an empty keyword with the current
                    // SelectPos; tapping clear on an empty box does nothing.
                    if ( EDT_DS_Search.getText().toString().length() > 0 )
                    {
                        EDT_DS_Search.setText("");
                        if (KL != null) KL.onKeyword("", SelectPos);
                    }
                });

                Window DW = SDialog.getWindow();
                if (DW != null)
                {
                    DW.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    DW.setLayout(DialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                SDialog.show();
            }
            else SM.SWToast(R.string.CS_Error_ShowDialog);
        }
        else SDialog.show();
    }

    public void CallDSUpdate(JSONArray DataJA)
    {
        // The work is posted to the UI thread, so callers may pass data from any thread. A failure
        // shows a toast instead of throwing.
        Act.runOnUiThread( () -> {
            try {
                // The first update sets up the layout manager and plays the slide-in animation;
                // later ones swap the array and redraw every row.
                if ( DSAdapter == null )
                {
                    DSAdapter = new RVAdapter(DataJA);
                    LinearLayoutManager LM = new LinearLayoutManager(Act, RecyclerView.VERTICAL, false);
                    RV_DS_Search.setLayoutManager(LM);
                    RV_DS_Search.setAdapter(DSAdapter);
                    RV_DS_Search.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
                }
                else
                {
                    DSAdapter.UpdateJA(DataJA);
                    DSAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                SM.UIToast(R.string.CM_Error_UpdateView);
                SM.DebugToast("CallDSUpdate", e.getMessage());
            }
        });
    }

    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder>
    {
        /**
         * Replaced as a whole by UpdateJA, and getItemCount follows its length.
         */
        private JSONArray DataJA;
        private RVAdapter(JSONArray DataJA)
        {
            super();
            this.DataJA = DataJA;
        }

        private void UpdateJA(JSONArray DataJA)
        {
            this.DataJA = DataJA;
        }

        @NonNull
        @Override
        public RVAdapter.SViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View V = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_search, parent, false);
            return new SViewHolder(V);
        }

        @Override
        public void onBindViewHolder(@NonNull RVAdapter.SViewHolder holder, int position) {
            // A failure while binding is swallowed and leaves the row as it was.
            try {
                holder.RB_DS_Item.setText(SM.JSONStrGetter(DataJA, position));
                // Exactly one row is checked: the one whose position equals SelectPos.
                holder.RB_DS_Item.setChecked
                        (
                                SelectPos == position
                        );

                final int SelPos = position;
                // Clicking a row moves SelectPos and rebinds every row, which unchecks the one
                // that was ticked before.
                holder.RB_DS_Item.setOnClickListener( v -> {
                    SelectPos = SelPos;
                    notifyDataSetChanged();
                });
            }
            catch (Exception ignored)
            {}
        }

        @Override
        public int getItemCount() {
            return DataJA.length();
        }

        class SViewHolder extends RecyclerView.ViewHolder
        {
            private RadioButton RB_DS_Item;

            private SViewHolder(View V)
            {
                super(V);
                RB_DS_Item = V.findViewById(R.id.RB_DS_Item);
            }
        }
    }

    public interface onKeywordListener
    {
        void onKeyword(String Keyword, int SelPos);
    }
    public void setOnKeywordListener(onKeywordListener KL){this.KL = KL;}
    /**
     * Needs ShowSearchDialog to have run first, since the text box is looked up there.
     */
    public void SetEDTKeyword(String Keyword){EDT_DS_Search.setText(Keyword);}
}
