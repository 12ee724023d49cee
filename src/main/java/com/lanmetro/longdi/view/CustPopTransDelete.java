/*
 * A bubble popup attached to an anchor view; it inflates a layout with trans and delete buttons,
 * and each button's clicks go to a TransDeleteClickListener.
 */
package com.lanmetro.longdi.view;

import android.content.Context;

import com.lanmetro.longdi.R;
import com.lxj.xpopup.core.BubbleAttachPopupView;

import app.filelist.TransDeleteClickListener;

/**
 * 自定义Bubble弹窗
 */
public class CustPopTransDelete extends BubbleAttachPopupView{
    public CustPopTransDelete(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        // The index 0 or 1 tells the listener which button was tapped.
        findViewById(R.id.btn_trans).setOnClickListener(new TransDeleteClickListener(this, 0));

        findViewById(R.id.btn_delete).setOnClickListener(new TransDeleteClickListener(this, 1));
    }



    // 返回自定义弹窗的布局
    @Override
    public int getImplLayoutId() {
        return R.layout.pop_view_transdelete;
    }

}
