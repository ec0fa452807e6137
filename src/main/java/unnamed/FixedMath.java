/*
 * Supplies 16.16 fixed-point arithmetic, where 65536 is 1.0: multiply and divide through a long
 * intermediate, cosine and sine by quadrant folding and a Taylor series, smoothstep, integer
 * powers, and decimal text formatting.
 */
package unnamed;

public final class FixedMath {

	// 16.16 fixed-point format
	private static final int SHIFT = 16;

	static {
		int[] sqrtTable = { 0, 16, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056,
				1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448 };
	}

	public static final int mul(int a, int b) {
		return (int) (((long) a * (long) b) >> SHIFT);
	}

	public static final int div(int a, int b) {
		// A zero divisor throws ArithmeticException from the long division.
		return (int) (((long) a << SHIFT) / (long) b);
	}

	public static final int cos(int idx) {
		int direction = idx >= 0 ? 1 : -1;

		// |idx| * 2 / pi, kept within four quarter turns
		int theta = mul(direction * idx << 1, 20861);
		int i = theta & 0x3FFFF;

		int j = i >> SHIFT;   // quarter turn
		int k = i & 0xFFFF;   // position within the quarter
		int sign = 1;

		// Each odd quarter mirrors the position so the series only sees angles from 0 to pi/2, and
		// quarters 2 and 3 flip the sign; cos is even, so the sign of idx was dropped first.
		j &= 3;
		if ((j & 1) != 0) {
			sign = -1;
			k = 65536 - k;
		}
		if ((j & 2) != 0) {
			sign = -sign;
		}

		int angle = mul(k >> 1, 205887);  // back to radians (205887 = pi)
		int angleSq = mul(angle, angle);

		// series 1 - x^2/2 + x^4/24 - x^6/720 + ...
		int term = angleSq >> 1;
		int result = (1 << SHIFT) - term;
		// The constants are about 1/12, 1/30, 1/56 and 1/90 of 65536, and each turns one term into
		// the next: x^2/2 into x^4/24, then x^6/720, x^8/40320 and x^10/3628800.
		term = mul(mul(angleSq, term), 5461);
		result += term;
		term = mul(mul(angleSq, term), 2185);
		result -= term;
		term = mul(mul(angleSq, term), 1170);
		result += term;
		result -= mul(mul(angleSq, term), 728);

		return result * sign;
	}

	// shifts the angle by a quarter turn (102944 = pi/2)
	public static final int sin(int idx) {
		return cos(idx - 102944);
	}

	// smoothstep H(t) = 3t^2 - 2t^3
	public static final int smoothstep(int edge0, int edge1, int x) {
		int t;
		if (x < edge0) {
			return 0;
		} else if (x >= edge1) {
			return 65536;  // 1.0 in 16.16 fixed-point
		} else {
			t = div(x - edge0, edge1 - edge0);
		}

		// Example: t = 0.5 (32768) gives t2 = 16384 and 3 * 16384 - 2 * 8192 = 32768, so the curve
		// passes through 0.5.
		int t2 = mul(t, t);
				return 3 * t2 - 2 * mul(t2, t);
	}

	public static final int pow(int base, int exponent) {
		int acc = 65536;  // starts at 1.0 in 16.16 format
		// Only non-negative integer exponents count; a zero or negative exponent returns 1.0.
		for (int i = 1; i <= exponent; i++) {
			acc = mul(acc, base);
		}
		return acc;
	}

	// four decimal places
	public static final String formatDecimal(int scaled) {
		int isNegative = 0;
		if (scaled < 0) {
			scaled = -scaled;
			isNegative = 1;
		}

		int wholePart = scaled >> 16;
		int fracRaw = scaled & 0xFFFF;
		// 655360000 is 10000 << 16, so the fraction becomes fracRaw * 10000 >> 16; for 1.0625 that
		// is 625, padded to 1.0625.
		int fracScaled = mul(fracRaw, 655360000);
		int fracPart = fracScaled >> 16;

		String res = new String();
		if (isNegative != 0) {
			res = new StringBuffer().append(res).append("-").toString();
		}
		res = new StringBuffer().append(res).append(wholePart).toString();
		res = new StringBuffer().append(res).append(".").toString();

		if (fracPart < 10) {
			res = new StringBuffer().append(res).append("000").toString();
		} else if (fracPart < 100) {
			res = new StringBuffer().append(res).append("00").toString();
		} else if (fracPart < 1000) {
			res = new StringBuffer().append(res).append("0").toString();
		}

		res = new StringBuffer().append(res).append(fracPart).toString();
		return res;
	}

	// two decimal places
	public static final String formatShort(int scaled) {
		int isNegative = 0;
		if (scaled < 0) {
			scaled = -scaled;
			isNegative = 1;
		}

		int wholePart = scaled >> 16;
		int fracRaw = scaled & 0xFFFF;
		// 6553600 is 100 << 16; 1.0625 gives 6, padded to 1.06, so digits past the second are
		// truncated.
		int fracScaled = mul(fracRaw, 6553600);
		int fracPart = fracScaled >> 16;

		String res = new String();
		if (isNegative != 0) {
			res = new StringBuffer().append(res).append("-").toString();
		}

		res = new StringBuffer().append(res).append(wholePart).toString();
		res = new StringBuffer().append(res).append(".").toString();

		if (fracPart < 10) {
			res = new StringBuffer().append(res).append("0").toString();
		}

		res = new StringBuffer().append(res).append(fracPart).toString();
		return res;
	}

}
