/*
 * Heightfield terrain. load() reads a run-length-coded tile map into per-tile type, flag,
 * base-height and slope-index arrays, and builds slope and texel-orientation lookup tables.
 * sampleHeight() returns the surface height at a 16.16 fixed-point world position. draw()
 * ray-casts one slice of screen columns into a SliceCanvas: it marches each column's ray outward
 * through distance ranges with a doubling step and writes tile side walls and textured tops into
 * the colour and depth buffers. draw() reads the textures set by setTextures(), so that call must
 * come first.
 */
package unnamed;

import java.io.DataInputStream;

public final class TileMap implements Renderable
{
	/**
	 * Width and height count tiles, and their masks wrap coordinates so the map repeats; masking
	 * wraps correctly only for power-of-two sizes. tileSize counts texels per tile side, tileShift
	 * is its log2 and tileMask is tileSize - 1.
	 */
	public int width, height, heightMask, widthMask, tileSize, tileShift, tileMask;
	public byte tileType[], tileFlags[], baseHeight[], slopeIndexX[], slopeIndexY[];
	private int slopeTable[];
	private ColorMap textureSet;
	private AnimatedTileSet animatedTiles;
	private int maxRise, halfRise, fillColor;
	/**
	 * Eight remaps of a tile's texel indices, one per rotation or mirroring, chosen per tile in
	 * draw().
	 */
	public short[][] orientationTables;
	
	/**
	 * Entry y*tileSize+x of each table gives the source texel. Table 0 is identity, 4 mirrors x, 6
	 * mirrors y, 2 mirrors both, 5 swaps x and y, and 1, 3 and 7 are the remaining rotations. With
	 * tileSize 8, texel (1, 0) maps to 6 in table 4. The tables are built only on the first call.
	 */
	private void buildOrientationTables()
	{
		if (orientationTables == null)
		{
			orientationTables = new short[8][tileSize * tileSize];
			
			int i = 0, x, y = 0;
			while (y < tileSize)
			{
				for (x = 0; x < tileSize; x++, i++)
				{
					orientationTables[0][i] = (short) i;
					orientationTables[1][i] = (short) (y + (tileMask - x) * tileSize);
					orientationTables[2][i] = (short) (tileMask - x + (tileMask - y) * tileSize);
					orientationTables[3][i] = (short) (tileMask - y + x * tileSize);
					orientationTables[4][i] = (short) (tileMask - x + y * tileSize);
					orientationTables[5][i] = (short) (y + x * tileSize);
					orientationTables[6][i] = (short) (x + (tileMask - y) * tileSize);
					orientationTables[7][i] = (short) (tileMask - y + (tileMask - x) * tileSize);
				}
				y++;
			}
		}
	}
	
