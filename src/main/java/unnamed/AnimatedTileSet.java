package unnamed;

/**
 * Class which acts like not allocating animation controller.
 */
public final class AnimatedTileSet {

    /**
     * Base tiles image reference.
     */
    public ColorMap image;

    /**
     * Color layer put over all tiles.
     */
    public ColorMap overlay;

    /**
     * Number of animations.
     */
    private int animationCount;

    /**
     * Frame mask which allow to cycle the animations.
     */
    public int[] masks;

    /**
     * Array of references to animation frames.
     */
    public byte[][] frames;

    /**
     * Array of offsets pointed to a proper frame turn.
     */
    public int[] offsets;

    /**
     * Animation pattern palette.
     */
    public byte[] palette;

    /***************************************************************************
     * @param tileSet
     * @param animation
     * @param animPalette
     */
    public AnimatedTileSet(ColorMap tileSet, byte[][] animation,
                           byte[] animPalette) {

        this.image = tileSet;

        this.frames = animation;

        this.palette = animPalette;

        this.animationCount = this.frames.length;
        this.offsets = new int[animationCount];
        this.masks = new int[animationCount];

        /*
         * Compute the mask.
         */
        for (int i = 0; i < animationCount; i++) {
            /*
             * The frame length minus one serves as the wrap mask.
             */
            if (frames[i] != null) {
                // The length minus one works as a wrap mask only for lengths that are powers of
                // two. With 8 frames the mask is 7, and indexes cycle from 0 to 7.
                masks[i] = frames[i].length - 1;
            }
            else {
                // A missing frame gets mask zero, but getFrameValue still indexes into that null
                // array.
                masks[i] = 0;
            }
        }
    }

    /***************************************************************************
     * Advance offset for a single set of tiles. It is marked by index which is
     * the point to a proper set of tiles. The offset never drops below zero.
     * 
     * @param animId
     * @param step
     */
    public final void advance(int animId, int step) {
        // Offsets are fixed point with 8 fraction bits. A step of 256 moves the frame by one;
        // smaller steps take several calls to move it.
        this.offsets[animId] += step;
        if (this.offsets[animId] < 0) {
            this.offsets[animId] = 0;
        }
    }

    /***************************************************************************
     * @param animId
     * @param frameId
     */
    public final int getFrameValue(int animId, int frameId) {
        /*
         * Frame index moved by the offset and wrapped by the mask
         */
        return frames[animId][frameId + (offsets[animId] >> 8) & masks[animId]];
    }
}
