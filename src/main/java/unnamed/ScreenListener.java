package unnamed;

/**
 * Callback taking two ints. InfoScreen registers itself as its menu's listener.
 */
public interface ScreenListener {
    void onCoordinate(int i, int i2);
}
