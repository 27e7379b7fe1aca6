/*
 * Drives the game through Play from the title to the first map, and walks the title menu's Help
 * and About pages by key presses. Also checks MidiPlayer: switching tracks closes the old player,
 * and a released track can play again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1-6, 8 and 24: splash, sound prompt, title, its Help and About pages, new game, intro, the first map and its
 *  entry script (a member joins), the music player. */
public class GameFlowTest {

	@Test
	public void newGameReachesTheFirstMapAndItsIntroAddsAMember() {
		Play.newGame();
		// State 41 is the one the other tests check while the player walks the map.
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
		// Title menu state is -6; two RIGHTs and FIRE open state 1, a text of several lines whose
		// page index DOWN moves to 1, and SOFT_RIGHT returns to -6.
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

	@Test
	public void switchingTracksClosesTheOldPlayer() throws Exception {
		Emu.setUp();
		MidiPlayer music = new MidiPlayer();
		java.lang.reflect.Field player = MidiPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		// The private player field is read after track 1 starts, so the test holds that exact
		// player when track 2 replaces it.
		music.playTrack(0, 1);
		music.startPlayback(-1);
		javax.microedition.media.Player old = (javax.microedition.media.Player) player.get(music);
		assertTrue(music.playTrack(0, 2));
		assertEquals(javax.microedition.media.Player.CLOSED, old.getState());
		music.release();
	}

	@Test
	public void aReleasedTrackPlaysAgain() {
		Emu.setUp();
		MidiPlayer music = new MidiPlayer();
		assertTrue(music.playTrack(0, 3));
		// After release the same track must load and play again.
		music.release();
		assertTrue(music.playTrack(0, 3));
		music.release();
	}
}
