import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/** The "kết nối" (connect) action: asks the phone to open the suite's web page (MIDlet-Info-URL) as the game quits. */
public final class AppExiter {

	private MIDlet midlet;

	public AppExiter(MIDlet midlet) {
		this.midlet = midlet;
	}

	public final void exit() {
		try {
			// On a phone with no handler for the URL the exception is dropped and the caller
			// carries on.
			this.midlet.platformRequest(this.midlet.getAppProperty("MIDlet-Info-URL"));
		} catch (ConnectionNotFoundException e) {
		}
	}
}
