package records;

/**
 * One user status of frame 4118.
 */
public class UserStatusRecord {
	public String userId = "";
	public byte status;
}
