/*
 * Steps a sprite animation from a SpriteBank by elapsed time: select picks an animation and its
 * start frame, advance adds time and moves forward or, with pingPong, backward through the frames,
 * and paint draws the current frame. getFrameTime serves as the frame count and getFrameOffset as
 * the time a frame is held.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {

	public int index = -1;
	public int       frame;
	private int  accumulator;
	public boolean       active;
	private boolean      wraps;
	public boolean      pingPong; // plays the frames backwards
	private SpriteBank source;

	public AnimationPlayer(SpriteBank source) {
		index  = -1;
		frame   = 0;
		accumulator  = 0;
		active  = false;
		wraps       = false;
		pingPong    = false;
		this.source = source;
	}

	/**
	 * Moves at most one frame per call, and only once the added time exceeds the current frame's
	 * threshold; leftover time carries into the next frame.
	 */
	public final void advance(int dt) {
		if (active && source != null) {
			accumulator += dt;
			if (accumulator > source.getFrameOffset(index, frame)) {
				if (pingPong) stepBackward();
				else                    stepForward();
			}
		}
	}

	public final void stepForward() {
		accumulator -= source.getFrameOffset(index, frame);
		if (accumulator < 0) accumulator = 0;

		frame += 1;
		if (frame >= source.getFrameTime(index)) {
			if (wraps) {
				frame = 0;
			} else {
				frame = source.getFrameTime(index) - 1;
				active  = false;
			}
		}
	}

	public final void stepBackward() {
		accumulator -= source.getFrameOffset(index, frame);
		if (accumulator < 0) accumulator = 0;
		frame -= 1;
		// Stepping back past frame 0 ends backward playback: with wraps it goes on from the last
		// frame, else frame 0 is held and playback stops.
		if (frame < 0) {
			if (wraps) {
				frame = source.getFrameTime(index) - 1;
			} else {
				frame = 0;
				active = false;
			}
		}
	}

	/**
	 * Reselecting the playing id without softReset keeps frame and time, only pulling an
	 * out-of-range frame back in; otherwise playback restarts at frame 0, or at the last frame
	 * when pingPong is set.
	 */
	public final void select(int id, boolean softReset, boolean wraps) {
		if (!softReset && index == id) {
			if (frame >= source.getFrameTime(index)) {
				frame = 0;
			} else if (frame < 0) {
				frame = source.getFrameTime(index) - 1;
			}
		} else {
			index = id;
			frame = (pingPong) ? source.getFrameTime(index) - 1 : 0;
			accumulator = 0;
		}
		active = true;
		this.wraps = wraps;
	}

	public final void paint(Graphics g, int x, int y, boolean flag) {
		if (source == null) return;

		if (index >= 0) {
			source.drawCommands(g, index, frame, x, y);
		}
	}
}
