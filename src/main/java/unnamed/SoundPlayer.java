/*
 * Manages a fixed array of media players, one per slot in PlaybackTables, and lets play start only
 * one sound at a time. loadPlayer creates and prefetches a slot's player from a stream that the
 * loader opens. play starts that player only when it is enabled, not suppressed, past its cooldown
 * and no other slot is current. The player listener clears the current slot at end of media, and
 * rewinds the player while disabled or when a rewind is requested. suppress stops playback and
 * sets a 3000 ms cooldown, which callers count down through reduceCooldown.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private int cooldownMs = 0;     // decreased by reduceCooldown
    public boolean rewindPending = false;
    private Player[] players;
    private int[] volumes;
    private int currentIndex = -1;
    public boolean enabled = false;
   
    private ResourceLoader loader;

    public SoundPlayer(ResourceLoader loader) {
        this.loader = loader;
        
        // The slot count follows resourceIds, so mimeTypeIndices is read only for that many
        // entries.
        int count = PlaybackTables.resourceIds.length;
        volumes = new int[count];
        players = new Player[count];
    }
    public boolean suppressed = false;

    /**
     * Called for each player event. endOfMedia frees the single play slot so that another sound
     * can start. While disabled or when rewindPending is set, the reporting player is rewound to
     * zero for its next start, and the rewind request is consumed once.
     */
    public final void playerUpdate(Player player, String eventType, Object data) {

        if (eventType.equals("endOfMedia")) {
            currentIndex = -1;
        }
        if (!enabled || rewindPending) {
            try {
                player.setMediaTime(0);
            } catch (Exception e) {
            }
            if (rewindPending) {
                rewindPending = false;
            }
        }
    }

    // Content types selected through PlaybackTables.mimeTypeIndices.
    private static final String[] contentTypes = {
        "audio/amr",
        "audio/mpeg",
        "audio/vnd.qcelp",
        "audio/midi"
    };

    /**
     * Returns true when the slot is out of range or already loaded, so false means only that
     * creation failed. On failure the slot is reset to null so that a later call can retry.
     */
    public final boolean loadPlayer(int index, int contentTypeIndex, int volume) {

        if ((index >= 0 && index < players.length) && players[index] == null) {
            InputStream stream = null;
            try {
                short resourceId = PlaybackTables.resourceIds[index];
                short typeIndex = PlaybackTables.mimeTypeIndices[index];
                String contentType = contentTypes[typeIndex];

                stream = loader.openResource(resourceId);
                players[index] = Manager.createPlayer(stream, contentType);
                players[index].addPlayerListener(this);
                players[index].prefetch();
                volumes[index] = volume;
                System.gc();
                return true;
            } catch (Exception e) {
                // A player that was created is closed, and so is the stream.
                if (players[index] != null) players[index].close();
                // If openResource threw, stream is still null, and the exception this raises is
                // swallowed here.
                try { stream.close(); } catch (Exception ignored) {}
                players[index] = null;
                return false;
            }
        }
        return true;
    }

    public final void unloadPlayer(int index) {

        if (index >= 0 && index < players.length && players[index] != null) {
            // Stopping first clears currentIndex if this slot was the current one, so a freed slot
            // does not block play.
            stopPlayer(index);
            players[index].deallocate();
            players[index].removePlayerListener(this);
            players[index].close();
            players[index] = null;
            System.gc();
        }
    }

    public final void unloadAll() {
        for (int i = 0; i < players.length; i++) {
            stopPlayer(i);
            unloadPlayer(i);
        }
    }

    public final void play(int index) {
        if (cooldownMs > 0 || suppressed || !enabled) {
            return;
        }
        
        if (index < 0 || index >= players.length || players[index] == null) {
            return;
        }
        // currentIndex stays set until endOfMedia, stopPlayer or stopCurrent clears it, so this
        // call never interrupts a sound that is already playing.
        if (currentIndex != -1) {
            return;
        } // another play in progress
        try {
            stopCurrent();
            currentIndex = index;
            if (players[index].getState() != Player.STARTED) {
                players[index].start();
            }
        } catch (Throwable e) {
            currentIndex = -1;
        }
    }

    public final void stopPlayer(int index) {
        if (index >= 0 && index < players.length && players[index] != null) {
            if (players[index].getState() == Player.STARTED) {
                try {
                    players[index].stop();
                } catch (MediaException e) {
                }
            }
            if (index == currentIndex) {
                currentIndex = -1;
            }
        }
    }

    /**
     * Counts down only while the cooldown is positive. For example, 3000 with a delta of 1000
     * reaches 0 after three calls, and a value that overshoots below zero also unblocks play.
     */
    public final void reduceCooldown(int delta) {
        if (cooldownMs > 0) {
            cooldownMs -= delta;
        }
    }

    public final void suppress() {
        suppressed = true;
        stopCurrent();
        cooldownMs = 3000;
    }

    public final void unsuppress() {
        suppressed = false;
    }

    /**
     * With no current slot, stopPlayer receives -1 and does nothing.
     */
    public final void stopCurrent() {
        stopPlayer(currentIndex);
        currentIndex = -1;
    }

    public final boolean isPlaying(int index) {

        if (index < 0 || index >= players.length || players[index] == null) {
            return false;
        }
        if (players[index].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void setEnabled(boolean flag) {
        enabled = flag;
        if (!enabled) {
            stopCurrent();
        }
    }
}
