/*
 * Shows an avatar and display name for each UserItem, looking the entry up in ChatDao on every
 * bind. A type of 0 looks up the name as a user; any other type is turned into text and looked up
 * as a group. A user or group that is not found still gets a row with a fallback icon and text, so
 * the row count always equals the size of items. Click handling is attached once per holder,
 * marked by the holder tag on the root view.
 */
package app.filelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import util.CommonUtils;

import app.chat.ChatDao;
import model.Contact;
import model.Group;

import com.lanmetro.longdi.R;

import java.util.Vector;

public class UserListAdapter extends RecyclerView.Adapter {

    /**
     * Stored here and offered to the click handler; the interface has one callback by index and
     * one by user name.
     */
    public UserSelectionListener listener;
    /**
     * The vector passed in is kept as is, so the caller's later changes show only after the
     * adapter is notified.
     */
    public Vector<UserItem> items;

    public UserListAdapter(Vector<UserItem> items, UserSelectionListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_sel, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
        UserViewHolder vh = (UserViewHolder)holder;
        if (vh.root.getTag() == null) {
            vh.root.setTag(vh);
            vh.root.setOnClickListener(new RowClickListener(this, vh));
        }
        UserItem item = items.get(index);
        // type 0 is a single user, any other value is a group id
        if (item.type == 0) {
            Contact user = ChatDao.INSTANCE.getOrgUser(item.name);
            // When the lookup yields null, the row still shows the raw name after an "INVALID
            // USER:" prefix, with offline icon 1.
            if (user != null) {
                vh.avatar.setImageResource(CommonUtils.userIcon(user.icon, user.status));
                vh.nameView.setText(user.getDisplayName());
            } else {
                vh.avatar.setImageResource(CommonUtils.offlineUserIcon(1));
                vh.nameView.setText("INVALID USER:" + item.name);
            }
        } else {
            // The group id is the type number as text, so type 12 looks up "12". When nothing is
            // found, group icon 1 and that same text are shown.
            Group group = ChatDao.INSTANCE.getOrgGroup("" + item.type);
            vh.avatar.setImageResource(CommonUtils.groupIcon(group != null ? group.icon : 1));
            vh.nameView.setText(group != null ? group.tribeName : "" + item.type);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView avatar;
        public TextView nameView;

        public UserViewHolder(View view) {
            super(view);
            this.root = view;
            this.avatar = view.findViewById(R.id.img_head);
            this.nameView = view.findViewById(R.id.txt_name);
        }
    }

    public interface UserSelectionListener {
        /**
         * Called with a row index in items.
         */
        void onIndexSelected(int index);

        void onUserSelected(String userName);
    }
}
