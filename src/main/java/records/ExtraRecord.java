/*
 * Plain holder of the server fields. Every field is text and starts as null.
 */
package records;

/**
 * The server fields of frame 4105.
 */
public class ExtraRecord {
	public String serverName;
	public String serverVersion;
	public String downloadUrl;
	public String notice;
	public String homepage;
	public String helpUrl;
	public String description;
}
