/*
 * Plays one looping MIDI resource at a time, loaded from /snd/<index>.mid. playTrack must load a
 * track before startPlayback can start it, and loading closes any earlier player. release frees
 * the player and resets the remembered index so that track can be loaded again. Errors are caught
 * and not reported.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
  private Player player;
  private InputStream stream;
  private VolumeControl volumeControl;
  public int currentSongIndex = -1;

  public final boolean playTrack(int unused, int index)
  {
    // Asking for the track already loaded returns false and leaves the player untouched.
    if (index == this.currentSongIndex) return false;
    try
    {
      if ((this.player != null) && 
        (this.player.getState() != Player.CLOSED))
      {
        this.player.stop();
        this.player.close();
      }

      this.stream = getClass().getResourceAsStream("/snd/" + index + ".mid");
      this.player = Manager.createPlayer(this.stream, "audio/midi");
      if (this.player.getState() == Player.UNREALIZED)
        this.player.realize();

      if (this.player.getState() == Player.REALIZED)
        this.player.prefetch();

      // If the player offers no volume control this is null, and setVolume then does nothing.
      this.volumeControl = ((VolumeControl)this.player.getControl("VolumeControl"));
      this.currentSongIndex = index;
      this.stream = null;
      System.gc();
    }
    catch (Exception e)
    {
      e.getMessage();

      return false;
    }
    return true;
  }

  public final void startPlayback(int unused)
  {
    try {
      if ((this.player == null) || 
        (this.player.getState() == Player.STARTED)) return;

      if (this.player.getState() == Player.UNREALIZED)
        this.player.realize();

      if (this.player.getState() == Player.REALIZED)
        this.player.prefetch();

      // A loop count of -1 repeats the track indefinitely.
      this.player.setLoopCount(-1);
      this.player.start();
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public final void stopPlayback() {
    try {
      if ((this.player != null) && 
        (this.player.getState() == Player.STARTED))
        this.player.stop();
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public final void setVolume(int volume)
  {
    try
    {
      if (this.volumeControl != null)
        this.volumeControl.setLevel(volume * 9);
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public final void release()
  {
    if (this.player == null) return;

    if (this.player.getState() == Player.PREFETCHED)
      this.player.deallocate();

    if (this.player.getState() == Player.UNREALIZED)
      this.player.deallocate();

    this.player.close();
    this.player = null;
    this.currentSongIndex = -1;
    this.stream = null;
    System.gc();
  }

  public final void rewind(long unused)
  {
    try
    {
      this.player.setMediaTime(0L);
    } catch (Exception e) {
      e.getMessage();
    }
  }
}
