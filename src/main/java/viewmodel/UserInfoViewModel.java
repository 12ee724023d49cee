/*
 * Holds the user info page's contact in LiveData, which is null until a contact is set.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import model.Contact;

/**
 * State of PageUserInfo: the contact shown.
 */
public class UserInfoViewModel extends ViewModel {
    public final MutableLiveData<Contact> user = new MutableLiveData<>();
}
