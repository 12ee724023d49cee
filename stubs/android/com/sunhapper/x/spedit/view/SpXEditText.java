/*
 * Stand-in for SpEdit's SpXEditText (the library is not available): an EditText in which the
 * delete key removes an image span (an emote) as one unit instead of its last character, whether
 * the delete comes as a key event or through the soft keyboard's input connection.
 */
package com.sunhapper.x.spedit.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class SpXEditText extends AppCompatEditText {

    public SpXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteSpanBeforeCursor()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (beforeLength == 1 && afterLength == 0 && deleteSpanBeforeCursor()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                        && deleteSpanBeforeCursor()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }
        };
    }

    /**
     * With no text selected and the cursor right after an image span, deletes the span's whole
     * text and returns true; otherwise changes nothing and returns false.
     */
    private boolean deleteSpanBeforeCursor() {
        Editable text = getText();
        if (text == null) {
            return false;
        }
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        if (start != end || start <= 0) {
            return false;
        }
        // Any ImageSpan that ends at the cursor is removed whole here, whereas SpEdit itself
        // deletes as one unit only spans that implement its IntegratedSpan interface.
        for (ImageSpan span : text.getSpans(start - 1, start, ImageSpan.class)) {
            if (text.getSpanEnd(span) == start) {
                int spanStart = text.getSpanStart(span);
                text.removeSpan(span);
                text.delete(spanStart, start);
                return true;
            }
        }
        return false;
    }
}
