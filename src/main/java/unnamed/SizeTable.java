package unnamed;

public interface SizeTable {

	// Image ids looked up by BitmapFont.load:
	int[] sizes = { 12, 14, 16 };
}
