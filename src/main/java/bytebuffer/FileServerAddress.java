/*
 * Plain holder of the file server's ip, port and host names, with no parsing of its own.
 */
package bytebuffer;

import java.util.Vector;

/**
 * The file server address taken from frame 4121 (filled by ChatConnection).
 */
public class FileServerAddress {
	public int ip;
	public int port;
	public Vector<String> hosts = new Vector<String>();

	public FileServerAddress() {
	}
}
