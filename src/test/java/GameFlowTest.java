import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3-5 and 24: title, new game, intro, the first map and its entry script (a member joins). */
public class GameFlowTest {

	@Test
	public void newGameReachesTheFirstMapAndItsIntroAddsAMember() {
		Play play = Play.newGame();
		assertEquals(41, Play.game().state);
		assertEquals(1, GameScreen.mapId);
		assertEquals(1, CardDatabase.partyIds[1]);
	}
}
