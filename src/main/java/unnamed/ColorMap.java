/*
 * Holds a grid of tiles filled with palette indices, together with an opaque ARGB palette; load
 * reads the grid from a stream, while generate fills it with midpoint-displacement noise. Each
 * grid cell is one width-by-width byte array in tiles, stored in row-major order. tileIndex,
 * offsetInTile and sample map a global pixel coordinate to a tile and an offset inside it, using
 * shift and widthMask. tileAt wraps tile coordinates with colMask and rowMask, and blendPalette
 * fills rgbCache with each palette colour mixed toward several target colours.
 */
package unnamed;

import java.io.DataInputStream;

public final class ColorMap {
    /**
     * Tile side in pixels; widthMask only works as a remainder when this is a power of two.
     */
    public int width;
    public int widthMask;
    /**
     * log2 of width, set only by generate; tileIndex divides pixel coordinates by width through
     * it.
     */
    public int shift;
    /**
     * Width of the whole map in pixels, cols times width.
     */
    public int span;
    public int cols;
    public int colMask;
    public int rows;
    public int rowMask;
    public byte[][] tiles;
    public int colorCount;
    public int[] palette;
    /**
     * One row per blend target, each holding every palette entry mixed toward that target.
     */
    public int[][] rgbCache;

    public ColorMap() {
    }

    public ColorMap(DataInputStream stream, int expectedWidth, int maxColors) throws Exception {
        this.load(stream, expectedWidth, maxColors);
    }

    public final void load(DataInputStream stream, int expectedWidth, int maxColors) throws Exception {
        // Width, cols and rows are each one signed byte, and any width other than expectedWidth is
        // rejected.
        this.width = stream.readByte();
        if (this.width != expectedWidth) {
            throw new Exception(new StringBuffer().append("Texture is width incorrect: ").append(this.width).toString());
        }
        this.widthMask = this.width - 1;
        this.cols = stream.readByte();
        this.colMask = this.cols - 1;
        this.rows = stream.readByte();
        this.rowMask = this.rows - 1;
        this.span = this.width * this.cols;
        int tileLen = this.width * this.width;
        // An existing tiles array is reused as it is, so a reload must have the same grid and tile
        // size as the first load.
        if (this.tiles == null) {
            this.tiles = new byte[this.cols * this.rows][tileLen];
        }
        for (int t = 0; t < this.cols * this.rows; t++) {
            int remaining = tileLen;
            // read may deliver fewer bytes than asked, so reading continues into the rest of the
            // tile until all width*width bytes are in.
            while (remaining > 0) {
                remaining -= stream.read(this.tiles[t], tileLen - remaining, remaining);
            }
        }
        this.colorCount = stream.readShort();
        if (this.colorCount > 128 || this.colorCount < 1) {
            throw new Exception("Number of colors must be in range <1,128>");
        }
        // The palette is sized to the larger of colorCount and maxColors, with -1 meaning no
        // minimum: 16 stored colours with maxColors 32 give 32 entries, and the 16 not read keep
        // their old values (zero in a new array).
        if (this.palette == null) {
            if (maxColors == -1 || maxColors <= this.colorCount) {
                this.palette = new int[this.colorCount];
            } else {
                this.palette = new int[maxColors];
            }
        }
        for (int k = 0; k < this.colorCount; k++) {
            // Alpha is forced to 0xFF, so every stored colour is opaque.
            this.palette[k] = 0xFF000000 | stream.readInt();
        }
        // colorCount then reports the padded size, so blendPalette also covers the extra entries.
        if (maxColors != -1 && maxColors > this.colorCount) {
            this.colorCount = maxColors;
        }
        stream.close();
    }

