/*
 * Binds a list of HeadItem entries to rows that each show the entry's image inside a bordered
 * button. The selected field holds a list position, and only the row at that position gets the
 * other border drawable. Click handling is attached once per holder, the first time it is bound,
 * and the holder is stored as the root view's tag to mark that.
 */
package app.filelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.R;

import java.util.List;

public class HeadAdapter extends RecyclerView.Adapter {
    public static class HeadViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public LinearLayout button;
        public ImageView image;

        public HeadViewHolder(View view) {
            super(view);
            this.root = view;
            this.image = view.findViewById(R.id.img_head);
            this.button = view.findViewById(R.id.lay_button);
        }
    }

    // fields
    public List<HeadItem> heads;
    /**
     * Compared with adapter positions in onBindViewHolder; any value outside 0 to size-1 marks no
     * row.
     */
    public int selected;

    public HeadAdapter(List<HeadItem> heads, Context context, int selectedId) {
        this.heads = heads;
        this.selected = selectedId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_head, parent, false);
        return new HeadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HeadViewHolder vh = (HeadViewHolder)holder;
        // A null tag means this holder has no listener yet. Setting the tag here keeps later
        // rebinds of the same holder from adding another listener.
        if (vh.root.getTag() == null) {
            vh.root.setTag(vh);
            vh.button.setOnClickListener(new RowClickListener(this, vh));
        }
        HeadItem head = this.heads.get(position);
        boolean isSelected = (position == this.selected);
        vh.image.setImageResource(head.imageRes);
        // Both branches set a background, so a recycled view never keeps the previous row's
        // border.
        if (isSelected) {
            vh.button.setBackgroundResource(R.drawable.shape_item_border_gray);
        } else {
            vh.button.setBackgroundResource(R.drawable.select_item_border);
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size, so the adapter must be notified when the
        // list changes.
        return this.heads.size();
    }
}
