/*
 * Feeds a RecyclerView with one row per RecentMessage. Rows are inflated from the item_recent
 * layout, and RecentViewHolder looks up each child view once. Binding fills in the time, name and
 * avatar, then a message preview chosen by msgType, then an unread badge. The adapter reads the
 * caller's Vector directly, so getItemCount and binding always see that shared list.
 */
package app.filelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.R;
import com.lanmetro.longdi.view.MessageTextView;

import java.util.Vector;
import util.CommonUtils;

public class RecentAdapter extends RecyclerView.Adapter {
    /**
     * The list handed to the constructor, not a copy, so changes the caller makes show up on the
     * next bind.
     */
    public Vector<RecentMessage> messages;
    public ItemListener listener;
    public RecentAdapter(Context context, Vector<RecentMessage> recents, ItemListener listener) {
        this.listener = listener;
        this.messages = recents;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View appView = inflater.inflate(R.layout.item_recent, parent, false);
        RecentViewHolder viewHolder = new RecentViewHolder(appView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecentViewHolder rvh = (RecentViewHolder)holder;
        // A recycled row keeps its tag, so the holder tag and the click listener are attached only
        // the first time a row view is bound.
        if(rvh.root.getTag() == null)
        {
            rvh.root.setTag(rvh);

            rvh.root.setOnClickListener(new RowClickListener(this, rvh));

        }

        RecentMessage msg = messages.get(position);
        rvh.timeView.setText(CommonUtils.formatTime(msg.time));
        rvh.nameView.setText(msg.name);


        String text = msg.text;
        rvh.avatarView.setImageResource(msg.avatarRes);

        // For these message types a fixed bracketed label is shown after the text instead of the
        // payload bytes.
        if (msg.msgType == 0x1f || msg.msgType == 0x22) {
            rvh.messageView.setText(text + "[图片]");
        } else if (msg.msgType == 0x21) {
            rvh.messageView.setText(text + "[语音]");
        } else if (msg.msgType == 0x20) {
            rvh.messageView.setText(text + "[文件]");
        } else {
            // Other types append the content bytes decoded with the platform default charset; null
            // or empty content adds nothing, so only the text is shown.
            rvh.messageView.setMsg(text + (msg.content == null || msg.content.length < 1 ? "" : new String(msg.content)));
        }

        // A count of zero or less hides the badge; INVISIBLE rather than GONE keeps its space, so
        // the row layout does not shift.
        if(msg.unreadCount < 1)
        {
            rvh.unreadView.setVisibility(View.INVISIBLE);
        }
        else
        {
            rvh.unreadView.setText(String.valueOf(msg.unreadCount));
            rvh.unreadView.setVisibility(View.VISIBLE);
        }
        
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    static public class RecentViewHolder extends  RecyclerView.ViewHolder
    {
        public View root;

        public TextView timeView;
        public TextView nameView;
        public TextView unreadView;
        public MessageTextView messageView;
        public ImageView avatarView;
        /**
         * Looks up the child views once per inflated row, so binding does no lookups of its own.
         */
        public RecentViewHolder(View view)
        {
            super(view);
            root = view;
            avatarView = view.findViewById(R.id.img_head);
            unreadView = view.findViewById(R.id.txt_unread);
            nameView = view.findViewById(R.id.txt_name);
            messageView = view.findViewById(R.id.txt_message);
            timeView = view.findViewById(R.id.txt_time);

        }
    }

    public interface ItemListener
    {

    }




}
