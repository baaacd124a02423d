/*
 * Switch listener for FragmentP2PDeviceDetail.RVAdapter that keeps the adapter and four values
 * passed at construction. Each time the SwitchView's checked state changes, it calls the adapter's
 * method with those values, the switch and the new state.
 */
package com.zalnetia.iot.Fragment;

import org.json.JSONObject;

import vn.luongvo.widget.iosswitchview.SwitchView;

// $FF: synthetic class
public final class _$$Lambda$FragmentP2PDeviceDetail$RVAdapter$LhTC3HXFswMQC_9Wq_kG2bwzAFs implements SwitchView.OnCheckedChangeListener {
    public final /* synthetic */ FragmentP2PDeviceDetail.RVAdapter f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ int f$4;

    /**
     * Arguments are stored in order and passed on unchanged on every change.
     */
    public /* synthetic */ _$$Lambda$FragmentP2PDeviceDetail$RVAdapter$LhTC3HXFswMQC_9Wq_kG2bwzAFs(FragmentP2PDeviceDetail.RVAdapter rVAdapter, JSONObject jSONObject, String str, JSONObject jSONObject2, int i) {
        this.f$0 = rVAdapter;
        this.f$1 = jSONObject;
        this.f$2 = str;
        this.f$3 = jSONObject2;
        this.f$4 = i;
    }

    public final void onCheckedChanged(SwitchView switchView, boolean z) {
        this.f$0._lambda$onBindViewHolder$5$FragmentP2PDeviceDetail$RVAdapter(this.f$1, this.f$2, this.f$3, this.f$4, switchView, z);
    }
}