	public final void load(DataInputStream dis, int tileSize, int maxRise, int fillColor) throws Exception
	{
		this.tileSize = tileSize;
		tileShift = TrigTable.log2(tileSize);
		tileMask = tileSize - 1;

		width = dis.readShort();
		height = dis.readShort();
		int tileCount = width * height;

		widthMask = width - 1;
		heightMask = height - 1;

		// Checked after the sizes are read but before any array is sized from them.
		if (tileShift <= 0 || TrigTable.log2(width) <= 4 || TrigTable.log2(height) <= 4)
		{
			throw new IllegalArgumentException("Incorrect map size " + width + " " + height);
		}

		// setup arrays
		if (tileType == null || tileCount != tileType.length)
		{
			tileType = new byte[tileCount];
			tileFlags = new byte[tileCount];
			baseHeight = new byte[tileCount];
			slopeIndexX = new byte[tileCount];
			slopeIndexY = new byte[tileCount];
		}

		else
		{
			for (int i = 0; i < tileCount; i++)
			{
				tileType[i] = 0;
				tileFlags[i] = 0;
				baseHeight[i] = 0;
				slopeIndexX[i] = 0;
				slopeIndexY[i] = 0;
			}
		}

		// decode the runlength codes
		int rleCount = dis.readShort(), solidCount = dis.readShort();
		byte rleCounts[] = new byte[rleCount], rleTypes[] = new byte[rleCount],
				tileHeights[] = new byte[solidCount], slopeIndexXs[] = new byte[solidCount], slopeIndexYs[] = new byte[solidCount];

		int rem = rleCount;
		while (rem > 0)
			rem -= dis.read(rleCounts, rleCount - rem, rem);

		rem = rleCount;
		while (rem > 0)
			rem -= dis.read(rleTypes, rleCount - rem, rem);

		rem = solidCount;
		while (rem > 0)
			rem -= dis.read(tileHeights, solidCount - rem, rem);

		rem = solidCount;
		while (rem > 0)
			rem -= dis.read(slopeIndexXs, solidCount - rem, rem);

		rem = solidCount;
		while (rem > 0)
			rem -= dis.read(slopeIndexYs, solidCount - rem, rem);

		// The stream is closed here, so the caller cannot read further from it.
		dis.close();

		// Maps the 5-bit stored type (0 to 31) to the internal type; its 32 entries cover every
		// masked value.
		final byte internalTypes[] = { 0, 1, 5, 6, 7, 8, 23, 24, 25, 26, 15, 16, 17, 18, 2, 14, 3, 4, 27, 28, 29,
				30, 19, 20, 21, 22, 9, 10, 11, 12, 13, 31 };

		int mapIndex = 0, solidIndex = 0, count = 0;
		for (int ridx = 0; ridx < rleCount; ridx++)
		{
			// Low five bits hold the stored type and the top three the flags. For 0x43, the stored
			// type is 3, giving internal type 6 and flags 2, and the check below then clears the
			// flags because 6 lies in 5 to 8.
			byte storedType = (byte) (rleTypes[ridx] & 0x1f), type = internalTypes[storedType], flags = (byte) ((rleTypes[ridx] >> 5) & 7);

			// these tile types carry no flags
			if (type > 4 && type < 9)
				flags = 0;

			// The run length is a signed byte, so one run covers at most 127 tiles.
			count = rleCounts[ridx];
			for (int ridx2 = 0; ridx2 < count; ridx2++)
			{
				tileType[mapIndex] = type;
				tileFlags[mapIndex] = flags;

				// Empty tiles take no entry in the per-tile height arrays, so solidIndex advances only
				// for solid tiles.
				if (type != 0)
				{
					baseHeight[mapIndex] = tileHeights[solidIndex];
					slopeIndexX[mapIndex] = slopeIndexXs[solidIndex];
					slopeIndexY[mapIndex] = slopeIndexYs[solidIndex++];
				}

				mapIndex++;
			}
		}

		// create slope values
		if (slopeTable == null)
		{
			// Index i maps to (i - 64) << 8, so 64 is flat. Used with the >> 24 in sampleHeight,
			// index 74 raises the height by 10 across a whole tile, or by 5 at half a tile (2560 *
			// 0x8000 >> 24 = 5).
			slopeTable = new int[128];
		}

		for (int i = 0; i < 128; i++)
		{
			slopeTable[i] = (i - 64) << 8;
		}

		this.maxRise = maxRise;
		// halfRise is the margin draw() uses when deciding whether a tile top is above the camera.
		halfRise = maxRise >> 1;

		this.fillColor = fillColor;

		// build the orientation tables
		buildOrientationTables();
	}

	public final void setTextures(ColorMap colorMap, AnimatedTileSet animatedTiles)
	{
		textureSet = colorMap;
		this.animatedTiles = animatedTiles;
	}

	public final int sampleHeight(int worldX, int worldY)
	{
		// The integer part of each 16.16 coordinate picks the tile, wrapped by the masks, and the
		// 16-bit fraction is the position inside that tile.
		int tileX = (worldX >> 16) & widthMask, tileY = (worldY >> 16) & heightMask;
		int tileXFrac = worldX & 0x0000FFFF, tileYFrac = worldY & 0x0000FFFF;
		int tileIndex = tileX + tileY * width;

		if (tileType[tileIndex] == 0)
		{
			// Empty tiles report -100 instead of a surface height.
			return -100;
		}

		else
		{
			// final height = base height of tile + plane height
			return baseHeight[tileIndex]
					+ ((slopeTable[slopeIndexX[tileIndex]] * tileXFrac) >> 24)
					+ ((slopeTable[slopeIndexY[tileIndex]] * tileYFrac) >> 24);
		}
	}

