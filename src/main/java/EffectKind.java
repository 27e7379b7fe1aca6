/** Kinds of the floating numbers a map effect shows besides plain damage (kind 0). */
public final class EffectKind {

	/**
	 * These values go into Effect.type through Effect.start; 0 stays plain damage.
	 */
	public static final byte hp = 1;
	public static final byte mp = 2;
	public static final byte miss = 3;
}
