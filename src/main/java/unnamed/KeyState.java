package unnamed;

public final class KeyState {
    /** Code of the last key pressed. */
    public static int keyCode;
}
