/*
 * Stand-in for XPopup's confirm/cancel listener (the XPopup library is not available), under the
 * name the app imports: one action run when its dialog button is pressed.
 */
package app.listener;

public interface ActionListener {
    void onAction();
}
