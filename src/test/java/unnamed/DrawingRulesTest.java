/*
 * Checks the drawing classes directly, with no running MIDlet. Each test builds its input from
 * hand-made byte streams, maps with zeroed tiles, stub Image and Graphics objects that record what
 * is drawn, or stage resources opened through RaceRulesTest. The assertions compare the arrays and
 * coordinates those classes produce.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The drawing code without the MIDlet: palettes, sprite runs, tile sheets, terrain heights, the stage map's picture. */
public class DrawingRulesTest {

    static DataInputStream bytes(int... b) {
        byte[] data = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            data[i] = (byte) b[i];
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** A size x size map with no tiles. */
    static TileMap emptyMap(int size) {
        TileMap map = new TileMap();
        map.width = map.height = size;
        // All four per-tile arrays share one zeroed array, so every tile has type, base height and
        // slope indexes of 0.
        map.tileType = map.baseHeight = map.slopeIndexX = map.slopeIndexY = new byte[size * size];
        return map;
    }

    @Test
    public void tintComesBackAfterPlainColours() throws Exception {
        Palette palette = new Palette(bytes(1, 0x0F, 0x80));
        palette.applyTint(0, 8);
        assertEquals(0xFF784000, palette.activeColors[0]);
        // 0x78 and 0x40 are half of 0xF0 and 0x80, so tint 8 gives half of what tint 16 gives.
        palette.applyTint(0, 16);
        assertEquals(0xFFF08000, palette.activeColors[0]);
        // Repeating the first tint must give the first result again, so applyTint has to start
        // from the palette's own colours and not from the last tinted ones.
        palette.applyTint(0, 8);
        assertEquals(0xFF784000, palette.activeColors[0]);
    }

    @Test
    public void packedRunLengthsUseAllTheirBits() throws Exception {
        // 8x1, 3 length bits: 0xE5 is 7 pixels of colour 5, 0x21 one pixel of colour 1
        RleSprite sprite = new RleSprite(bytes(0, 0, 0, 0, 0, 8, 0, 1, 3, 0, 2, 0, 0, 0xE5, 0x21), false);
        assertArrayEquals(new byte[] {7, 1}, sprite.runLengths);
        assertArrayEquals(new byte[] {5, 1}, sprite.runColors);
    }

    @Test
    public void tileSheetRowsWrapBeforeAPartialTile() {
        Image image = new Image() {
            public int getWidth() { return 50; }
            public int getHeight() { return 32; }
        };
        final int[] source = new int[2];
        // Only drawRegion is overridden; it records the source x and y the sheet picks for a tile.
        Graphics g = new Graphics() {
            public void drawRegion(Image img, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                source[0] = x;
                source[1] = y;
            }
        };
        TileSheet sheet = new TileSheet(image, 16, 16);
        // 50/16 leaves 3 whole columns with 2 pixels over, and 32/16 gives 2 rows, so there are 6
        // tiles.
        assertEquals(6, sheet.tileCount);
        sheet.drawTile(g, 0, 0, 3);
        // Tile 3 comes after the 3-tile first row, so it starts the second row at (0, 16).
        assertArrayEquals(new int[] {0, 16}, source);
        sheet.drawTile(g, 0, 0, 5);
        assertArrayEquals(new int[] {32, 16}, source);
    }

    @Test
    public void heightsAreGeneratedForAnyMap() throws Exception {
        TerrainRenderer world = new TerrainRenderer();
        world.generateHeights(emptyMap(8), 16, 0, 120, 60, 25);
        world.generateHeights(emptyMap(16), 16, 0, 120, 60, 25);
        // The heights follow the latest map, 16 * 16 = 256, not the 8 x 8 one before it.
        assertEquals(256, world.heights.length);
        // a ceiling of 0 leaves 0 as the only height once the seeded rows are behind
        world.generateHeights(emptyMap(32), 16, 0, 0, 60, 25);
        // 16 * 32 + 16 is row 16, column 16 of the 32-wide map.
        assertEquals(0, world.heights[16 * 32 + 16]);
    }

    @Test
    public void stageMapDrawsTheSamePictureEveryTime() throws Exception {
        new TrigTable();
        TileMap map = new TileMap();
        map.load(RaceRulesTest.open("/stage1.lev"), 32, 7, 0xFF202020);
        ColorMap tiles = new ColorMap(RaceRulesTest.open("/scenery1_base.eis"), 32, 33);
        tiles.blendPalette(new int[16], new int[16]);
        map.setTextures(tiles, null);
        Camera view = new Camera();
        view.configure(176, 100, 60, 60, 120, 128, new int[] {512, 1024, 2048, 4096, 8192}, 65536, 16);
        view.setPosition(RaceRulesTest.at(16) << 8, RaceRulesTest.at(52) << 8, 155, 0, 0, 0);
        SliceCanvas canvas = new SliceCanvas(176, 208, 4, 80);
        canvas.view = view;
        canvas.setRange(0, 207);
        int[][] shots = new int[2][];
        for (int k = 0; k < 2; k++) {
            Arrays.fill(canvas.pixels, 0);
            // Both buffers are reset before each draw so that both pictures start from the same
            // state.
            Arrays.fill(canvas.depthBuffer, (byte) 0x7F);
            map.draw(canvas, 1);
            shots[k] = canvas.pixels.clone();
        }
        int drawn = 0;
        for (int p : shots[0])
            if (p != 0)
                drawn++;
        // Requiring drawn pixels keeps the equality below from passing on two empty pictures.
        assertTrue(drawn > 0);
        // Equal pictures show that drawing leaves behind nothing that changes the next draw.
        assertArrayEquals(shots[0], shots[1]);
    }
}
