/*
 * Builds the plain bytes of a profile update. Fill userId, flags and body, then call build, which
 * writes the fields in the fixed order of the layout.
 */
package bytebuffer;

/**
 * Plain body of frame 48 (profile update), encrypted by the caller: string userId; int32 flags;
 * string nickname; string status; string signature; int32 headId. flags is 1<<3 (nickname),
 * 1<<18 (status), 1<<19 (signature) or 64 (headId).
 */
public class PacketBuilder {
	public String userId = "";
	public int flags;
	public PacketBuilder.Body body = new PacketBuilder.Body();

	public PacketBuilder() {
	}

	public byte[] build() {
		PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
		int textLength = length(this.userId) + length(this.body.nickname) + length(this.body.status) + length(this.body.signature);
		// The four string lengths, with null counted as 0, set the size passed to allocate: 10
		// characters in all give 10 * 3 + 4 + 8 = 42.
		writer.allocate(textLength * 3 + 4 + 8);
		writer.writeString(this.userId);
		writer.writeInt(this.flags);
		writer.writeString(this.body.nickname);
		writer.writeString(this.body.status);
		writer.writeString(this.body.signature);
		writer.writeInt(this.body.headId);
		return writer.toByteArray();
	}

	private static int length(String text) {
		return text == null ? 0 : text.length();
	}

	public static class Body {
		public String nickname = "";
		public String status = "";
		public String signature = "";
		public int headId;
	}
}
