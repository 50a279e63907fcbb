package unnamed;

import java.io.DataInputStream;

/**
 * Sprite renderer.
 * Supports RLE-compressed bitmap rendering with flip, scale, palette recoloring, and depth buffering.
 */
public final class RleSprite {
	
	/**
	 * Scaled row index buffer used during scaled rendering.
	 * Values map output rows to source sprite rows.
	 */
	public static int scaledRows[] = new int[208];
	
	/** Horizontal offset of the sprite's anchor point. */
	public short x;
	
	/** Vertical offset of the sprite's anchor point. */
	public short y;
	
	/** Width of the sprite. */
	public int width;
	
	/** Height of the sprite. */
	public int height;
	
	/** Width divided by height as a 16.16 fixed point value, calculated in the [decode] method. */
	public int aspectRatio;
	
	/** Palette used for the sprite. */
	public Palette palette;
	
	/** Palette index of each run, derived from [decode]. */
	public byte runColors[];
	
	/** Length of each run, derived from [decode]. */
	public byte runLengths[];
	
	/**
	 * Default constructor.
	 * Does nothing.
	 */
	public RleSprite() { }
	
	/**
	 * Creates a new sprite.
	 * The file being read from should follow this structure for each sprite:
	 *   short   x
	 *   short   y
	 *   short   width
	 *   short   height
	 *   byte    number of bits holding the run length in packed runs
	 *   short   total number of runs
	 *   short   number of separately stored run lengths
	 *   byte[]  run data, one byte per run
	 *   byte[]  separately stored run lengths
	 *   palette data, if requested
	 * @param in Input source.
	 * @param loadPalette Whether the palette should be loaded.
	 * @throws Exception
	 */
	public RleSprite(DataInputStream in, boolean loadPalette) throws Exception {
		// The palette bytes follow the sprite data in the stream, so decode must run first.
		decode(in);
		if(loadPalette) {
			palette = new Palette(in);
		}
	}
	
	/**
	 * Decodes the RLE-compressed run data into separate color and length buffers.
	 * Read errors are passed on to the caller.
	 * @param in Input source.
	 */
	private void decode(DataInputStream in) throws Exception {
		x      = in.readShort();
		y      = in.readShort();
		width  = in.readShort();
		height = in.readShort();
		// Zero height throws ArithmeticException here. Example: width 32, height 16 gives
		// 2 << 16 = 131072.
		aspectRatio = (width << 16) / height;
		
		// With lengthBits 0, lengthMask is 0 and every run takes its length from the separate
		// list.
		byte  lengthBits = in.readByte();
		// lengthBits is the number of high bits holding a packed run length; colorMask keeps the low 8 -
		// lengthBits bits as the palette index. Example: lengthBits 3 gives colorMask 0x1F and lengthMask 0xE0.
		int   colorMask = (1 << 8 - lengthBits) - 1;
		int   lengthMask = (1 << lengthBits) - 1 << 8 - lengthBits;
		// A packed length that reads negative is wrapped by adding this value, which gives the
		// unsigned value of the packed bits.
		int   maxLength = 1 << lengthBits;
		short totalRunCount  = in.readShort();
		// Must equal the number of runs whose packed length bits are zero; with fewer, off runs
		// past the array and throws ArrayIndexOutOfBoundsException.
		short storedLengthCount = in.readShort();
		
		// A negative count read from the stream throws NegativeArraySizeException here.
		runColors = new byte[totalRunCount];
		runLengths = new byte[totalRunCount];
		// Separately stored lengths were read into the tail of runLengths, so off starts there
		// and climbs as the loop consumes them; the loop writes slot i only after reading slot
		// off, and off never trails i.
		int off = totalRunCount - storedLengthCount;
		int read = totalRunCount;
		while(read > 0) {
			// read may return fewer bytes than asked, so the loop repeats; a return of -1 at
			// end of stream would grow read instead of ending the loop.
			int r = in.read(runColors, totalRunCount - read, read);
			read -= r;
		}
		read = storedLengthCount;
		while(read > 0) {
			// This reads into the same tail offset that off starts from, totalRunCount -
			// storedLengthCount.
			int r = in.read(runLengths, totalRunCount - read, read);
			read -= r;
		}
		
		for(int i = 0; i < totalRunCount; i++) {
			byte colorIndex = runColors[i];
			byte runLength;
			// Zero length bits mark a separately stored length, so a packed length is 1 to
			// maxLength - 1.
			if((colorIndex & lengthMask) != 0) {
				// The run length is packed into the high bits.
				runLength = (byte) (colorIndex >> 8 - lengthBits);
				// Example with lengthBits 3: byte 0xE5 is -27, -27 >> 5 is -1, and 8 + -1 gives 7.
				if(runLength < 0) {
					runLength = (byte) (maxLength + runLength);
				}
				colorIndex &= colorMask;
			} else {
				// The run length is stored separately.
				runLength = runLengths[off++];
			}
			// After this loop, runColors holds plain palette indices and runLengths one length per
			// run. Lengths stay signed bytes and the draw methods add them as read, so only
			// lengths up to 127 move runEnd forward.
			runColors[i] = colorIndex;
			runLengths[i] = runLength;
		}
	}
	
