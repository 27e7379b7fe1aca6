/*
 * Sends one SMS on its own thread, then records the purchase in SmsFeeStore's level array and
 * saves that array as record 1 of the record store. Success sets SmsFeeStore.finished; any
 * exception leaves its text in errorMessage instead.
 */
import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Sends the charge point's SMS; once sent, the point's level drops by one and the paid sum grows by its price. */
public final class SendWorker extends Thread {

	private SmsFeeStore fee;

	public SendWorker(SmsFeeStore fee) {
		this.fee = fee;
	}

	public final void run() {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + SmsFeeStore.getUnitName(this.fee));
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(SmsFeeStore.getItemName(this.fee));
			connection.send(message);
			connection.close();
			byte[] levels = SmsFeeStore.getFeeLevels(this.fee);
			// This only runs after send returns, so a send that throws changes neither the levels
			// nor the sum.
			--levels[SmsFeeStore.getItemIndex(this.fee)];
			SmsFeeStore.setLevelSum(this.fee, SmsFeeStore.getLevelSum(this.fee) + SmsFeeStore.getQuantity(this.fee));
			for (int i = 0; i < 4; ++i) {
				// The sum goes into the last four bytes, low byte first: 300 (0x12C) is stored as
				// 0x2C, 0x01, 0, 0.
				levels[levels.length - 4 + i] = (byte) (SmsFeeStore.getLevelSum(this.fee) >> (i << 3));
			}
			SmsFeeStore.setStore(this.fee, RecordStore.openRecordStore(SmsFeeStore.getStoreName(this.fee), true));
			SmsFeeStore.getStore(this.fee).setRecord(1, levels, 0, levels.length);
			SmsFeeStore.getStore(this.fee).closeRecordStore();
			SmsFeeStore.finished = true;
		} catch (Exception e) {
			SmsFeeStore.errorMessage = e.toString();
		}
	}
}
