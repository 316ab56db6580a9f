package unnamed;

import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    /** A value from lo (inclusive) to hi (exclusive). */
    public static int randomRange(int lo, int hi) {
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }
}
