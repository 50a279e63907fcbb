/*
 * Software renderer that draws the screen in vertical slices, reusing one pixel buffer and one
 * depth buffer of a single slice's width. For each slice, render resets the depth buffer, lets
 * every registered Renderable draw into it given the slice index, optionally tints it, and blits
 * it at x = slice * sliceWidth. Effects are added per frame up to a fixed capacity and removed
 * with clearEffects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SliceCanvas {

	public Camera view;
	private Renderable[] effects;
	private int effectCount;
	public int width, halfWidth, height, sliceCount, sliceWidth;
	public int[] pixels;
	public byte[] depthBuffer;
	private byte fillValue;

	public int clipLeft, clipTop, clipRight, clipBottom;

	public short[] rangeMin, rangeMax;

	public int[] rowOffsets;

	private int tintRed, tintGreen, tintBlue;
	public boolean applyTint;

	public SliceCanvas(int width, int height, int sliceCount, int maxEffects) {
		this.width = width;
		this.halfWidth = width >> 1;
		this.height = height;
		this.sliceCount = sliceCount;
		// Integer division: width 176 with 3 slices gives 58, so render covers 174 columns.
		this.sliceWidth = width / sliceCount;
		pixels = new int[sliceWidth * height];
		depthBuffer = new byte[sliceWidth * height];
		setClip(0, 0, sliceWidth, height);
		effects = new Renderable[maxEffects];
		effectCount = 0;
		rowOffsets = new int[height];
		// Rows are stored bottom-up: with height 208 and sliceWidth 44, y=0 maps to offset 207*44
		// = 9108.
		int h = height - 1;
		for(int y = 0; y < height; y++)
			rowOffsets[y] = (h - y) * sliceWidth;
		setFillValue(0, (byte)0x7F);
	}
	public final void clearEffects() {
		effectCount = 0;
	}

	public final void addEffect(Renderable effect) {
		// Effects beyond capacity are silently dropped.
		if(effectCount >= effects.length)
			return;
		effects[effectCount++] = effect;
	}

	/**
	 * Draws every slice without resetting buffers or blitting.
	 */
	public final void applyEffects() {
		try {
			for(int i = 0; i < sliceCount; i++)
				for(int j = 0; j < effectCount; j++)
					effects[j].draw(this,i);
		} catch (Exception e) { e.printStackTrace(); }
	}

	public final void setTint(int r, int g, int b) {
		tintRed = r;
		tintGreen = g;
		tintBlue = b;
	}

	public final void render(Graphics g) {
		try {
			for(int i = 0; i < sliceCount; i++) {
				fillBuffer();
				for(int j = 0; j < effectCount; j++)
					effects[j].draw(this,i);
				if(applyTint)
					ImageUtils.tintPixels(pixels, tintRed, tintGreen, tintBlue);
				ImageUtils.drawPixels(g,pixels,0,sliceWidth,i*sliceWidth,0,sliceWidth,height,false);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	private void setClip(int x, int y, int w, int h){
		if(w >= 0) {
			clipLeft = x;
			clipRight = x + w;
		}
		else {
			clipRight = x;
			clipLeft = x + w;
		}

		if(h >= 0) {
			clipTop = y;
			clipBottom = y + h;
		}
		else {
			clipBottom = y;
			clipTop = y + h;
		}

		if(clipLeft < 0)
			clipLeft = 0;
		if(clipTop < 0)
			clipTop = 0;

		// Clamps to the last index, so a width of sliceWidth gives clipRight = sliceWidth - 1.
		if(clipRight >= sliceWidth)
			clipRight = sliceWidth - 1;
		if(clipBottom >= height)
			clipBottom = height - 1;
	}

	public final void setFillValue(int index, byte fill) {
		fillValue = fill;
	}

	private void fillBuffer() {
		fillRange(0, height);
	}

	private void fillRange(int minY, int maxY) {
		int offset = minY * sliceWidth;
		int len    = (maxY - minY) * sliceWidth;

		// Only depthBuffer is reset here; pixels is left as it was.
		depthBuffer[offset] = fillValue;

		int fillLength;
		// Doubling copy: for len 10, blocks of 1, 2 and 4 are copied, then the last 3, filling all
		// 10 entries in four arraycopy calls.
		for(fillLength = 1; fillLength < len; fillLength += fillLength)
			System.arraycopy(depthBuffer, offset,
					 depthBuffer, offset + fillLength,
					 (len - fillLength > fillLength)
					 ? fillLength
					 : len - fillLength);
	}

	public final void setRange(int min, int max) {
		// Allocates fresh arrays on every call, one entry per column of half the width, all
		// holding the clamped bounds.
		rangeMin = new short[halfWidth];
		rangeMax = new short[halfWidth];

		if(min < 0)
			min = 0;

		if(max >= height)
			max = height - 1;

		for(int i = 0; i < halfWidth; i++) {
			rangeMin[i] = (short)min;
			rangeMax[i] = (short)max;
		}
	}
}
