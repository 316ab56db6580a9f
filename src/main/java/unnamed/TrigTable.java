package unnamed;

/**
 * Sine and cosine of whole degrees, scaled by 1024. Any angle, negative or
 * above 360, is taken modulo 360.
 */
public final class TrigTable {
    private static final int[] quarter = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            quarter[i] = (int) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    public static int sin(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees <= 90) {
            return quarter[degrees];
        } else if (degrees <= 180) {
            return quarter[180 - degrees];
        } else if (degrees <= 270) {
            return -quarter[degrees - 180];
        }
        return -quarter[360 - degrees];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }
}
