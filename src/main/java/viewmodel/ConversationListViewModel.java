/*
 * Builds the home tabs' data from ChatDao and publishes it through LiveData. refresh maps each
 * recent session to a display row. buildOrgTree recursively fills a TreeNode with departments and
 * users, and addDepartments expands its top folders. loadGroups keeps the groups whose member list
 * holds a user. recentList and groupList start as empty Vectors, so their observers never see
 * null. Because setValue is used, refresh and loadGroups must run on the main thread.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import util.CommonUtils;

import app.chat.ChatDao;
import app.chat.ChatMessage;
import app.filelist.RecentMessage;
import app.filelist.TreeNode;
import app.filelist.UserItem;

import model.Contact;
import model.DepRecord;
import model.Group;

import java.util.Vector;

/**
 * State of the home tabs, shared by PageMainHome and its four fragments: the recent
 * conversations, the organisation tree and the user's groups.
 */
public class ConversationListViewModel extends ViewModel {
    public final MutableLiveData<Vector<RecentMessage>> recentList =
            new MutableLiveData<Vector<RecentMessage>>(new Vector<RecentMessage>());
    public final MutableLiveData<TreeNode> orgTree = new MutableLiveData<TreeNode>();
    public final MutableLiveData<DepRecord> selectedDepartment = new MutableLiveData<DepRecord>();
    public final MutableLiveData<Vector<UserItem>> groupList =
            new MutableLiveData<Vector<UserItem>>(new Vector<UserItem>());

    /** Rebuilds the recent list: one row per chat partner and per group, newest first. */
    public void refresh() {
        ChatDao dao = ChatDao.INSTANCE;
        Vector<RecentMessage> recents = new Vector<RecentMessage>();
        // Rows keep the order getRecentSessions returns them in; nothing here sorts them.
        for (ChatMessage message : dao.getRecentSessions()) {
            RecentMessage recent = new RecentMessage();
            recent.groupId = message.groupId;
            recent.account = message.account;
            recent.msgType = message.msgType;
            recent.time = message.timestamp;
            recent.content = message.payload;
            // Starts empty so one-to-one rows get no sender prefix; the group branch overwrites
            // it.
            recent.text = "";
            Contact user = dao.getOrgUser(message.account);
            // An account missing from the directory shows as its raw id: unknown account "u42"
            // gives sender name "u42".
            String userName = user != null ? user.getDisplayName() : message.account;
            // groupId 0 marks a one-to-one session; any other value is looked up as a group.
            if (message.groupId == 0) {
                recent.name = userName;
                // With no directory entry there is no status to show, so the row gets the offline
                // icon.
                recent.avatarRes = user != null ? CommonUtils.userIcon(user.icon, user.status) : CommonUtils.offlineUserIcon(1);
            } else {
                // The numeric id becomes the string key getOrgGroup takes: 17 becomes "17". A
                // missing group falls back to that same string as its name.
                Group group = dao.getOrgGroup("" + message.groupId);
                recent.name = group != null ? group.tribeName : "" + message.groupId;
                recent.avatarRes = CommonUtils.groupIcon(group != null ? group.icon : 1);
                // a group row names the sender before the message
                recent.text = userName + ": ";
            }
            // Unread counts are kept per account and group pair, so a user's direct chat and their
            // group messages are counted separately.
            recent.unreadCount = dao.getUnreadCount(message.account, message.groupId);
            recents.add(recent);
        }
        // The whole list is replaced in one setValue, so observers get one update per refresh.
        recentList.setValue(recents);
    }

    /**
     * Adds under node the departments whose superior is parentId, each with its own
     * sub-departments and users, then the users of parentId. A folder's level is its depId; a
     * user's subtitle is the user id.
     */
    public void buildOrgTree(TreeNode node, Vector<Contact> users, Vector<DepRecord> deps,
                             int parentId) {
        for (DepRecord dep : deps) {
            // A department listed as its own superior is skipped here; otherwise the recursive
            // call would pass the same parentId and never end. For deps {1 under 0, 2 under 1} and
            // parentId 0, folder 1 is added, and folder 2 goes inside it.
            if (dep.superId == parentId && dep.depId != parentId) {
                TreeNode folder = node.addChild(TreeNode.TYPE_NODE);
                folder.title = dep.name;
                // Storing depId as the level lets addDepartments match the folder back to its
                // DepRecord.
                folder.level = dep.depId;
                buildOrgTree(folder, users, deps, dep.depId);
            }
        }
        // Users come after all sub-department folders under the same node. Each call scans every
        // department and user again.
        for (Contact user : users) {
            if (user.depId == parentId) {
                TreeNode leaf = node.addChild(0);
                leaf.title = user.getDisplayName();
                leaf.subtitle = user.userId;
                leaf.level = user.depId;
                leaf.iconRes = CommonUtils.userIcon(user.icon, user.status);
            }
        }
    }

    /** Opens the folders of the departments under parentId, so the first level shows. */
    public void addDepartments(TreeNode root, Vector<DepRecord> deps, int parentId) {
        // Only the root's direct children are checked, so deeper folders keep their expanded
        // state. A folder with level 5 opens when some record has depId 5 and superId equal to
        // parentId.
        for (TreeNode child : root.children) {
            if (child.type != TreeNode.TYPE_NODE) {
                continue;
            }
            for (DepRecord dep : deps) {
                if (dep.depId == child.level && dep.superId == parentId) {
                    child.expanded = true;
                }
            }
        }
    }

    /** The groups whose member list holds userId; a row's type is the group id. */
    public void loadGroups(String userId, Vector<Group> groups) {
        Vector<UserItem> items = new Vector<UserItem>();
        for (Group group : groups) {
            // The DAO is asked for each group's member list in turn, and the user id is matched
            // against the pipe-separated entries.
            if (CommonUtils.splitByPipe(ChatDao.INSTANCE.getGroupUserList(group.tribeId)).contains(userId)) {
                UserItem item = new UserItem();
                item.type = CommonUtils.parseInt(group.tribeId);
                item.name = group.tribeName;
                items.add(item);
            }
        }
        groupList.setValue(items);
    }
}
