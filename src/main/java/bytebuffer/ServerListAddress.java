/*
 * Reads the server list address from its frame into ip and port; the kind argument is ignored.
 */
package bytebuffer;

import protocol.Frame;

/**
 * Frame 4129, the address of the HTTP server that serves /svrlist: int32 ip (high byte first as
 * CommonUtils.intToIp prints it); int16 port.
 */
public class ServerListAddress {
	public int ip;
	public int port;

	public ServerListAddress(int kind) {
	}

	public void parse(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		reader.skip(8);
		this.ip = reader.readInt();
		// The mask reads the int16 as unsigned: a raw short of -25536 gives port 40000.
		this.port = reader.readShort() & 0xFFFF;
	}
}