	/**
	 * Slice s covers the screen columns from s*halfWidth/sliceCount up to, but not including, the
	 * start of the next slice. Each column writes two neighbouring pixels, and only rows within
	 * that column's rangeMin to rangeMax are touched.
	 */
	public final void draw(SliceCanvas canvas, int slice) throws Exception
	{
		Camera view = canvas.view;
		byte[] sceneDepths = canvas.depthBuffer;
		int[] sceneColors = canvas.pixels;

		int bandColors[][] = null;
		byte indices[] = null;

		int slopeX = 0;
		int slopeY = 0;
		int tileHeight = 0;
		byte prevBaseHeight = 0;
		boolean inSight = true;
		int terrainTopY = 0;
		int terrainBottomY = 0;

		// With halfWidth 88 and sliceCount 4, slice 1 covers columns 22 to 43.
		int startX = slice * canvas.halfWidth / canvas.sliceCount;
		int endX = startX + canvas.halfWidth / canvas.sliceCount;

		// precalculated step vector
		int curStepX = view.startX + view.stepX * startX, curStepY = view.startY + view.stepY * startX;

		// Texels per step shrink as tiles grow: tileSize 8 gives a base step of 4, and tileSize 32
		// gives 1.
		int baseStep = 1 << (5 - tileShift);

		int altitude = view.altitude;

		// Shifting a 16-bit fraction right by fracShift yields a texel coordinate from 0 to
		// tileSize - 1; with tileShift 3, a fraction of 0x8000 gives texel 4.
		int fracShift = 16 - tileShift;

		byte brightnessTable[] = view.brightnessTable;
		int distanceTable[] = view.distanceTable;

		int[] rasterOffsetTable = canvas.rowOffsets;
		int screenStep = canvas.sliceWidth;

		byte bandTable[] = view.bandTable;

		byte orientation = 0;

		int x = startX;
		while (x < endX)
		{
			// distance step
			int distance = view.nearDistance;
			// Each column restarts at the near distance with the base step, and distance is
			// counted in units of the column's step vector.
			int step = baseStep;

			// initial step vector multiplied by the distance scale
			int intermediateStepX = curStepX * step, intermediateStepY = curStepY * step;

			short clipMin = canvas.rangeMin[x];
			short clipMax = canvas.rangeMax[x];

			// initial position
			int xPos = view.originX + distance * curStepX;
			int yPos = view.originY + distance * curStepY;

			// actual offsets into the map
			int tileX = xPos >> 16;
			int tileY = yPos >> 16;
			int xFrac = xPos & 0x0000FFFF;
			int yFrac = yPos & 0x0000FFFF;

			boolean firstStep = true;
			// Doubled because each column is two pixels wide.
			int columnOffset = ((x - startX) << 1);
			int horizonY = view.horizonBuffer[x];
			int tile = 0;

			// Distance is split into ranges ending at rangeScales[i]. The step doubles after each
			// range, so a base step of 4 becomes 8 and then 16, and far terrain is sampled more
			// sparsely.
			for (int i = 0; i < view.rangeCount; i++)
			{
				int rangeEnd = view.rangeScales[i];

				// advance along the ray ...
				while (distance < rangeEnd)
				{
					// Leaving this block with break skips drawing but still runs the advance
					// below, which pushes the ray past the edge of an empty tile.
					advance:
					{
						// A tile is looked up only on the first step or once a fraction leaves 0
						// to 0xFFFF; otherwise the previous tile's slopes, texture and wall limits
						// are reused.
						if (firstStep || xFrac > 0x0000FFFF || xFrac < 0 || yFrac < 0 || yFrac > 0x0000FFFF)
						{
							firstStep = false;

							// where the ray entered the new tile
							int edgeX = 32768;
							// The crossing point is in the previous tile's coordinates, set to 0
							// or 0xFFFF on the side crossed; the first step uses the tile middle.
							// The new tile's matching edge is measured as 65536 - edge.
							int edgeY = 32768;

							if (xFrac < 0)
							{
								edgeX = 0;
								xFrac &= 0x0000FFFF;
								tileX--;
							}

							if (yFrac < 0)
							{
								edgeY = 0;
								yFrac &= 0x0000FFFF;
								tileY--;
							}

							if (xFrac > 0x0000FFFF)
							{
								edgeX = 0x0000FFFF;
								xFrac &= 0x0000FFFF;
								tileX++;
							}

							if (yFrac > 0x0000FFFF)
							{
								edgeY = 0x0000FFFF;
								yFrac &= 0x0000FFFF;
								tileY++;
							}

							// The masks make the ray wrap around the map edges.
							int mapIndex = (tileX & widthMask) + (tileY & heightMask) * width;
							int prevTile = tile;

							tile = tileType[mapIndex];

							// not visible?
							if (tile == 0)
							{
								// For an empty tile, the code finds how many unit steps remain
								// before the ray leaves along y and along x, then jumps by the
								// smaller count. For example, xFrac 0x2000 with curStepX 0x1000
								// gives (0xFFFF - 0x2000) / 0x1000 = 13.
								int skip = edgeX;

								if (curStepY != 0)
								{
									if (curStepY < 0)
									{
										skip = -(yFrac / curStepY);
									}

									else
									{
										skip = (0x0000FFFF - yFrac) / curStepY;
									}
								}

								if (curStepX != 0)
								{
									int minXIncForTile;

									if (curStepX < 0)
									{
										minXIncForTile = -(xFrac / curStepX);
									}

									else
									{
										minXIncForTile = (0x0000FFFF - xFrac) / curStepX;
									}

									// advance with minimum step
									if (curStepY == 0 || minXIncForTile < skip)
									{
										skip = minXIncForTile;
									}
								}

								// advance to the end of the current tile
								xFrac += skip * curStepX;
								yFrac += skip * curStepY;
								distance += skip;
								break advance;
							}

							byte tileBase = baseHeight[mapIndex];
							int heightStep = 0;

							// heightStep is the previous tile's height at the shared edge minus
							// the new tile's height there. A difference beyond 5, or entering from
							// an empty tile, triggers the side-wall fill below.
							if (prevTile != 0)
							{
								// height of the previous tile at the edge
								int prevHeight = prevBaseHeight + ((slopeX * edgeX) >> 24) + ((slopeY * edgeY) >> 24);

								slopeX = slopeTable[slopeIndexX[mapIndex]];
								slopeY = slopeTable[slopeIndexY[mapIndex]];

								heightStep = prevHeight - (tileBase + ((slopeX * (65536 - edgeX)) >> 24)
										+ ((slopeY * (65536 - edgeY)) >> 24));
							}

							else
							{
								slopeX = slopeTable[slopeIndexX[mapIndex]];
								slopeY = slopeTable[slopeIndexY[mapIndex]];
							}

							prevBaseHeight = tileBase;

							if (tile < 4)
							{
								indices = textureSet.tileAt(tileX, tileY);
								bandColors = textureSet.rgbCache;
								orientation = 0; // no tile mappings applied to the tile set
							}

							else
							{
								int frame = animatedTiles.getFrameValue(tile, tileFlags[mapIndex]);

								if (tile < 14)
								{
									indices = animatedTiles.image.tiles[frame];
									bandColors = animatedTiles.image.rgbCache;
								}

								else
								{
									indices = animatedTiles.overlay.tiles[frame];
									bandColors = animatedTiles.overlay.rgbCache;
								}

								orientation = animatedTiles.palette[tile]; // tile mappings are applied to a single tile
							}

							// When the tile base minus halfRise lies above the camera altitude,
							// the tile is drawn from below, upward.
							if (tileBase - halfRise > altitude)
							{
								inSight = false;
							}

							else
							{
								inSight = true;
							}

							// new ray or a step in height: fill the side of the tile
							if (prevTile == 0 || heightStep < -5 || heightStep > 5)
							{
								// Projects the tile's top, and its top minus maxRise, into screen
								// rows around the horizon using the distance scale, and clamps
								// both to the column's clip range. In this coordinate, higher
								// terrain gives larger values.
								terrainTopY = (((tileBase + ((slopeX * xFrac) >> 24) + ((slopeY * yFrac) >> 24) - altitude)
										* distanceTable[distance]) >> 16) + horizonY - 1;

								if (terrainTopY > clipMax)
									terrainTopY = clipMax;

								if (terrainTopY < clipMin)
									terrainTopY = clipMin;

								terrainBottomY = (((tileBase + ((slopeX * xFrac) >> 24) + ((slopeY * yFrac) >> 24) - maxRise - altitude)
										* distanceTable[distance]) >> 16) + horizonY;

								if (terrainBottomY > clipMax)
									terrainBottomY = clipMax;

								if (terrainBottomY < clipMin)
									terrainBottomY = clipMin;

								int drawCount;
								if ((drawCount = terrainTopY - terrainBottomY) > 0)
								{
									int rasterIndex = rasterOffsetTable[terrainTopY] + columnOffset;
									byte shade = brightnessTable[distance];

									// Fills drawCount + 1 rows starting at terrainTopY, moving one
									// raster row per step.
									while (drawCount-- >= 0)
									{
										// Depth test: a pixel pair is overwritten only when the
										// new shade value is smaller than the stored one.
										if (shade < sceneDepths[rasterIndex])
										{
											sceneColors[rasterIndex] = fillColor;
											sceneColors[rasterIndex + 1] = fillColor;
											sceneDepths[rasterIndex] = shade;
											sceneDepths[rasterIndex + 1] = shade;
										}

										rasterIndex += screenStep;
									}
								}
							}

							// In sight, heights are taken relative to the camera from the tile
							// top; otherwise they are also lowered by maxRise.
							if (inSight)//draw the object in sight
								tileHeight = tileBase - altitude;

							else// draw the object from within
								tileHeight = tileBase - (altitude + maxRise);
						}

						// Slope terms use the current fractions, so a tilted tile's surface
						// changes row from sample to sample.
						int screenY = (((tileHeight + ((slopeX * xFrac) >> 24) + ((slopeY * yFrac) >> 24))
								* distanceTable[distance]) >> 16) + horizonY;

						if (inSight) // draw from top to bottom
						{
							if (screenY > clipMax)
								screenY = clipMax;

							int drawCount;
							if ((drawCount = screenY - terrainTopY) > 0)
							{
								// The texel index is x texel plus y texel shifted by tileShift,
								// then remapped through the orientation table; with tileShift 3,
								// fractions 0x8000 and 0x2000 give 4 + 8 = 12. The colour row is
								// chosen by the distance band.
								int texture = (xFrac >> fracShift) + ((yFrac >> fracShift) << tileShift);
								int color = bandColors[bandTable[distance]][indices[orientationTables[orientation][texture]]];

								// Raising terrainTopY means farther samples draw only the rows
								// that nearer terrain left uncovered.
								terrainTopY = screenY;

								int rasterIndex = rasterOffsetTable[screenY] + columnOffset;
								byte shade = brightnessTable[distance];

								while (drawCount-- > 0)
								{
									if (shade < sceneDepths[rasterIndex])
									{
										sceneColors[rasterIndex] = color;
										sceneColors[rasterIndex + 1] = color;
										sceneDepths[rasterIndex] = shade;
										sceneDepths[rasterIndex + 1] = shade;
									}

									rasterIndex += screenStep;
								}
							}
						}

						else// draw from bottom to top
						{
							if (screenY < clipMin)
								screenY = clipMin;

							int drawCount;
							if ((drawCount = terrainBottomY - screenY) > 0)
							{
								int texture = (xFrac >> fracShift) + ((yFrac >> fracShift) << tileShift);
								int color = bandColors[bandTable[distance]][indices[orientationTables[orientation][texture]]];

								// Mirrors the in-sight case: terrainBottomY is lowered, and rows
								// are written moving the other way.
								terrainBottomY = screenY;

								int rasterIndex = rasterOffsetTable[screenY] + columnOffset;
								byte shade = brightnessTable[distance];

								while (drawCount-- > 0)
								{
									if (shade < sceneDepths[rasterIndex])
									{
										sceneColors[rasterIndex] = color;
										sceneColors[rasterIndex + 1] = color;
										sceneDepths[rasterIndex] = shade;
										sceneDepths[rasterIndex + 1] = shade;
									}

									rasterIndex -= screenStep;
								}
							}
						}
					}

					// advance the position
					distance += step;
					xFrac += intermediateStepX;
					yFrac += intermediateStepY;
				}

				// coarser steps in the next range
				intermediateStepX = intermediateStepX << 1;
				intermediateStepY = intermediateStepY << 1;
				step = step << 1;
			}

			x++;

			// increment stepping and screen indices
			curStepX += view.stepX;
			curStepY += view.stepY;
		}
	}
}
