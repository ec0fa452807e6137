package unnamed;

public interface GlyphCodes {

	/**
	 * Order of entries is the lookup order; keep it stable. tunershop.bin looks up the upgrade
	 * texts in upgradeTextIds and the upgrade icon sprites in upgradeIconIds.
	 */
	short[] upgradeTextIds = { 151, 168, 152, 153, 154, 155, 156, 169, 157, 158, 159, 160, 161, 170, 162, 163, 164, 165, 146, 167, 147, 148, 149, 150 };

	short[] upgradeIconIds = { 258, 254, 255, 256 };
}
