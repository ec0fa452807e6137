package unnamed;

public interface SizeTable {

	// Image ids looked up by BitmapFont.load:
	int[] fontImageIds = { 12, 14, 16 };
}
