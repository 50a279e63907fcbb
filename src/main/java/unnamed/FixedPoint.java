package unnamed;

public final class FixedPoint {
	/**
	 * 8 fractional bits, so ONE is 256.
	 */
	public static int SHIFT = 8;
	public static int SCALE = 1 << FixedPoint.SHIFT;
	public static int ZERO = 0 << FixedPoint.SHIFT;
	public static int ONE = 1 << FixedPoint.SHIFT;
	public static int HUNDRED = 100 << FixedPoint.SHIFT;

	/*converts a decimal string such as "-1.25" to a fixed-point value with SHIFT fractional bits, splitting integer and fraction at '.', with an optional leading '-' applied to both parts*/
	public static final int parseFixed(String s) {
		int dot;
		int length = s.length();
		if ((dot = s.indexOf('.')) ==  -1) {
			dot = length;
		}
		int negative = 0;
		// s must be non-empty.
		if (s.charAt(0) == '-') {
			negative = 1;
		}
		int whole = 0;
		int k;
		for (k = negative; k < dot; k++) {
			whole = whole * 10 + (s.charAt(k) - '0');
		}
		k++;
		int digits = Math.max(0, length - k);
		int frac = 0;
		while (k < length) {
			frac = frac * 10 + (s.charAt(k) - '0');
			k++;
		}
		whole <<= FixedPoint.SHIFT;
		// "-1.25": integer 1 becomes 256, and fraction 25 with 2 digits becomes (25<<16)/(100<<8)
		// = 64, giving -320. The fraction is truncated, and fraction values above 32767 overflow
		// when shifted by 16.
		frac = (frac << FixedPoint.SHIFT << FixedPoint.SHIFT) / (MathUtil.pow(10, digits) << FixedPoint.SHIFT);
		if (negative != 0) {
			return -whole - frac;
		}
		return whole + frac;
	}
}
