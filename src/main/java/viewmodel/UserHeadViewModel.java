/*
 * Holds the head-picker dialog's current head id, which is null until it is set.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State of DlgHeadUser: the logged-in user's current head id.
 */
public class UserHeadViewModel extends ViewModel {
    public final MutableLiveData<Integer> headId = new MutableLiveData<>();
}
