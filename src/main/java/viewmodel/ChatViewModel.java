/*
 * Holds a chat page's LiveData fields. lastMessageId reads the local id of the final row in
 * messages and returns 0 when there is no row.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.filelist.MessageItem;

import model.Contact;
import model.Group;

import java.util.Vector;

/**
 * State of a chat page (one-to-one or group): the rows shown, their count (set after each change so
 * the page pushes the list to its adapter), the peer (one-to-one) or own contact (group), the own
 * contact (one-to-one) and the group.
 */
public class ChatViewModel extends ViewModel {
    public final MutableLiveData<Vector<MessageItem>> messages = new MutableLiveData<>();
    public final MutableLiveData<Integer> messageCount = new MutableLiveData<>();
    public final MutableLiveData<Contact> user = new MutableLiveData<>();
    public final MutableLiveData<Contact> selfUser = new MutableLiveData<>();
    public final MutableLiveData<Group> group = new MutableLiveData<>();

    /** Row id (localid) of the last row shown, 0 when there is none. */
    public int lastMessageId() {
        Vector<MessageItem> list = messages.getValue();
        // The list is null before the first setValue, so both "never set" and "empty" give 0.
        if (list == null || list.isEmpty()) {
            return 0;
        }
        // The last element counts as the newest row: for rows with localIds 5, 9 and 12 the result
        // is 12.
        return list.get(list.size() - 1).message.localId;
    }
}
