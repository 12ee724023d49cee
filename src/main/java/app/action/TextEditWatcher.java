/*
 * All three callbacks are empty, so attaching this watcher leaves typing in the field unaffected;
 * owner only records which dialog it belongs to.
 */
package app.action;

import android.text.Editable;
import android.text.TextWatcher;

import com.lanmetro.longdi.Activity.DlgTextEdit;

/**
 * Watcher on DlgTextEdit's single-line field. The dialog reads the text only when OK is pressed,
 * so nothing has to happen while typing.
 */
public final class TextEditWatcher implements TextWatcher {
    public final DlgTextEdit owner;

    public TextEditWatcher(DlgTextEdit owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
