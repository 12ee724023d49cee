/*
 * Holds the member page's LiveData. members starts as an empty Vector, so observers see an empty
 * list, not null; groupId stays null until it is set.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Vector;

import app.filelist.UserItem;

/**
 * State of PageGroupMembers: the group id and its member rows (empty until loaded).
 */
public class GroupMembersViewModel extends ViewModel {
    public final MutableLiveData<Vector<UserItem>> members = new MutableLiveData<>(new Vector<UserItem>());
    public final MutableLiveData<String> groupId = new MutableLiveData<>();
}
