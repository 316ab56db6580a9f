package unnamed;

public final class Config {
    /** Swaps the sides of the soft keys and of the in-race menu label. */
    public static boolean rightToLeft = false;
}