    /**
     * Fills a cols-by-cols grid from four seeds; each level sets the midpoints between samples
     * already set to the average of two neighbours plus noise. span must be a power of two,
     * because neighbour lookups wrap with spanMask, and the wrapping makes the map tile
     * seamlessly. amplitude and roughness are fractions over 65536.
     */
    public final void generate(int cols, int tileWidth, int amplitude, int roughness, int[] palette) throws Exception {
        this.width = tileWidth;
        this.widthMask = this.width - 1;
        this.shift = TrigTable.log2(this.width);
        this.colorCount = palette.length;
        this.palette = palette;
        if (this.colorCount > 128 || this.colorCount < 1) {
            throw new Exception("Number of colors must be in range <1,128>");
        }
        this.cols = cols;
        this.colMask = this.cols - 1;
        this.rows = this.cols;
        this.rowMask = this.colMask;
        this.span = this.cols * this.width;
        int half = this.span >> 1;
        int spanMask = this.span - 1;
        if (this.tiles == null) {
            this.tiles = new byte[this.cols * this.cols][this.width * this.width];
        }
        // Seeds the first pixel of the four quadrants; with span 64 these are (0,0), (32,0),
        // (0,32) and (32,32).
        this.tiles[0][0] = (byte) RandomSource.nextInt(this.colorCount);
        this.tiles[this.tileIndex(half, 0)][0] = (byte) RandomSource.nextInt(this.colorCount);
        this.tiles[this.tileIndex(0, half)][0] = (byte) RandomSource.nextInt(this.colorCount);
        this.tiles[this.tileIndex(half, half)][0] = (byte) RandomSource.nextInt(this.colorCount);
        int step;
        int halfStep = (step = this.span >> 1) >> 1;
        // For example, amplitude 32768 with 16 colours gives a noise range of 8.
        int noiseScale = amplitude * this.colorCount >> 16;
        while (step >= 2) {
            // Horizontal pass: on each row that is a multiple of step, each midpoint is set from
            // its left and right neighbours, wrapping at the right edge.
            for (int y = 0; y < this.span; y += step) {
                for (int x = halfStep; x < this.span; x += step) {
                    int value = ((this.sample(x - halfStep, y) + this.sample(x + halfStep & spanMask, y)) >> 1) + RandomSource.nextSigned(noiseScale);
                    // Out-of-range values are mirrored back into 0..colorCount-1: with 16 colours,
                    // -3 becomes 3 and 17 becomes 14.
                    if (value < 0) {
                        value = -value;
                    }
                    if (value >= this.colorCount) {
                        value = (this.colorCount << 1) - value - 1;
                    }
                    this.tiles[this.tileIndex(x, y)][this.offsetInTile(x, y)] = (byte) value;
                }
            }
            // Vertical pass: on the rows halfway between, every halfStep column is set from the
            // samples above and below, including the columns the horizontal pass just filled.
            for (int y = halfStep; y < this.span; y += step) {
                for (int x = 0; x < this.span; x += halfStep) {
                    int value = ((this.sample(x, y - halfStep) + this.sample(x, y + halfStep & spanMask)) >> 1) + RandomSource.nextSigned(noiseScale);
                    if (value < 0) {
                        value = -value;
                    }
                    if (value >= this.colorCount) {
                        value = (this.colorCount << 1) - value - 1;
                    }
                    this.tiles[this.tileIndex(x, y)][this.offsetInTile(x, y)] = (byte) value;
                }
            }
            step >>= 1;
            halfStep >>= 1;
            // The noise shrinks at each level; 8 with roughness 32768 becomes 4.
            noiseScale = noiseScale * roughness >> 16;
        }
    }

    /**
     * Takes tile coordinates, not pixels, and wraps them, so (-1, 0) gives the last tile of the
     * first row.
     */
    public final byte[] tileAt(int x, int y) {
        return this.tile((x & this.colMask) + (y & this.rowMask) * this.cols);
    }

    private byte[] tile(int index) {
        return this.tiles[index];
    }

    /**
     * Mixes each palette colour toward each target by the matching amount, a weight over 65536
     * capped at 65536, using only as many targets as both arrays provide. Red 200 toward red 100
     * at 32768 gives (200*32768 + 100*32768) >> 16 = 150.
     */
    public final void blendPalette(int[] targets, int[] amounts) {
        int length = targets.length;
        if (amounts.length != length && amounts.length < length) {
            length = amounts.length;
        }
        // Allocated only once, sized by the first call's target count and colorCount.
        if (this.rgbCache == null) {
            this.rgbCache = new int[length][this.colorCount];
        }
        for (int k = 0; k < this.colorCount; k++) {
            int base;
            int baseR = ((base = this.palette[k]) & 0xFF0000) >> 16;
            int baseG = (base & 0xFF00) >> 8;
            int baseB = base & 0xFF;
            for (int j = 0; j < length; j++) {
                int r = (targets[j] & 0xFF0000) >> 16;
                int g = (targets[j] & 0xFF00) >> 8;
                int b = targets[j] & 0xFF;
                int alpha;
                if ((alpha = amounts[j]) > 65536) {
                    alpha = 65536;
                }
                int inv = 65536 - alpha;
                this.rgbCache[j][k] = 0xFF000000
                        | ((((baseR * inv + r * alpha) >> 16) << 16)
                        + (((baseG * inv + g * alpha) >> 16) << 8)
                        + ((baseB * inv + b * alpha) >> 16));
            }
        }
    }

    /**
     * With width 8, the pixel (19, 9) falls in tile column 2, row 1, so the index is 2 + 1*cols.
     */
    private final int tileIndex(int x, int y) {
        return (x >> this.shift) + (y >> this.shift) * this.cols;
    }

    /**
     * (19, 9) at width 8 gives 3 + 1*8 = 11, the row-major position inside its tile.
     */
    private final int offsetInTile(int x, int y) {
        return (x & this.widthMask) + (y & this.widthMask) * this.width;
    }

    private final byte sample(int x, int y) {
        return this.tiles[this.tileIndex(x, y)][this.offsetInTile(x, y)];
    }
}
