/*
 * Shows a modal progress dialog with a message and a spinning image, built in onCreateDialog from
 * the message and cancelable fields. setMessage and setCancelableState can be called before or
 * after the dialog exists. They always update the fields, and they touch views only once
 * onCreateDialog has filled messageView and animImage. While the dialog is not cancelable the
 * image spins, and back presses and outside touches do not close it; when it is cancelable the
 * image is hidden. The setters return this so calls can be chained.
 */
package app.filelist;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lanmetro.longdi.Activity.BaseActivity;

import com.lanmetro.longdi.R;

public class LoadingDialogFragment extends DialogFragment {

    /**
     * Inflated layout; null until onCreateDialog runs.
     */
    public View rootView = null;
    /**
     * Used to turn string ids into text in setMessage, so messages can be set before the fragment
     * is attached.
     */
    public BaseActivity host = null;
    public String message = "";
    /**
     * Starts false, matching the setCancelable(false) call in the constructor. setCancelableState
     * compares against it to skip repeated calls.
     */
    public boolean cancelable = false;

    /**
     * The dialog built by onCreateDialog; null before that, and setCancelableState updates its
     * flags only once it is set.
     */
    public Dialog dialog = null;
    public TextView messageView = null;
    public ImageView animImage = null;

    public LoadingDialogFragment(BaseActivity host) {
        super();
        this.host = host;
        setCancelable(false);
        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.setCancelable(false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedState) {
        // onCreateDialog runs while the fragment is attached, so getActivity supplies the context
        // for inflating the layout and loading the animation.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        this.rootView = inflater.inflate(R.layout.item_dlg_processing, null);
        // The win_container view inside the inflated layout is what setContentView receives below,
        // sized to fill the window on both axes.
        LinearLayout layout = this.rootView.findViewById(R.id.win_container);
        this.animImage = this.rootView.findViewById(R.id.anim_img);
        this.messageView = this.rootView.findViewById(R.id.tip_message);
        // Applies any message set before the dialog existed.
        this.messageView.setText(this.message);
        // the spinning image is only shown while the dialog cannot be cancelled
        if (this.cancelable) {
            this.animImage.setVisibility(View.INVISIBLE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.loading);
            this.animImage.startAnimation(anim);
            this.animImage.setVisibility(View.VISIBLE);
        }
        // Takes its flags from the field, so a state chosen before the dialog is shown still
        // applies.
        this.dialog = new Dialog(inflater.getContext(), R.style.ProcessDialogTheme);
        this.dialog.setCancelable(this.cancelable);
        this.dialog.setCanceledOnTouchOutside(this.cancelable);
        this.dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return this.dialog;
    }

    /**
     * The text view is updated only when the dialog already exists; otherwise onCreateDialog
     * applies the stored message later.
     */
    public LoadingDialogFragment setMessage(int messageId) {
        this.message = this.host.getString(messageId);
        if (this.messageView != null) {
            this.messageView.setText(this.message);
        }
        return this;
    }

    /**
     * Returns early when the state is unchanged, so repeated calls don't restart the animation.
     * The fragment's flag, which the framework applies to the dialog it shows, changes at once;
     * the dialog's own flags change only after the dialog is built, which reads the field.
     */
    public LoadingDialogFragment setCancelableState(boolean cancelable) {
        if (this.cancelable == cancelable) {
            return this;
        }
        this.cancelable = cancelable;
        setCancelable(cancelable);
        if (this.dialog != null) {
            // Both the dialog the fragment framework returns and the stored dialog get the new
            // flag.
            Dialog dlg = getDialog();
            if (dlg != null) {
                dlg.setCancelable(cancelable);
            }
            this.dialog.setCancelable(cancelable);
            this.dialog.setCanceledOnTouchOutside(cancelable);
        }
        if (this.animImage != null) {
            if (cancelable) {
                this.animImage.clearAnimation();
                this.animImage.setVisibility(View.INVISIBLE);
            } else {
                // The animation is loaded again each time the state turns non-cancelable, because
                // the cancelable branch cleared the previous one.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                Animation anim = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.loading);
                this.animImage.startAnimation(anim);
                this.animImage.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }
}
