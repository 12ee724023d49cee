/*
 * A text view that shows a chat message with each tag found by the shared tag parser replaced by
 * an image span.
 */
package com.lanmetro.longdi.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.chat.TagParser;
import drawable.ResourceDrawable;

import java.io.IOException;
import java.util.Vector;

import config.AppConfig;
import span.EmoteSpanFactory;

public class MessageTextView extends AppCompatTextView {

    public MessageTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Tags are found in msg but replaced in a builder that holds msg plus one trailing NUL
     * character. Every tag offset therefore points to the same characters in the builder, and the
     * extra character comes after all tags. If a drawable fails to load, the error is printed and
     * a null drawable goes to the span factory.
     */
    public void setMsg(String msg) {

        SpannableStringBuilder builder = new SpannableStringBuilder(msg + "\0");
        Vector<TagParser.Tag> tags = AppConfig.INSTANCE.getTagParser().findTags(msg);
        for(TagParser.Tag tag : tags)
        {
            ResourceDrawable drawable = null;
            try {
                drawable = new ResourceDrawable(getResources(), tag.imageRes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Spannable spannable = EmoteSpanFactory.createSpan(drawable, tag.text);
            builder.replace(tag.start, tag.start + tag.text.length(), spannable);
        }
        setText(builder);

    }

}
