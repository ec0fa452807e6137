package unnamed;

public interface KeyCodes {

	/**
	 * Values are kept exactly; their order is the lookup order.
	 */
	short[] softKeyCodes = { 180, 51, 52, 53, 179, 48, 49, 50, 181, 54, 55, 56, 57, 58 };

	short[] numpadCodes = { (short)'\205', (short)'\214', (short)'\206', (short)'\215', (short)'\207', (short)'\216' };

	short[] aliasCodes = { 3, 5, 6, 0, 1, 2, 4, 7, 8, 9, 10 };
}
