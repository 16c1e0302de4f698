/*
 * Plays MIDI resources through a single MMAPI Player. play closes any current player and starts
 * the requested track, while stop and setEnabled(false) close it and clear the remembered track
 * id.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
implements PlayerListener
{
    private Player player;
    private boolean enabled;
    /**
     * -1 means no track. The id stays set after a non-looping track ends, since no player event
     * clears it, so play with the same id does nothing until stop.
     */
    private int currentTrack = -1;

    public MusicPlayer()
    {
        player = null;
        enabled = true;
    }

    public void playerUpdate(Player player, String event, Object eventData) { }

    public void onPlayerState(int state)
    {
    }

    public void setEnabled(boolean enable)
    {
        enabled = enable;
        if(!enabled)
            stop();
    }

    public void play(int id, int loopcount)
    {
        if(!enabled || id == -1 || currentTrack == id)
            return;
        if(player != null)
            releasePlayer();
        startTrack(id, loopcount);
    }

    public void stop()
    {
        currentTrack = -1;
        if(player != null)
            releasePlayer();
    }

    private void startTrack(int id, int loopCount)
    {
        InputStream is = null;
        try{
            if(id != -1)
            {
                currentTrack = id;
                is = getClass().getResourceAsStream("/" + id + ".mid");
                player = Manager.createPlayer(is, "audio/midi");
                player.addPlayerListener(this);
                player.prefetch();
                VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                // 150 is above VolumeControl's 0 to 100 range, and the control clamps it to full
                // volume.
                if(vc != null)
                    vc.setLevel(150);
                player.setLoopCount(loopCount);
                player.start();
            }
        }catch(Exception e){
        }finally{
            // Closed also when the player can't be made or started.
            try{
                if(is != null)
                    is.close();
            }catch(Exception e){ }
        }
    }

    private void releasePlayer()
    {
        // Callers check player for null first; close is skipped for a player that is already
        // closed.
        if(player.getState() != Player.CLOSED)
            player.close();
        player = null;
    }
}
