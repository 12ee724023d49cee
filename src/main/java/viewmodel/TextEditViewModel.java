/*
 * Holds the edit dialog's inputs, all null until the opener sets them. Unboxing type or maxLength
 * before then throws.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State of DlgTextEdit: the edit type, the maximum length and the original text.
 */
public class TextEditViewModel extends ViewModel {
    public final MutableLiveData<Integer> type = new MutableLiveData<>();
    public final MutableLiveData<Integer> maxLength = new MutableLiveData<>();
    public final MutableLiveData<String> text = new MutableLiveData<>();
}
