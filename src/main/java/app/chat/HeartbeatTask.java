/*
 * Timer task that restarts the client whenever its state is 0 and always stamps lastActiveTime
 * with the current seconds.
 */
package app.chat;

import util.CommonUtils;

import java.util.TimerTask;

public class HeartbeatTask extends TimerTask {
	public final ChatClient client;

	@Override
	public void run() {
		// reconnect when the client is in the disconnected state
		if(this.client.state == 0) {
			this.client.start();
		}

		this.client.lastActiveTime = CommonUtils.nowSeconds();
	}

	public HeartbeatTask(ChatClient client) {
		this.client = client;
	}
}
