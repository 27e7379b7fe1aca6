import static org.junit.Assert.*;

import org.junit.Test;

public class GameFlowTest {

	@Test
	public void newGameReachesTheFirstMap() {
		Play play = Play.newGame();
		GameScreen gs = Dbg.gs();
		for (int i = 0; i < 80 && gs.state != 41; i++) { play.press(Play.FIRE); play.tick(10); }
		System.out.println(Dbg.st() + " party " + CardDatabase.partyIds[0] + CardDatabase.partyIds[1] + CardDatabase.partyIds[2]);
		play.press(Play.SOFT_LEFT);
		System.out.println(Dbg.st());
		play.press(Play.SOFT_LEFT);
		play.tick(10);
		System.out.println(Dbg.st());
	}
}
