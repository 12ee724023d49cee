/*
 * Carries the context and anchor view fixed at construction, plus public slots for a popup window
 * and its icon, title and subtitle views that start out null.
 */
package app.filelist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import popup.PopupHolder;

public class PopupMenuHolder implements PopupHolder {
    public final Context context;
    public ImageView iconView;
    public PopupWindow popup;
    public TextView subtitleView;
    public TextView titleView;
    public final View anchor;

    public PopupMenuHolder(Context context, View view) {
        this.context = context;
        this.anchor = view;
    }
}
