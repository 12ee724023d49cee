/*
 * Reports press, release and drag position on the panel's hold-to-talk area to the panel's
 * InputListener, checking for null before each call.
 */
package com.lanmetro.longdi.view;

import android.view.MotionEvent;
import android.view.View;

public class PanelTouchListener implements View.OnTouchListener {
    public final MessageInputPanel panel;
    public PanelTouchListener(MessageInputPanel panel){
        this.panel = panel;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        // Masking removes the pointer-index bits, so they don't affect which case matches.
        switch(action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                if(panel.inputListener != null){
                    panel.inputListener.onTouchPressed();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(panel.inputListener != null){
                    panel.inputListener.onTouchReleased();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int []location = new int[2];
                v.getLocationOnScreen(location);

                // Inside means within the view's horizontal span and no more than 40 pixels above
                // its top edge, with no lower limit. Example: with the view's top at y=1000, raw y
                // 970 counts as inside and 950 as outside.
                boolean inside = event.getRawX() >= location[0] && event.getRawX() <= (location[0] + v.getWidth());
                inside = inside && event.getRawY() >= location[1] - 40;

                if(inside){
                    if(panel.inputListener != null){
                        panel.inputListener.onTouchInside();
                    }
                }else{
                    if(panel.inputListener != null){
                        panel.inputListener.onTouchOutside();
                    }
                }
                break;
        }

        // Returning false leaves the event unconsumed for the view's own handling.
        return false;
    }
}
