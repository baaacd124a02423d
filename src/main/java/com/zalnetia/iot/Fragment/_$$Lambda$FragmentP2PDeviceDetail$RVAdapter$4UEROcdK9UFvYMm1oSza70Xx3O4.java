/*
 * Editor-action listener for FragmentP2PDeviceDetail.RVAdapter rows that stores the adapter, a row
 * holder and four other values given at construction. On each editor action it forwards them in
 * constructor order, with the TextView, action id and KeyEvent, to the adapter's method.
 */
package com.zalnetia.iot.Fragment;

import android.view.KeyEvent;
import android.widget.TextView;

import org.json.JSONObject;

// $FF: synthetic class
public final class _$$Lambda$FragmentP2PDeviceDetail$RVAdapter$4UEROcdK9UFvYMm1oSza70Xx3O4 implements TextView.OnEditorActionListener {
    public final /* synthetic */ FragmentP2PDeviceDetail.RVAdapter f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ FragmentP2PDeviceDetail.RVAdapter.SViewHolder f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ int f$5;

    /**
     * Arguments are stored unchanged and reused for every action on this listener.
     */
    public /* synthetic */ _$$Lambda$FragmentP2PDeviceDetail$RVAdapter$4UEROcdK9UFvYMm1oSza70Xx3O4(FragmentP2PDeviceDetail.RVAdapter rVAdapter, JSONObject jSONObject, FragmentP2PDeviceDetail.RVAdapter.SViewHolder sViewHolder, String str, JSONObject jSONObject2, int i) {
        this.f$0 = rVAdapter;
        this.f$1 = jSONObject;
        this.f$2 = sViewHolder;
        this.f$3 = str;
        this.f$4 = jSONObject2;
        this.f$5 = i;
    }

    /**
     * The returned boolean reports whether the action was consumed, as OnEditorActionListener
     * defines.
     */
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return this.f$0._lambda$onBindViewHolder$1$FragmentP2PDeviceDetail$RVAdapter(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, textView, i, keyEvent);
    }
}
