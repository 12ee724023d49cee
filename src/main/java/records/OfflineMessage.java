/*
 * Holds one offline message and decodes its encrypted content when asked.
 */
package records;

import util.CommonUtils;

import co.telnelor.LocalTool;

import model.ParsedMessage;

/**
 * One offline message of frame 4119.
 */
public class OfflineMessage {
	public String sender = "";
	public int category;
	public int messageId;
	public int contentType;
	public byte[] content;
	public String groupId = "";
	public long sendTime;

	/** Decrypts the content and parses its message XML; null when there is no content. */
	public ParsedMessage parseContent() {
		// Null or empty content returns null before any decryption. gbkString later drops the 0
		// byte that Frame.message appended before encrypting.
		if (this.content == null || this.content.length < 1) {
			return null;
		}
		return CommonUtils.parseMessageXml(CommonUtils.gbkString(new LocalTool().desDecryptMsg(this.content)));
	}
}
