package popup;

/**
 * A holder of a popup window and its views (PopupMenuHolder, the recording indicator).
 */
public interface PopupHolder {
}
