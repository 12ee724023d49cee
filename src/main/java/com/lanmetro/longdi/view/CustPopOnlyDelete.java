/*
 * A bubble popup attached to an anchor view; it inflates a layout with one delete button and sends
 * that button's clicks to a PopupClickListener that holds this popup.
 */
package com.lanmetro.longdi.view;

import android.content.Context;

import com.lanmetro.longdi.R;
import com.lxj.xpopup.core.BubbleAttachPopupView;

import app.action.PopupClickListener;

/**
 * 自定义Bubble弹窗
 */
public class CustPopOnlyDelete extends BubbleAttachPopupView{
    public CustPopOnlyDelete(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {

        findViewById(R.id.btn_delete).setOnClickListener(new PopupClickListener(this));
    }



    // 返回自定义弹窗的布局
    @Override
    public int getImplLayoutId() {
        return R.layout.pop_view_onlydelete;
    }

}
