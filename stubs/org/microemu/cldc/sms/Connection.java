// Stand-in for operator SMS billing: MicroEmulator's Connector opens "sms://number" through this class.
// No SMS is sent and nothing is billed: send() answers unpaid (it throws), so a purchase never pays.
// Only a test may set "delivers" to make sends succeed; nothing in the game sets it.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public final class Connection implements ConnectionImplementation, MessageConnection, TextMessage {

	/** Set by tests only: true makes send() succeed. */
	public static boolean delivers;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	/**
	 * Any type yields this object; JSR-120 throws IllegalArgumentException for unknown types.
	 */
	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String data) {
	}

	public void send(Message message) throws IOException {
		if (!delivers) {
			throw new IOException("Chưa thanh toán");
		}
	}

	public void close() {
	}
}
