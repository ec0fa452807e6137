package unnamed;

/**
 * Fixed-point gauge that fills with weight per dt, drains or decays, and moves between levels when
 * charge crosses the current level's cap or floor.
 */
public final class ChargeGauge extends TrackObject {

	public int lap = -1;
	public int lapTime;
	public int totalTime;
	public boolean finished = false;
	public int temper = 0;
	public int position = 1;
	public int aiTimer = 0;
	public int swerveSpeed = 0;
	public int swerveAccel = ONE;

	// charge state
	public int charge = 0;     // current charge in 16.16 fixed-point
	public int weight;         // gain rate for the current level; see setLevel
	public int targetLateral = 0;
	public int aiInterval = 131072;
	public int code = 0;       // 999 disables the level-up hold delay
	public int spriteVariant = 0;

	// level state
	public byte level;              // current level (0..levelCount-1)
	public byte levelCount = 1;
	public int[] upThresholds;      // per-level gain rates
	public int[] downThresholds;    // per-level values below which the level drops
	public int[] maxCharges;        // per-level charge caps; reaching the cap allows a level up

	// derived from the tables for the current level; see setLevel
	public int upLimit;        // maxCharges[level] scaled by levelScale
	private int gainFactor;    // 1 / maxCharges[levelCount - 1] in 16.16 fixed-point

	// control flags
	public boolean canAdvance;      // enables level changes
	public boolean charging;        // boosted gain with a raised cap
	public boolean isCharging;      // normal gain
	public boolean isDraining;      // drains at drainRate
	public boolean isDecaying;      // drains at decayRate
	public int levelScale = ONE;    // multiplier applied to the per-level tables
	public int targetQ = ONE;
	public int currentQ = ONE;      // moves toward targetQ in smoothQ
	public int checkedSegment = -1;
	public boolean shifting;
	public boolean driftRequested = false;

	private int downLimit;          // downThresholds[level] scaled by levelScale
	public int segment;

	static final int ONE = 65536;              // 1.0 fixed-point
	static final int DEFAULT_DRAIN_RATE       = 160 * ONE; // default drain rate (raw)
	static final int DEFAULT_DECAY_RATE       = 150 * ONE; // default decay rate (raw)
	private static final int MIN_ENERGY       = 0;   // floor for stored charge

	// rate parameters
	public int drainRate;  // raw fixed-point; charge drained per unit of dt while draining
	public int decayRate;  // raw fixed-point; charge drained per unit of dt while decaying
	public int nextSegment;
	private int resetLevel; // must be positive for setCharging(true) to take effect
	private int lowThreshold; // elapsed time needed before the gain ramp completes
	private int elapsed;  // time since the last level change

	// notified on level changes
	public RaceCanvas  listener;
	private int holdCounter;
	public byte topLevel;

	public ChargeGauge() {
		drainRate        = DEFAULT_DRAIN_RATE;
		decayRate        = DEFAULT_DECAY_RATE;
		resetLevel       = 3 * ONE;
		lowThreshold = 39322;
	}

	public ChargeGauge(RaceCanvas owner) {
		this();
		listener = owner;
	}

	public final boolean update(int dt) {
		applyCharge(dt);
		applyDrain(dt);
		return updateLevel(dt);
	}

	public final int currentGain() {
		return FixedMath.mul(charge, gainFactor);
	}

	public final int gainFor(int area) {
		return FixedMath.mul(area, gainFactor);
	}

	private void applyCharge(int dt) {
		int w = 0;
		int cap = 0;
		if (charging) {
			// 229376 is 3.5 and 91750 is 1.4 in 16.16.
			w   = FixedMath.mul(weight,  229376);  // 3.5x the level gain
			cap = FixedMath.mul(upLimit, 91750);   // 1.4x the level cap
		} else if (isCharging) {
			w   = weight;
			cap = upLimit;
		}
		if (w > 0 && charge < cap) {
			// smoothstep ramp after a level change
			if (level > 0 && elapsed < lowThreshold) {
				int ramp = FixedMath.smoothstep(0, lowThreshold, elapsed);
				w = FixedMath.mul(w, ramp);
			}
			charge += FixedMath.mul(w, dt);
			// Cap applies after the step, so charge never exceeds cap even with a large dt.
			if (charge > cap) charge = cap;
		}
	}

	private void applyDrain(int dt) {
		if (isDraining) {
			charge -= FixedMath.mul(drainRate, dt);
			if (charge < MIN_ENERGY) charge = MIN_ENERGY;
		} else if (isDecaying) {
			charge -= FixedMath.mul(decayRate, dt);
			if (charge < MIN_ENERGY) charge = MIN_ENERGY;
		}
	}

