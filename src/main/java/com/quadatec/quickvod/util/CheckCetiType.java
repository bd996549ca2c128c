/*
 * Tests the format and the final check character only.
 */
package com.quadatec.quickvod.util;

/**
 * Checks a resident identity number: 15 digits, or 17 digits and the GB 11643 check character.
 */
public class CheckCetiType {
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECKS = "10X98765432";

	public static boolean isIdCard(String id) {
		if (id == null)
			return false;
		if (id.matches("\\d{15}"))
			return true;
		if (!id.matches("\\d{17}[0-9Xx]"))
			return false;
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		// Each of the first 17 digits is multiplied by its weight and the products are summed; the
		// remainder mod 11 picks the check character. Example: 1 followed by sixteen 0s sums to 7,
		// which picks 5.
		return Character.toUpperCase(id.charAt(17)) == CHECKS.charAt(sum % 11);
	}
}
