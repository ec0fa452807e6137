package unnamed;

/**
 * Anything placed along the track: a car (ChargeGauge) or a piece of scenery, a sign or a marker.
 */
public class TrackObject {

	public int distance;    // 16.16 track units from the lap start
	public int lateral;     // 16.16; -1.0 and 1.0 are the road edges
	public int kind;        // 1 player car, 2 rival car, 5..22 objects beside or on the road

	// placement on screen, written each frame
	public int screenX;
	public int screenY;
	public int depth;
	public int clipHeight;
	public int row;         // road row, 0 far to 63 near
	public boolean scaled;  // posts and markers are stretched by their row, not drawn in steps

	public final void setKind(int kind) {
		this.kind = kind;
		// Kinds 15 to 22 are scaled. Kinds 19 to 22 among them are the markers that isCentered
		// also places mid-road.
		scaled = kind >= 15 && kind <= 22;
	}

	// markers stand in the middle of the road
	public static final boolean isCentered(int kind) {
		return kind >= 19 && kind <= 22;
	}
}
