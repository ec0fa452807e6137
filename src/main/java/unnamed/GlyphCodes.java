package unnamed;

public interface GlyphCodes {

	/**
	 * Order of entries is the lookup order; keep it stable.
	 */
	short[] glyphCodes = { 151, 168, 152, 153, 154, 155, 156, 169, 157, 158, 159, 160, 161, 170, 162, 163, 164, 165, 146, 167, 147, 148, 149, 150 };

	short[] specialCodes = { 258, 254, 255, 256 };
}
