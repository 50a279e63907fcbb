package unnamed;

/**
 * Integer and 8.8 fixed-point helpers.
 */
public final class MathUtil {

    /**
     * Square root of an 8.8 value, as an 8.8 value.
     */
    public static final int sqrt(int value) {
        // Zero and negative inputs give 0.
        if (value <= 0)
            return 0;
        // Shifting up once more keeps the root in 8.8. With a 256 unit, 4.0 is 1024, 1024 << 8 is
        // 262144, and its root 512 is 2.0.
        long n = (long) value << FixedPoint.SHIFT;
        long root = 0;
        // Starts at the highest power of four that fits in a long, then lowers it to the first one
        // not above n.
        long bit = 1L << 62;
        while (bit > n)
            bit >>= 2;
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else
                root >>= 1;
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Plain integer power. An exponent of zero or below gives 1, and large results wrap.
     */
    public static final int pow(int base, int exponent) {
        int result = 1;
        while (exponent-- > 0)
            result *= base;
        return result;
    }

    /**
     * Distance between two 8.8 points, in 8.8.
     */
    public static final int distance(Vector2 a, Vector2 b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        // Each square is shifted back to 8.8 before adding. The products exceed int range once
        // either difference passes 46340.
        return sqrt((dx * dx >> FixedPoint.SHIFT) + (dy * dy >> FixedPoint.SHIFT));
    }

    /**
     * Angle in degrees, 0..180, of an 8.8 cosine. Uses only the static quarter sine table, so it
     * works before any TrigTable is built.
     */
    public static final int arcCosine(int cosine) {
        // Magnitudes above one are clamped, then compared against the table at four times the 8.8
        // scale.
        int c = Math.min(Math.abs(cosine), FixedPoint.ONE) << 2;
        int angle = 0;
        // cos(angle) is quarterSine[90 - angle], falling as angle grows.
        while (angle < 90 && TrigTable.quarterSine[90 - angle] > c)
            angle++;
        // Negative cosines map to the mirrored angle, so -1.0 gives 180.
        return cosine < 0 ? 180 - angle : angle;
    }
}
