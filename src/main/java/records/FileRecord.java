/*
 * The text fields start as "" rather than null, and the numbers start at 0.
 */
package records;

/**
 * One offline file or picture of frame 12292.
 */
public class FileRecord {
	public int kind;
	public String name = "";
	public String path = "";
	public int size;
	public String senderId = "";
	public long time;
}
