/*
 * Holds the group info page's LiveData. canEdit compares the logged-in id against the group's
 * owner and three manager fields.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import model.Group;

/**
 * State of PageGroupInfo: the group shown and the logged-in user's id.
 */
public class GroupInfoViewModel extends ViewModel {
    public final MutableLiveData<Group> group = new MutableLiveData<>();
    public final MutableLiveData<String> account = new MutableLiveData<>();

    /**
     * True when a group is loaded and the logged-in user is its owner or one of its managers.
     */
    public boolean canEdit() {
        Group g = group.getValue();
        String id = account.getValue();
        // Rejecting an empty id keeps it from matching an empty owner or manager field.
        if (g == null || id == null || id.isEmpty()) return false;
        // Calling equals on the id means a null owner or manager field just fails the match.
        return id.equals(g.owner) || id.equals(g.manager1) || id.equals(g.manager2) || id.equals(g.manager3);
    }
}
