public class Dbg {
	public static GameScreen gs() {
		try {
			java.lang.reflect.Field f = Canvas2.class.getDeclaredField("gameScene"); f.setAccessible(true);
			return (GameScreen) f.get(null);
		} catch (Exception e) { throw new RuntimeException(e); }
	}
	public static String st() {
		try {
			java.lang.reflect.Field f = Canvas2.class.getDeclaredField("state"); f.setAccessible(true);
			GameScreen g = gs();
			return "C" + f.get(null) + " next " + Canvas2.nextState + (g == null ? "" : " GS " + g.state + " next " + g.nextState);
		} catch (Exception e) { return e.toString(); }
	}
}
