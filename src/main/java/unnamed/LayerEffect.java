package unnamed;

/**
 * Renderable that draws a sprite either plainly or scaled with a depth test and a band colour.
 */
public final class LayerEffect
implements Renderable {

	private RleSprite sprite;
	private int left, top, width, height;
	private byte depth;
	private boolean flipped;
	private boolean simple;
	public int distance;

	public LayerEffect() { }

	public final LayerEffect configure(RleSprite sprite, int left, int top, int width, int height, byte depth, boolean flipped, int distance) {
		this.sprite = sprite;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.flipped = flipped;
		this.distance = distance;
		simple = false;
		return this;
	}

	/**
	 * A layer built this way uses only position and mirroring. Size and depth are not used.
	 */
	public LayerEffect(RleSprite sprite, int left, int top, boolean flipped) {
		this.sprite = sprite;
		this.left = left;
		this.top = top;
		this.flipped = flipped;
		this.simple = true;
	}

	/**
	 * frame, frameCount and flags are ignored, and flipped keeps its earlier value.
	 */
	public final LayerEffect configureWithMode(RleSprite sprite, int left, int top, byte depth, int width, int height, int frame, int frameCount, int flags, int distance) {
		this.sprite = sprite;
		this.left = left;
		this.top = top;
		this.depth = depth;
		this.width = width;
		this.height = height;
		simple = false;
		this.distance = distance;
		return this;
	}

	public final void draw(SliceCanvas target, int slice) throws Exception {
		if(simple) {
			if(flipped)
				sprite.drawMirrored(target, slice, left, top);
			else
				sprite.draw(target, slice, left, top);
		}
		else {
			// The band for this layer comes through bandTable and selects both the colour and the
			// shade.
			int color = target.view.fogColors[target.view.bandTable[distance]];
			// The shade is shifted down 12 bits and capped at 16. For example, 0x9000 gives 9 and
			// 0x20000 gives 16.
			int intensity = Math.min(16, target.view.fogFactors[target.view.bandTable[distance]] >> 12);
			if(flipped)
				sprite.drawMirrored(target, slice, left, top, width, height, depth, color, intensity);
			else
				sprite.draw(target, slice, left, top, width, height, depth, color, intensity);
		}
	}
}
