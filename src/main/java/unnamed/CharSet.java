package unnamed;

/**
 * Default character set of the text renderers until init() hands them the MIDlet's own.
 */
public final class CharSet {
    /**
     * An empty array, not null, until another array is assigned here.
     */
    public static char[] chars = {};
}
