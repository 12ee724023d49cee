/*
 * Holds the group-icon dialog's LiveData. getHeadId reads the icon from the loaded group and
 * returns 0 before any group is set.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import model.Group;

/**
 * State of DlgHeadGroup: the group id and the group whose icon is being picked.
 */
public class GroupHeadViewModel extends ViewModel {
    public final MutableLiveData<String> groupId = new MutableLiveData<>();
    public final MutableLiveData<Group> group = new MutableLiveData<>();

    /** The group's current icon (1..16), or 0 when no group is loaded. */
    public int getHeadId() {
        Group g = group.getValue();
        // 0 falls outside the 1..16 icon range, so callers can tell "no group loaded" from a real
        // icon.
        return g == null ? 0 : g.icon;
    }
}
