package unnamed;

public interface KeyCodes {

	/**
	 * Values are kept exactly; their order is the lookup order. events.bin looks up the cup and
	 * event name strings in nameIds, each cup's list banner and event-list header sprites in
	 * bannerIds (two per cup), and each event's track in trackIndices.
	 */
	short[] nameIds = { 180, 51, 52, 53, 179, 48, 49, 50, 181, 54, 55, 56, 57, 58 };

	short[] bannerIds = { 133, 140, 134, 141, 135, 142 };

	short[] trackIndices = { 3, 5, 6, 0, 1, 2, 4, 7, 8, 9, 10 };
}