	/**
	 * Draws a scaled sprite with depth testing.
	 * @param canvas Destination buffer.
	 * @param slice Slice index; x is moved left by this many slice widths.
	 * @param x Canvas X position.
	 * @param y Canvas Y position.
	 * @param w Scaled width.
	 * @param h Scaled height.
	 * @param depth Depth value; pixels are drawn where the depth buffer holds at least this value.
	 * @param tintColor First argument passed to the palette recoloring.
	 * @param tintIntensity Second argument passed to the palette recoloring.
	 * @throws Exception
	 */
	public final void draw(SliceCanvas canvas, int slice, int x, int y, int w, int h, int depth, int tintColor, int tintIntensity) throws Exception {
		// w, h and width must be non-zero, since all three are divisors below. depth should stay
		// within -128..127, because it is compared against signed bytes; for example, depth 200 is
		// stored as -56.
		final int[] dest = canvas.pixels;
		final byte[] depthBuffer = canvas.depthBuffer;
		final int canvasWidth = canvas.sliceWidth;
		// The depth buffer holds bytes, so depth is narrowed here for storing; the comparison
		// below still uses the int value.
		final byte depthVal = (byte) depth;
		
		// The anchor offset is scaled by w / width so the anchor stays at (x, y) whatever the
		// drawn size.
		x = x - (this.x * w) / width;
		// Example: this.y 10, height 20 and h 40 move y up by 20.
		y = y - (this.y * h) / height;
		// The buffer holds one slice, so x is moved into the slice's own columns.
		x -= slice * canvas.sliceWidth;
		
		// Clamp the drawn rows to the canvas' vertical clip range.
		int yOff; 
		if(y >= canvas.clipTop) {
			yOff = 0;
		} else {
			yOff = canvas.clipTop - y;
		}
		int drawHeight;
		// clipBottom is exclusive here, while clipRight below is inclusive, hence the + 1 there.
		if(y < canvas.clipBottom - h) {
			drawHeight = h;
		} else {
			drawHeight = canvas.clipBottom - y;
		}
		if(drawHeight - yOff <= 0) {
			return;
		}
		
		// Clamp the drawn columns to the canvas' horizontal clip range.
		int xOff;
		if(x >= canvas.clipLeft) {
			xOff = 0;
		} else {
			xOff = canvas.clipLeft - x;
		}
		int drawWidth;
		if(x <= canvas.clipRight - w) {
			drawWidth = w;
		} else {
			drawWidth = canvas.clipRight - x + 1;
		}
		if(drawWidth - xOff <= 0) {
			return;
		}
		
		// Calculate 16.16 fixed point steps to convert canvas coordinates into sprite coordinates.
		int pixelWidthRatio  = (width  << 16) / w;
		int pixelHeightRatio = (height << 16) / h;
		
		// Map each output row to its source row.
		int sourceY = 0;
		// scaledRows has 208 slots, so rows past 208 are never mapped; a taller h would read stale
		// entries for those rows.
		final int mappedRowCount = Math.min(h, 208);
		for(int i = 0; i < mappedRowCount; i++) {
			// Example: height 16 at h 32 gives a step of 32768, so rows map to 0, 0, 1, 1, 2, 2
			// and so on.
			scaledRows[i] = sourceY >> 16;
			sourceY += pixelHeightRatio;
		}
		
		// runIndex always points one past the run whose end runEnd holds.
		int runIndex = 0;
		// Runs run through the sprite as one strip in row-major order, so a single runEnd is
		// carried across rows; rows must be visited in increasing source order, which the row loop
		// keeps.
		int runEnd = runLengths[runIndex++] << 16; // End of the current run, in 16.16 fixed point.
		int color = 0;
		
		// applyTint is called on every draw, and activeColors is read afterwards, so the call must come
		// first.
		palette.applyTint(tintColor, tintIntensity);
		final int[] recolorTable = palette.activeColors;
		
		// With a step of at least one source row per output row, no two output rows share a source
		// row, so each row is drawn once.
		if(pixelHeightRatio >= 1 << 16) {
			// Draw row by row.
			for(int row = yOff; row < drawHeight; row++) {
				// The index starts one before the first pixel because the inner loop increments it
				// before writing.
				int rowBase = x + xOff + (y + row) * canvasWidth - 1;
				// The source position counts pixels from the sprite start: source row times width,
				// plus the clipped columns scaled, all in 16.16.
				int localPixelX = (scaledRows[row] * width << 16) + xOff * pixelWidthRatio;
				while(localPixelX >= runEnd) {
					runEnd += runLengths[runIndex++] << 16;
				}
				
				// runIndex already points past the run that holds localPixelX, so its colour is at
				// runIndex - 1.
				byte colorIndex = runColors[runIndex - 1];
				
				int xCur = xOff;
				while(xCur < drawWidth) {
					if(localPixelX >= runEnd) {
						runEnd += runLengths[runIndex] << 16;
						colorIndex = runColors[runIndex++];
					}
					
					// Index 0 marks a transparent run; nothing is written and the position jumps
					// to just past the run end.
					if(colorIndex == 0) {
						// Transparent run: skip past it.
						int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
						xCur += skip;
						rowBase += skip;
						localPixelX += skip * pixelWidthRatio;
					} else if(colorIndex < 0) {
						// Bytes above 127 are negative in Java; adding 256 maps them to palette
						// slots 128 to 255.
						color = recolorTable[colorIndex + 256];
					} else {
						color = recolorTable[colorIndex];
					}
					
					// localPixelX is tested before xCur++, so when the run ends first, xCur is not
					// counted; xCur only rises for pixels that are depth-tested.
					for(; localPixelX < runEnd && xCur++ < drawWidth; localPixelX += pixelWidthRatio) {
						rowBase++;
						// A pixel is drawn only where the stored depth is at least this depth, and
						// it then takes this depth, so later sprites must be no farther to
						// overwrite it.
						if(depthBuffer[rowBase] >= depth) {
							dest       [rowBase] = color;
							depthBuffer[rowBase] = depthVal;
						}
					}
				}
			}
			
		} else {
			// Output rows that share a source row are drawn together.
			int row = yOff;
			while(row < drawHeight) {
				int rowBase = x + xOff + (y + row) * canvasWidth - 1;
				int localPixelX = (scaledRows[row] * width << 16) + xOff * pixelWidthRatio;
				
				// Consecutive output rows mapping to the same source row are counted in rowCount and
				// filled together, so the runs are walked once per source row.
				int sourceRow = scaledRows[row++];
				int rowCount = 1;
				while(row < drawHeight && scaledRows[row] == sourceRow) { 
					rowCount++;
					row++;
				}
				
				// The runs are located from the first row of the group only; the other rows in
				// rowCount reuse the same source row.
				while(localPixelX >= runEnd) {
					runEnd += runLengths[runIndex++] << 16;
				}
				
				byte colorIndex = runColors[runIndex - 1];
				
				int xCur = xOff;
				// One and two rows get their own loops; three or more use the general loop further
				// below.
				if(rowCount == 1) {
					while(xCur < drawWidth) {
						if(localPixelX >= runEnd) {
							runEnd += runLengths[runIndex] << 16;
							colorIndex = runColors[runIndex++];
						}
						
						if(colorIndex == 0) {
							int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
							xCur += skip;
							rowBase += skip;
							localPixelX += skip * pixelWidthRatio;
						}
						// This is not an else here: after a skip, slot 0 is still looked up, but
						// the fill loop below writes nothing because localPixelX is already past
						// runEnd.
						if(colorIndex < 0) {
							color = recolorTable[colorIndex + 256];
						} else {
							color = recolorTable[colorIndex];
						}
						
						for(; localPixelX < runEnd && xCur++ < drawWidth; localPixelX += pixelWidthRatio) {
							rowBase++;
							if(depthBuffer[rowBase] >= depth) {
								dest       [rowBase] = color;
								depthBuffer[rowBase] = depthVal;
							}
						}
					}
					// continue skips the general loop for the rows already drawn.
					continue;
				}
				
				if(rowCount == 2) {
					// The second output row is one canvas row below and advances in step with
					// rowBase.
					int nextRowBase = rowBase + canvasWidth;
					while(xCur < drawWidth) {
						if(localPixelX >= runEnd) {
							runEnd += runLengths[runIndex] << 16;
							colorIndex = runColors[runIndex++];
						}
						
						if(colorIndex == 0) {
							int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
							xCur += skip;
							rowBase += skip;
							nextRowBase += skip;
							localPixelX += skip * pixelWidthRatio;
						}
						if(colorIndex < 0) {
							color = recolorTable[colorIndex + 256];
						} else {
							color = recolorTable[colorIndex];
						}
						
						for(; localPixelX < runEnd && xCur++ < drawWidth; localPixelX += pixelWidthRatio) {
							rowBase++;
							if(depthBuffer[rowBase] >= depth) {
								dest       [rowBase] = color;
								depthBuffer[rowBase] = depthVal;
							}
							nextRowBase++;
							if(depthBuffer[nextRowBase] >= depth) {
								dest       [nextRowBase] = color;
								depthBuffer[nextRowBase] = depthVal;
							}
						}
					}
					continue;
				}
				
				while(xCur < drawWidth) {
					if(localPixelX >= runEnd) {
						runEnd += runLengths[runIndex] << 16;
						colorIndex = runColors[runIndex++];
					}
					
					if(colorIndex == 0) {
						int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
						xCur += skip;
						rowBase += skip;
						localPixelX += skip * pixelWidthRatio;
					}
					if(colorIndex < 0) {
						color = recolorTable[colorIndex + 256];
					} else {
						color = recolorTable[colorIndex];
					}
					
					for(; localPixelX < runEnd && xCur++ < drawWidth; localPixelX += pixelWidthRatio) {
						rowBase++;
						// target steps down rowCount canvas rows in the same column, and each row
						// gets its own depth test.
						int target = rowBase;
						for(int remaining = rowCount; remaining > 0; remaining--) {
							if(depthBuffer[target] >= depth) {
								dest       [target] = color;
								depthBuffer[target] = depthVal;
							}
							target += canvasWidth;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same as the scaled [draw], but mirrored horizontally.
	 * @param canvas Destination buffer.
	 * @param slice Slice index; x is moved left by this many slice widths.
	 * @param x Canvas X position.
	 * @param y Canvas Y position.
	 * @param w Scaled width.
	 * @param h Scaled height.
	 * @param depth Depth value; pixels are drawn where the depth buffer holds at least this value.
	 * @param tintColor First argument passed to the palette recoloring.
	 * @param tintIntensity Second argument passed to the palette recoloring.
	 * @throws Exception
	 */
	public final void drawMirrored(SliceCanvas canvas, int slice, int x, int y, int w, int h, int depth, int tintColor, int tintIntensity) throws Exception {
		// Same preconditions as the scaled draw. Example of the anchor: this.x 4, width 16 and w
		// 32 move x left by 24.
		final int[] dest = canvas.pixels;
		final byte[] depthBuffer = canvas.depthBuffer;
		final int canvasWidth = canvas.sliceWidth;
		final byte depthVal = (byte) depth;

		// Mirroring places the anchor at w minus its scaled offset, measured from the right edge.
		x = x - (w - (this.x * w) / width);
		y = y - (this.y * h) / height;
		x -= slice * canvas.sliceWidth;
		
		int yOff;
		if(y >= canvas.clipTop) {
			yOff = 0;
		} else {
			yOff = canvas.clipTop - y;
		}
		int drawHeight;
		if(y < canvas.clipBottom - h) {
			drawHeight = h;
		} else {
			drawHeight = canvas.clipBottom - y;
		}
		if(drawHeight - yOff <= 0) {
			return;
		}
		
		int xOff;
		if(x >= canvas.clipLeft) {
			xOff = 0;
		} else {
			xOff = canvas.clipLeft - x;
		}
		int drawWidth;
		if(x <= canvas.clipRight - w) {
			drawWidth = w;
		} else {
			drawWidth = canvas.clipRight - x + 1;
		}
		int visibleWidth = drawWidth - xOff;
		if(visibleWidth <= 0) {
			return;
		}
		
		int pixelWidthRatio  = (width  << 16) / w;
		int pixelHeightRatio = (height << 16) / h;
		
		int sourceY = 0;
		final int mappedRowCount = Math.min(h, 208);
		for(int i = 0; i < mappedRowCount; i++) {
			scaledRows[i] = sourceY >> 16;
			sourceY += pixelHeightRatio;
		}
		
		int runIndex = 0;
		int runEnd = runLengths[runIndex++] << 16;
		int color = 0;
		
		palette.applyTint(tintColor, tintIntensity);
		final int[] recolorTable = palette.activeColors;
		// Source columns are read from the mirrored side of the clip range.
		int rowOffset = w - drawWidth;
		// rowEndOffset equals w - xOff, so columns clipped at the canvas' left edge are the last
		// source columns of each row. Example: w 40, drawWidth 30 and xOff 5 read source columns
		// 10 to 34.
		int rowEndOffset  = rowOffset + visibleWidth;
		
		if(pixelHeightRatio >= 1 << 16) {
			for(int row = yOff; row < drawHeight; row++) {
				// Writing runs leftwards, and the index starts one past the first pixel because it
				// is decremented before each write.
				int rowBase = x + w - rowOffset + (y + row) * canvasWidth;
				int localPixelX = (scaledRows[row] * width << 16) + rowOffset * pixelWidthRatio;
				while(localPixelX >= runEnd) {
					runEnd += runLengths[runIndex++] << 16;
				}
				
				byte colorIndex = runColors[runIndex - 1];
				
				int xCur = rowOffset;
				while(xCur < rowEndOffset) {
					if(localPixelX >= runEnd) {
						runEnd += runLengths[runIndex] << 16;
						colorIndex = runColors[runIndex++];
					}
					
					if(colorIndex == 0) {
						int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
						xCur += skip;
						// Skipping moves rowBase left, since this row is written right to left.
						rowBase -= skip;
						localPixelX += skip * pixelWidthRatio;
					}
					if(colorIndex < 0) {
						color = recolorTable[colorIndex + 256];
					} else {
						color = recolorTable[colorIndex];
					}
					
					for(; localPixelX < runEnd && xCur++ < rowEndOffset; localPixelX += pixelWidthRatio) {
						rowBase--;
						if(depthBuffer[rowBase] >= depth) {
							dest       [rowBase] = color;
							depthBuffer[rowBase] = depthVal;
						}
					}
				}
			}
		} else {
			int row = yOff;
			while(row < drawHeight) {
				int rowBase = x + w - rowOffset + (y + row) * canvasWidth;
				int localPixelX = (scaledRows[row] * width << 16) + rowOffset * pixelWidthRatio;
				
				int sourceRow = scaledRows[row++];
				int rowCount = 1;
				while(row < drawHeight && scaledRows[row] == sourceRow) { 
					rowCount++;
					row++;
				}
				
				while(localPixelX >= runEnd) {
					runEnd += runLengths[runIndex++] << 16;
				}
				
				byte colorIndex = runColors[runIndex - 1];
				
				int xCur = rowOffset;
				if(rowCount == 1) {
					while(xCur < rowEndOffset) {
						if(localPixelX >= runEnd) {
							runEnd += runLengths[runIndex] << 16;
							colorIndex = runColors[runIndex++];
						}
						
						if(colorIndex == 0) {
							int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
							xCur += skip;
							rowBase -= skip;
							localPixelX += skip * pixelWidthRatio;
						}
						if(colorIndex < 0) {
							color = recolorTable[colorIndex + 256];
						} else {
							color = recolorTable[colorIndex];
						}
						
						for(; localPixelX < runEnd && xCur++ < rowEndOffset; localPixelX += pixelWidthRatio) {
							rowBase--;
							if(depthBuffer[rowBase] >= depth) {
								dest       [rowBase] = color;
								depthBuffer[rowBase] = depthVal;
							}
						}
					}
					continue;
				}
				
				if(rowCount == 2) {
					// The second row is one canvas row below, and both move left together.
					int nextRowBase = rowBase + canvasWidth;
					while(xCur < rowEndOffset) {
						if(localPixelX >= runEnd) {
							runEnd += runLengths[runIndex] << 16;
							colorIndex = runColors[runIndex++];
						}
						
						if(colorIndex == 0) {
							int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
							xCur += skip;
							rowBase -= skip;
							nextRowBase -= skip;
							localPixelX += skip * pixelWidthRatio;
						}
						if(colorIndex < 0) {
							color = recolorTable[colorIndex + 256];
						} else {
							color = recolorTable[colorIndex];
						}
						
						for(; localPixelX < runEnd && xCur++ < rowEndOffset; localPixelX += pixelWidthRatio) {
							rowBase--;
							if(depthBuffer[rowBase] >= depth) {
								dest       [rowBase] = color;
								depthBuffer[rowBase] = depthVal;
							}
							nextRowBase--;
							if(depthBuffer[nextRowBase] >= depth) {
								dest       [nextRowBase] = color;
								depthBuffer[nextRowBase] = depthVal;
							}
						}
					}
					continue;
				}
				
				while(xCur < rowEndOffset) {
					if(localPixelX >= runEnd) {
						runEnd += runLengths[runIndex] << 16;
						colorIndex = runColors[runIndex++];
					}
					
					if(colorIndex == 0) {
						int skip = (runEnd - localPixelX) / pixelWidthRatio + 1;
						xCur += skip;
						rowBase -= skip;
						localPixelX += skip * pixelWidthRatio;
					}
					if(colorIndex < 0) {
						color = recolorTable[colorIndex + 256];
					} else {
						color = recolorTable[colorIndex];
					}
					
					for(; localPixelX < runEnd && xCur++ < rowEndOffset; localPixelX += pixelWidthRatio) {
						rowBase--;
						int target = rowBase;
						for(int remaining = rowCount; remaining > 0; remaining--) {
							if(depthBuffer[target] >= depth) {
								dest       [target] = color;
								depthBuffer[target] = depthVal;
							}
							target += canvasWidth;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Simple unscaled render of a sprite, without depth testing.
	 * @param canvas Destination buffer.
	 * @param slice Slice index; x is moved left by this many slice widths.
	 * @param x Canvas X position.
	 * @param y Canvas Y position.
	 * @throws Exception
	 */
	public final void draw(SliceCanvas canvas, int slice, int x, int y) throws Exception {
		// The depth buffer is neither read nor written here, so later depth-tested draws see the
		// values it held before.
		x  = x - this.x;
		y  = y - this.y;
		x -= slice * canvas.sliceWidth;
		
		int[] dest = canvas.pixels;
		final int canvasWidth = canvas.sliceWidth;
		
		int yOffset;
		if(y >= canvas.clipTop) {
			yOffset = 0;
		} else {
			yOffset = canvas.clipTop - y;
		}
		int drawHeight;
		// Unscaled drawing uses the sprite's own size; no palette recoloring and no depth test are
		// done.
		if(y < canvas.clipBottom - this.height) {
			drawHeight = this.height;
		} else {
			drawHeight = canvas.clipBottom - y;
		}
		if(drawHeight - yOffset <= 0) {
			return;
		}
		
		int xOffset;
		if(x >= canvas.clipLeft) {
			xOffset = 0;
		} else {
			xOffset = canvas.clipLeft - x;
		}
		int drawWidth;
		if(x <= canvas.clipRight - this.width) {
			drawWidth = this.width;
		} else {
			drawWidth = canvas.clipRight - x + 1;
		}
		if(drawWidth - xOffset <= 0) {
			return;
		}
		
		int runIndex = 0;
		// Here positions are whole pixels, not 16.16, since no scaling is applied.
		int runEnd = runLengths[runIndex++];
		
		final int[] colorTable = palette.baseColors;
		
		for(int row = yOffset; row < drawHeight; row++) {
			int rowBase = x + xOffset + (y + row) * canvasWidth - 1;
			// The sampler position counts whole source pixels from the sprite start in row-major
			// order, matching the run strip.
			int rowBaseSampler = row * this.width + xOffset;

			// Rows only go downwards, so runs are found by moving forward from the previous row's
			// position.
			while(rowBaseSampler >= runEnd) {
				runEnd += runLengths[runIndex++];
			}
			
			byte colorIndex = runColors[runIndex - 1];
			
			int xCur = xOffset;
			while(xCur < drawWidth) {
				if(rowBaseSampler >= runEnd) {
					runEnd += runLengths[runIndex];
					colorIndex = runColors[runIndex++];
				}
				
				if(colorIndex == 0) {
					// Skipping one pixel past the run end matches the scaled paths with a step of
					// one pixel.
					int skip = runEnd - rowBaseSampler + 1;
					xCur += skip;
					rowBase += skip;
					rowBaseSampler += skip;
				}
				int color;
				if(colorIndex < 0) {
					color = colorTable[colorIndex + 256];
				} else {
					color = colorTable[colorIndex];
				}
				
				// Same short-circuit as the scaled paths: xCur rises only for pixels that are
				// written.
				for(; rowBaseSampler < runEnd && xCur++ < drawWidth; rowBaseSampler++) {
					rowBase++;
					dest[rowBase] = color;
				}
			}
		}
	}
	
	/**
	 * Simple unscaled render of a sprite in mirrored form, without depth testing.
	 * @param canvas Destination buffer.
	 * @param slice Slice index; x is moved left by this many slice widths.
	 * @param x Canvas X position.
	 * @param y Canvas Y position.
	 * @throws Exception
	 */
	public final void drawMirrored(SliceCanvas canvas, int slice, int x, int y) throws Exception {
		// The anchor is measured from the right edge, so a mirrored sprite keeps its anchor point
		// fixed.
		x = x - (this.width - this.x);
		y = y - this.y;
		
		x -= slice * canvas.sliceWidth;
		
		final int[] dest = canvas.pixels;
		final int canvasWidth = canvas.sliceWidth;
		
		int yOffset;
		if(y >= canvas.clipTop) {
			yOffset = 0;
		} else {
			yOffset = canvas.clipTop - y;
		}
		int drawHeight;
		if(y < canvas.clipBottom - this.height) {
			drawHeight = this.height;
		} else {
			drawHeight = canvas.clipBottom - y;
		}
		if(drawHeight - yOffset <= 0) {
			return;
		}
		
		int xOffset;
		if(x >= canvas.clipLeft) {
			xOffset = 0;
		} else {
			xOffset = canvas.clipLeft - x;
		}
		int drawWidth;
		if(x <= canvas.clipRight - this.width) {
			drawWidth = this.width;
		} else {
			drawWidth = canvas.clipRight - x + 1;
		}
		int visibleWidth = drawWidth - xOffset;
		if(visibleWidth <= 0) {
			return;
		}
		
		int runIndex = 0;
		int runEnd = runLengths[runIndex++];
		
		final int[] colorTable = palette.baseColors;
		// Columns clipped from the right edge of the canvas are the first source columns of each
		// row in mirrored form.
		int rowOffset = this.width - drawWidth;
		// Example: width 20, drawWidth 15 and xOffset 3 read source columns 5 to 16.
		int rowEndOffset  = rowOffset + visibleWidth;
		
		for(int row = yOffset; row < drawHeight; row++) {
			// rowBase starts one column right of the first written pixel, since it is decremented
			// before each write.
			int rowBase = x + this.width - rowOffset + (y + row) * canvasWidth;
			int rowBaseSampler = row * this.width + rowOffset;
			while(rowBaseSampler >= runEnd) {
				runEnd += runLengths[runIndex++];
			}
			
			byte colorIndex = runColors[runIndex - 1];
			
			int xCur = rowOffset;
			while(xCur < rowEndOffset) {
				if(rowBaseSampler >= runEnd) {
					runEnd += runLengths[runIndex];
					colorIndex = runColors[runIndex++];
				}
				
				if(colorIndex == 0) {
					int skip = runEnd - rowBaseSampler + 1;
					xCur += skip;
					rowBase -= skip;
					rowBaseSampler += skip;
				}
				int color;
				if(colorIndex < 0) {
					color = colorTable[colorIndex + 256];
				} else {
					color = colorTable[colorIndex];
				}
				
				for(; rowBaseSampler < runEnd && xCur++ < rowEndOffset; rowBaseSampler++) {
					rowBase--;
					dest[rowBase] = color;
				}
			}
		}
	}
}
