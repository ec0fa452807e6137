package unnamed;

public interface LookupTables2
{
	/**
	 * Entry i of indexTableA pairs with entry i of indexTableB; both hold 11 values.
	 */
	short[] indexTableA = new short[] {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
	short[] indexTableB = new short[] {270, 271, 272, 267, 273, 268, 269, 274, 275, 276, 277};
}
