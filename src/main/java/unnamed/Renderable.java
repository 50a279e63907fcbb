package unnamed;

/**
 * One effect that Canvas2 draws into each vertical slice of its buffer.
 */
public interface Renderable {
    void draw(Canvas2 target, int slice) throws Exception;
}
