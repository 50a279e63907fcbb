package unnamed;

/**
 * One effect that SliceCanvas draws into each vertical slice of its buffer.
 */
public interface Renderable {
    /**
     * Exceptions thrown while drawing pass straight to the caller.
     */
    void draw(SliceCanvas target, int slice) throws Exception;
}
