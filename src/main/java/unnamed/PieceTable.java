package unnamed;

public interface PieceTable {

	// Car name strings, looked up by the first byte of each car in cars.bin.
	short[] carNameIds = { 70, 71, 72, 73, 74, 75 };

	// Purchase pictures and the sprites that draw the big car picture, by car index.
	short[] imageIds = { 251, 249, 247, 248, 246, 250 };

	/**
	 * Each entry is the imageIds entry of the same car minus 4; keep both arrays in the same car
	 * order.
	 */
	short[] spriteIds = { 247, 245, 243, 244, 242, 246 };
}
