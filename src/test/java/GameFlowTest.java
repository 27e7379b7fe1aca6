import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1-6 and 24: splash, sound prompt, title, its Help and About pages, new game, intro, the first map and its
 *  entry script (a member joins). */
public class GameFlowTest {

	@Test
	public void newGameReachesTheFirstMapAndItsIntroAddsAMember() {
		Play.newGame();
		assertEquals(41, Play.game().state);
		assertEquals(1, GameScreen.mapId);
		assertEquals(1, CardDatabase.partyIds[1]);
	}

	@Test
	public void helpScrollsAndAboutOpensFromTheTitleMenu() {
		Play play = new Play();
		play.tick(100);
		play.press(Play.SOFT_LEFT);
		play.tick(20);
		play.press(Play.FIRE);
		assertEquals(-6, Play.state());
		play.press(Play.RIGHT);
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		assertEquals(1, Play.state());
		assertTrue(Canvas2.textPainter.getLineCount() > 1);
		play.press(Play.DOWN);
		assertEquals(1, play.canvas.pageIndex);
		play.press(Play.SOFT_RIGHT);
		assertEquals(-6, Play.state());
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		assertEquals(3, Play.state());
	}
}
