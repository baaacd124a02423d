/*
 * Editor-action listener that holds six values fixed at construction. On each action it passes
 * them, together with the TextView, action id and KeyEvent, to a method of
 * FragmentCSGDDataItem.RVAdapter and returns that method's boolean.
 */
package com.zalnetia.iot.Fragment;

import android.view.KeyEvent;
import android.widget.TextView;

import org.json.JSONObject;

// $FF: synthetic class
public final class _$$Lambda$FragmentCSGDDataItem$RVAdapter$dDzlZKCOwswuTwGncKgMTdVgxPo implements TextView.OnEditorActionListener {
    /**
     * The adapter whose method receives each action; the other fields are handed to it in
     * declaration order.
     */
    public final /* synthetic */ FragmentCSGDDataItem.RVAdapter f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ FragmentCSGDDataItem.RVAdapter.SViewHolder f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ _$$Lambda$FragmentCSGDDataItem$RVAdapter$dDzlZKCOwswuTwGncKgMTdVgxPo(FragmentCSGDDataItem.RVAdapter rVAdapter, JSONObject jSONObject, FragmentCSGDDataItem.RVAdapter.SViewHolder sViewHolder, String str, int i, String str2) {
        this.f$0 = rVAdapter;
        this.f$1 = jSONObject;
        this.f$2 = sViewHolder;
        this.f$3 = str;
        this.f$4 = i;
        this.f$5 = str2;
    }

    /**
     * The returned boolean tells the TextView whether the action was consumed, as
     * OnEditorActionListener defines.
     */
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return this.f$0._lambda$onBindViewHolder$1$FragmentCSGDDataItem$RVAdapter(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, textView, i, keyEvent);
    }
}
