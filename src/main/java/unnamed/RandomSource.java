package unnamed;

import java.util.Random;

/**
 * Shared random generator; setting the seed of random makes the following calls repeatable.
 */
public final class RandomSource {
    public static Random random = new Random();

    /**
     * 0..range-1; range must be positive.
     */
    public static final int nextInt(int range) {
        // The unsigned shift by one clears the sign bit, so the remainder is never negative; range
        // 0 throws ArithmeticException.
        return (random.nextInt() >>> 1) % range;
    }

    public static final int nextSmall(int range) {
        return nextInt(range);
    }

    /**
     * -range..range.
     */
    public static final int nextSigned(int range) {
        // Example: range 3 draws from 0..6 and subtracts 3.
        return nextInt(2 * range + 1) - range;
    }
}
