package unnamed;

/**
 * Renderable that draws a sprite either plainly or scaled with a blend mode and a band colour.
 */
public final class LayerEffect
implements Renderable {

	private RleSprite painter;
	private int left, top, width, height;
	private byte blendMode;
	private boolean flipped;
	private boolean simple;
	public int layerIndex;

	public LayerEffect() { }

	public final LayerEffect configure(RleSprite painter, int left, int top, int width, int height, byte blendMode, boolean flipped, int layerIndex) {
		this.painter = painter;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.blendMode = blendMode;
		this.flipped = flipped;
		this.layerIndex = layerIndex;
		simple = false;
		return this;
	}

	/**
	 * A layer built this way uses only position and mirroring. Size and blend mode are not used.
	 */
	public LayerEffect(RleSprite painter, int left, int top, boolean flipped) {
		this.painter = painter;
		this.left = left;
		this.top = top;
		this.flipped = flipped;
		this.simple = true;
	}

	/**
	 * depth, frame and centerDepth are ignored, and flipped keeps its earlier value.
	 */
	public final LayerEffect configureWithMode(RleSprite painter, int left, int top, byte blendMode, int width, int height, int depth, int frame, int centerDepth, int layerIndex) {
		this.painter = painter;
		this.left = left;
		this.top = top;
		this.blendMode = blendMode;
		this.width = width;
		this.height = height;
		simple = false;
		this.layerIndex = layerIndex;
		return this;
	}

	public final void draw(SliceCanvas target, int sliceX) throws Exception {
		if(simple) {
			if(flipped)
				painter.drawMirrored(target, sliceX, left, top);
			else
				painter.draw(target, sliceX, left, top);
		}
		else {
			// The band for this layer comes through bandTable and selects both the colour and the
			// shade.
			int color = target.tileMap.rowColors[target.tileMap.bandTable[layerIndex]];
			// The shade is shifted down 12 bits and capped at 16. For example, 0x9000 gives 9 and
			// 0x20000 gives 16.
			int shift = Math.min(16, target.tileMap.rowShades[target.tileMap.bandTable[layerIndex]] >> 12);
			if(flipped)
				painter.drawMirrored(target, sliceX, left, top, width, height, blendMode, color, shift);
			else
				painter.draw(target, sliceX, left, top, width, height, blendMode, color, shift);
		}
	}
}
