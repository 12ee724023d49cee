/*
 * Inserts the tag for a clicked emote position into the panel's input box. The tag list comes from
 * the shared config's parser. A position outside that list yields an empty string, and any tag
 * shorter than two characters is skipped, so nothing is inserted for it.
 */
package app.filelist;

import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import app.chat.TagParser;
import config.AppConfig;

import com.lanmetro.longdi.view.MessageInputPanel;

public class EmoteItemClickListener implements AdapterView.OnItemClickListener {

    public final MessageInputPanel panel;

    public EmoteItemClickListener(MessageInputPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AppConfig config = AppConfig.INSTANCE;
        TagParser parser = config.getTagParser();
        String tag = "";
        // A negative position, or one at or past tags.length, leaves the tag empty.
        if (position >= 0 && position < parser.tags.length) {
            tag = parser.tags[position];
        }
        // Only tags of two or more characters change the text.
        if (tag.length() > 1) {
            int start = panel.inputEditText.getSelectionStart();
            int end = panel.inputEditText.getSelectionEnd();
            Editable editable = panel.inputEditText.getText();
            // replace the current selection with the emote tag
            TagParser current = config.getTagParser();
            String replacement = "";
            if (position >= 0 && position < current.tags.length) {
                replacement = current.tags[position];
            }
            // Selection start and end can come in either order, so min and max put them in order.
            // With no selection both equal the caret, and the tag is inserted there.
            editable.replace(Math.min(start, end),
                    Math.max(start, end),
                    replacement);
        }
    }
}
