/*
 * Two parallel lookup tables indexed by sound slot: a resource identifier per slot and an index
 * into SoundPlayer's content types.
 */
package unnamed;

public interface PlaybackTables {

    public static final short[] resourceIds = {
        (short) 33,
        (short) 32,
        (short) 31,
        (short) 30,
        (short) 34,
        (short) 35
    };

    /**
     * Read at the same index as resourceIds; every entry is 3, which selects audio/midi in
     * SoundPlayer.
     */
    public static final short[] mimeTypeIndices = {
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3,
        (short) 3
    };
}
