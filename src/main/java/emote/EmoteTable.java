/*
 * Holds the parallel emote tag and picture arrays and builds a TagParser over them, so tag i is
 * drawn with picture i.
 */
package emote;

import app.chat.TagParser;

import com.lanmetro.longdi.R;

/**
 * The emote table: each tag travels inside the message text and is shown as the picture at the
 * same index (plain placeholder pictures, one colour each).
 */
public class EmoteTable {
    /**
     * Index i here pairs with IMAGES[i], so both arrays must keep the same order and length.
     */
    public static final String[] TAGS = {"{e01}", "{e02}", "{e03}", "{e04}", "{e05}", "{e06}", "{e07}", "{e08}"};
    public static final int[] IMAGES = {R.drawable.emote_01, R.drawable.emote_02, R.drawable.emote_03,
            R.drawable.emote_04, R.drawable.emote_05, R.drawable.emote_06, R.drawable.emote_07, R.drawable.emote_08};

    /** A parser over this table. */
    public static TagParser create() {
        // The parser gets these arrays themselves, not copies, so changing an element through it
        // changes the table too.
        TagParser parser = new TagParser();
        parser.tags = TAGS;
        parser.imageIds = IMAGES;
        return parser;
    }
}
