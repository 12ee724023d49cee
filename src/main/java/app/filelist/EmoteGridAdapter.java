/*
 * Supplies a grid with one image cell per drawable resource id in the emotes array, plus one
 * trailing cell past the end. getView reuses the holder tagged on a recycled view, or inflates a
 * new cell and tags it, then sets the cell's image. getItem returns null for the trailing
 * position, so callers can tell it apart from a real emote.
 */
package app.filelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmetro.longdi.R;

public class EmoteGridAdapter extends BaseAdapter {

    /**
     * Drawable resource ids read by getView and getItem. The array is stored as passed, so later
     * changes to it show on the next redraw.
     */
    public int[] emotes;
    public EmoteGridAdapter(int[] emotes) {
        this.emotes = emotes;
    }

    // one extra cell after the emotes, shown with a transparent image
    @Override
    public int getCount() {
        return this.emotes.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // For a three-emote array, position 3 is the trailing cell and returns null.
        if (position >= this.emotes.length) {
            return null;
        }
        return emotes[position];
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // A recycled view without a holder tag is handled like a missing one and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_emote_grid, parent, false);
            EmoteViewHolder holder = new EmoteViewHolder(convertView);
            convertView.setTag(holder);
        }
        EmoteViewHolder vh = (EmoteViewHolder)convertView.getTag();
        // Index emotes.length selects the transparent drawable; lower indexes use their own
        // resource id.
        int imageResId = index >= this.emotes.length ? R.drawable.onlytrans : this.emotes[index];
        vh.image.setImageResource(imageResId);
        return convertView;
    }

    public static class EmoteViewHolder {
        public ImageView image;

        public EmoteViewHolder(View view) {
            this.image = view.findViewById(R.id.img_emote);
        }
    }
}
