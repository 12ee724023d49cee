/*
 * Routes a row click in one of four lists to its effect. In the user list it reports a pick, and
 * in the head list it changes the selection. In the tree it expands or collapses a folder, or
 * reports any other node. In the recent list it opens a chat. Positions are read from the holder
 * when the click arrives. For recent rows, the chat target is stored on AppConfig before the chat
 * page is started for a result from the fragment's activity.
 */
package app.filelist;

import android.content.Intent;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.chat.ChatDao;
import config.AppConfig;
import model.Contact;
import model.Group;
import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Fragment.HomeRecent;

/**
 * One click handler shared by four adapters. Each constructor fixes kind, and kind selects the
 * casts applied to owner and holder, so a mismatched pair would throw ClassCastException.
 */
public final class RowClickListener implements View.OnClickListener {
    /**
     * 0 user list, 1 head list, 2 tree, 3 recent list; onClick sends every value other than 0, 1
     * and 2 to the recent branch.
     */
    public final int kind;
    public final Object owner;
    public final Object holder;
    @Override
    public final void onClick(View v) {
        int position;
        switch (this.kind) {
            case 0: {
                UserListAdapter adapter = (UserListAdapter) owner;
                UserListAdapter.UserViewHolder viewHolder = (UserListAdapter.UserViewHolder) holder;
                // The position is read at click time, not when the listener is created, because
                // the holder is rebound to other rows.
                position = viewHolder.getAdapterPosition();
                UserItem item = adapter.items.get(position);
                if (adapter.listener != null) {
                    int type = item.type;
                    // Type 0 rows report the user name; any other type value is passed on as the
                    // group argument.
                    if (type == 0) {
                        adapter.listener.onUserSelected(item.name);
                    } else {
                        adapter.listener.onIndexSelected(type);
                    }
                }
                break;
            }
            case 1: {
                HeadAdapter leftAdapter = (HeadAdapter) owner;
                HeadAdapter.HeadViewHolder leftViewHolder = (HeadAdapter.HeadViewHolder) holder;
                position = leftViewHolder.getAdapterPosition();
                // Clicking the already selected row does nothing. Otherwise a full refresh
                // repaints both the old and the new selection.
                if (position != leftAdapter.selected) {
                    leftAdapter.selected = position;
                    leftAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 2: {
                TreeAdapter rightAdapter = (TreeAdapter) owner;
                TreeAdapter.TreeViewHolder rightViewHolder = (TreeAdapter.TreeViewHolder) holder;
                position = rightViewHolder.getAdapterPosition();
                // getNodeAt maps the visible position to a node; a null result ends the click
                // without effect.
                TreeNode node = rightAdapter.tree.getNodeAt(position);
                if (node != null) {
                    // folder nodes expand and collapse, others are reported to the listener
                    if (node.type == TreeNode.TYPE_NODE) {
                        int childCount;
                        // The child count is always taken while the node is expanded: before
                        // collapsing and after expanding. That count is how many rows leave or
                        // appear below the node. For example, a node at position 4 with 3 visible
                        // children removes rows 5 to 7 when collapsed. The node's own row is
                        // rebound in both cases.
                        if (node.expanded) {
                            childCount = node.visibleCount();
                            node.toggleExpanded();
                            rightAdapter.notifyItemRangeChanged(position, 1);
                            // A node with no visible children only rebinds its own row; a removal
                            // with a count of 0 is skipped.
                            if (childCount > 0) {
                                rightAdapter.notifyItemRangeRemoved(position + 1, childCount);
                            }
                        } else {
                            node.toggleExpanded();
                            childCount = node.visibleCount();
                            rightAdapter.notifyItemRangeChanged(position, 1);
                            if (childCount > 0) {
                                rightAdapter.notifyItemRangeInserted(position + 1, childCount);
                            }
                        }
                    } else if (rightAdapter.listener != null) {
                        // Non-folder nodes are reported with the visible position, the same value
                        // that was used to look up the node.
                        rightAdapter.listener.onNodeClick(position, node);
                    }
                }
                break;
            }
            default: {
                RecentAdapter listAdapter = (RecentAdapter) owner;
                RecentAdapter.RecentViewHolder listHolder = (RecentAdapter.RecentViewHolder) holder;
                if (listAdapter.listener != null) {
                    // The position and record are read only when a listener is set; otherwise the
                    // click does nothing.
                    position = listHolder.getAdapterPosition();
                    RecentAdapter.ItemListener listener = listAdapter.listener;
                    // A slot holding null does nothing on click, as the check below shows.
                    RecentMessage record = listAdapter.messages.get(position);
                    // The listener must be a HomeRecent, or this cast throws.
                    HomeRecent fragment = (HomeRecent) listener;
                    if (record != null) {
                        Intent intent;
                        ComponentActivity activity;
                        int requestCode;
                        // A groupId of 0 opens a user chat looked up by account. Any other groupId
                        // opens the group whose id string is the groupId. The chat id and
                        // resumeAction 0 are stored on AppConfig before the page starts, in both
                        // cases.
                        if (record.groupId == 0) {
                            Contact user = ChatDao.INSTANCE.getOrgUser(record.account);
                            AppConfig config = AppConfig.INSTANCE;
                            // The contact's userId, not the record's account string, becomes
                            // chatUserId.
                            config.chatUserId = user.userId;
                            config.resumeAction = 0;
                            intent = new Intent();
                            intent.setClass(fragment.requireContext(), PageChatUser.class);
                            // startActivityForResult is called on the fragment's activity, not on
                            // the fragment, so the result is delivered to that activity.
                            activity = fragment.getActivity();
                            requestCode = 1411;
                        } else {
                            // The numeric groupId is turned into the string key that getOrgGroup
                            // takes: groupId 305 looks up "305".
                            Group group = ChatDao.INSTANCE.getOrgGroup("" + record.groupId);
                            // A group gone from the directory keeps its row but has no chat to open.
                            if (group == null) {
                                // break leaves the switch, so neither AppConfig nor any page is
                                // touched for this click.
                                break;
                            }
                            AppConfig config = AppConfig.INSTANCE;
                            // chatGroupId takes the directory record's tribeId string rather than
                            // the numeric groupId.
                            config.chatGroupId = group.tribeId;
                            config.resumeAction = 0;
                            intent = new Intent();
                            intent.setClass(fragment.requireContext(), PageChatGroup.class);
                            activity = fragment.getActivity();
                            requestCode = 1412;
                        }

                        // 1411 and 1412 are the request codes the result handler receives for user
                        // and group chats respectively.
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
                break;
            }
        }

    }

    /**
     * Each constructor pairs an adapter with its own holder type and fixes the matching kind;
     * these four are the only places kind is set.
     */
    public RowClickListener(UserListAdapter adapter, UserListAdapter.UserViewHolder viewHolder) {
        this.kind = 0;
        this.owner = adapter;
        this.holder = viewHolder;
    }

    public RowClickListener(HeadAdapter adapter, HeadAdapter.HeadViewHolder viewHolder) {
        this.kind = 1;
        this.owner = adapter;
        this.holder = viewHolder;
    }

    public RowClickListener(TreeAdapter adapter, TreeAdapter.TreeViewHolder viewHolder) {
        this.kind = 2;
        this.owner = adapter;
        this.holder = viewHolder;
    }

    public RowClickListener(RecentAdapter adapter, RecentAdapter.RecentViewHolder viewHolder) {
        // kind 3 is the value that reaches the default branch of onClick.
        this.kind = 3;
        this.owner = adapter;
        this.holder = viewHolder;
    }
}
