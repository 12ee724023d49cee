/*
 * A bubble popup attached to an anchor view; it inflates a layout with save, trans and delete
 * buttons, and each button's clicks go to its own SaveTransDeleteClickListener holding this popup
 * and an index.
 */
package com.lanmetro.longdi.view;

import android.content.Context;

import com.lanmetro.longdi.R;
import com.lxj.xpopup.core.BubbleAttachPopupView;

import app.filelist.SaveTransDeleteClickListener;

/**
 * 自定义Bubble弹窗
 */
public class CustPopSaveTransDelete extends BubbleAttachPopupView{
    public CustPopSaveTransDelete(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        // The index 0, 1 or 2 tells the listener which of the three buttons was tapped.
        findViewById(R.id.btn_save).setOnClickListener(new SaveTransDeleteClickListener(this, 0));

        findViewById(R.id.btn_trans).setOnClickListener(new SaveTransDeleteClickListener(this, 1));

        findViewById(R.id.btn_delete).setOnClickListener(new SaveTransDeleteClickListener(this, 2));

    }



    // 返回自定义弹窗的布局
    @Override
    public int getImplLayoutId() {
        return R.layout.pop_view_savetransdelete;
    }

}
