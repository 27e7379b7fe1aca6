/** Told how a charge-point purchase ended: ok is true when the point was paid. */
public interface ResultCallback {

	/**
	 * false for every outcome in which the point was not paid.
	 */
	void onResult(boolean ok);
}
