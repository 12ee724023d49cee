/*
 * Carries what and value into AudioRecorder.Events.send, which turns them into Message.what and
 * Message.obj.
 */
package media;

/**
 * A message to the recorder: what (5 = the finger was lifted) and its value (TRUE = keep the
 * recording).
 */
public class RecorderMessage {
    public int what;
    public Object value;

    public RecorderMessage(int what) {
        this.what = what;
    }
}
