/*
 * Declares three native methods that each map a byte array to a byte array; the static block loads
 * the LocalTool library that backs them when the class is initialized.
 */
package co.telnelor;

public class LocalTool {
	public native byte[] desEncryptMsg(byte[] msg);
	public native byte[] desEncryptProtocol(byte[] msg);
	public native byte[] desDecryptMsg(byte[] msg);

	static {
        System.loadLibrary("LocalTool");
    }
}