	public final void setCharging(boolean flag) {
		if (flag) {
			// resetLevel starts at 3.0 and stopCharging restores it, so boost can always be
			// switched on here.
			if (resetLevel > 0) {
				startCharging();
				return;
			}
		}
		stopCharging();
	}

	private void startCharging() {
		charging = true;
	}

	private void stopCharging() {
		resetLevel = 3 * ONE;
		charging = false;
	}

	public final int getUpLimitAt(int lvl) {
		return maxCharges[lvl];
	}

	public final int getTopMax() {
		return maxCharges[levelCount - 1];
	}

	public final int getCurrentMax() {
		return FixedMath.mul(getTopMax(), 91750); // 1.4x
	}

	public final void setTopLevel(byte n) {
		levelCount = n;
		topLevel = (byte) (levelCount - 1);
	}

	public final void setWeights(int[] src) {
		upThresholds = new int[src.length];
		for (int i = 0; i < upThresholds.length; i++) {
			upThresholds[i] = src[i];
		}
		// Reads the table at the current level without levelScale; setLevel later rescales it.
		weight = upThresholds[level];
	}

	public final void setDownThresholds(int[] src) {
		downThresholds = new int[src.length];
		for (int i = 0; i < downThresholds.length; i++) {
			downThresholds[i] = src[i];
		}
		downLimit = downThresholds[level];
	}

	public final void setMaxCharges(int[] src) {
		maxCharges = new int[src.length];
		for (int i = 0; i < maxCharges.length; i++) {
			maxCharges[i] = src[i];
		}
		upLimit = maxCharges[level];

		// gainFactor = 1 / maxCharges[levelCount - 1]
		gainFactor = FixedMath.div(ONE, getTopMax());
	}

	private boolean updateLevel(int dt) {
		boolean leveled = false;
		// Reaching upLimit alone is not enough: level must be below topLevel, so clampTopLevel can
		// forbid levels the tables still hold.
		if (canAdvance && charge >= upLimit && level < topLevel) {
			// Unless code is 999, the charge must stay at the cap for 16384 of accumulated dt
			// (0.25 in 16.16) before levelUp runs.
			if (code != 999 && holdCounter < 16384) {
				// hold at the cap for a while before levelling up
				if (code != 999) {
					holdCounter += dt;
				}
			} else {
				levelUp();
				holdCounter = 0;
				leveled = true;
			}
		} else if (canAdvance && charge < downLimit && level > 0) {
			levelDown();
			if (code != 999) {
				holdCounter = 0;
			}
			leveled = true;
		} else if (code == 999 || holdCounter == 0) {
			elapsed += dt;
		} else {
			holdCounter = 0;
		}

		// above the level cap without boost the charge falls back quickly
		if (charging || charge <= upLimit || charging) {
			return leveled;
		}
		charge -= FixedMath.mul((120 << 16), dt);
		return leveled;
	}

	public final void levelUp() {
		if (level < levelCount - 1) {
			setLevel((byte) (level + 1));
			if (kind == 1) {
				listener.startShift();
			}
		}
	}

	public final void levelDown() {
		if (level > 0) {
			setLevel((byte) (level - 1));
			if (kind == 1) {
				listener.startDownshift();
			}
		}
	}

	public final void setLevel(byte lvl) {
		level       = lvl;
		// All three limits are rebuilt together so weight, cap and floor always refer to the same
		// level.
		downLimit   = FixedMath.mul(downThresholds[level], levelScale);
		upLimit     = FixedMath.mul(maxCharges[level], levelScale);
		weight  = FixedMath.mul(upThresholds[level],  levelScale);
		elapsed     = 0;
	}

	public final void resetToTop() {
		clampTopLevel((byte)(levelCount - 1));
	}

	public final void clampTopLevel(byte n) {
		topLevel = n;
		// Lowering the ceiling below the current level drops the level immediately.
		if (topLevel < level) {
			setLevel(topLevel);
		}
	}

	public final boolean isAtTop() {
		return topLevel == levelCount - 1;
	}

	/**
	 * Moves currentQ toward targetQ at 0.01 per unit of dt and never past it.
	 */
	public final void smoothQ(int dt) {
		if (currentQ < targetQ) {
			currentQ += FixedMath.mul(655, dt);  // about 0.01 in 16.16
			if (currentQ > targetQ) currentQ = targetQ;
		} else if (currentQ > targetQ) {
			currentQ -= FixedMath.mul(655, dt);
			if (currentQ < targetQ) currentQ = targetQ;
		}
	}
}
