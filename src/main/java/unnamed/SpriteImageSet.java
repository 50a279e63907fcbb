/*
 * Holds one object's sprite frames for a grid of horizontal and vertical view angles, with
 * frameCount size variants per angle. The frames are read from a layout stream and a frame stream,
 * and they share one palette. buildLookups turns the angle lists into tables indexed by angle / 4.
 * getFrame uses lookupIndex to pick the angle cell and then picks a variant by relativeHeight.
 * lookupIndex sets flipped as a side effect, so callers read it after getFrame.
 */
package unnamed;

import java.io.DataInputStream;

public final class SpriteImageSet
{
	public RleSprite[]	frames;
	public boolean		flipped;

	private short[]	 hAngles, vAngles;
	private int		 hCount, vCount, frameCount;
	private boolean	 mirrorH, mirrorV;
	private byte[]	 hLookup, vLookup;
	private Palette	 palette;

	/**
	 * Reads the layout from layoutStream and the frame images from frameStream, then closes both streams.
	 */
	public SpriteImageSet(final DataInputStream frameStream, final DataInputStream layoutStream) throws Exception
	{
		vCount = layoutStream.readByte();
		// A count of 1 stores no angles, so for that axis the layout stream then holds only the
		// count byte.
		if (vCount > 1)
		{
			vAngles = new short[vCount];
			for (int i = 0; i < vCount; i++)
			{
				vAngles[i] = layoutStream.readShort();
			}
		}

		hCount = layoutStream.readByte();
		if (hCount > 1)
		{
			hAngles = new short[hCount];
			for (int i = 0; i < hCount; i++)
			{
				hAngles[i] = layoutStream.readShort();
			}
		}
		frameCount = layoutStream.readByte();

		mirrorH = layoutStream.readBoolean();
		mirrorV = layoutStream.readBoolean();

		int angleCount = hCount * vCount;
		short count;
		// frameStream must hold exactly one frame per angle combination per height variant, e.g. 8
		// horizontal × 2 vertical × 3 variants = 48.
		if ((count = frameStream.readShort()) != angleCount * frameCount)
		{
			throw new Exception("SpriteImagesSet Error - frames number in .sis file incorect");
		}

		frames = new RleSprite[count];
		for (int i = 0; i < count; i++)
		{
			frames[i] = new RleSprite(frameStream, false);
		}
		palette = new Palette(frameStream);
		for (int i = 0; i < count; i++)
		{
			// All frames point at the same Palette instance, so one applyTint call recolors every
			// frame.
			frames[i].palette = palette;
		}
		frameStream.close();
		layoutStream.close();
		buildLookups();
	}

	public final RleSprite getFrame(int objectHAngle, int objectVAngle, int relativeHeight)
	{
		int idx = lookupIndex(objectHAngle, objectVAngle);
		int i = 0;
		idx *= frameCount;

		// Variants are tried in order, stopping at the first whose height midpoint with the next
		// is at most relativeHeight. For example, heights 40, 20 and 10 with relativeHeight 25
		// give midpoints 30 and then 15, so the 20-high frame is returned.
		if (frameCount > 1)
		{
			while (true)
			{
				i++;
				if (i >= frameCount)
				{
					break;
				}
				if ((frames[idx].height + frames[idx + 1].height) >> 1 <= relativeHeight)
				{
					break;
				}
				idx++;
			}
		}
		return frames[idx];
	}

	private void buildLookups()
	{
		int i, threshold, last, index;

		if (hCount > 1)
		{
			if (mirrorH)
			{
				hLookup = new byte[46];
			}
			else
			{
				hLookup = new byte[91];
			}
			// Thresholds are angle midpoints divided by 4. For example, angles 0 and 45 give (0 +
			// 45) >> 3 = 5, so slots 0 to 5 (0 to 23 degrees) pick index 0 and slot 6 picks index
			// 1. A threshold of 400 exceeds every slot, so the remaining slots keep the last
			// index.
			threshold = (hAngles[0] + hAngles[1]) >> 3;
			index = 0;

			if (mirrorH)
			{
				last = 45;
			}
			else
			{
				last = 90;
			}
			for (i = 0; i <= last; i++)
			{
				if (i > threshold)
				{
					index++;
					if (index >= hCount - 1)
					{
						threshold = 400;
					}
					else
					{
						threshold = (hAngles[index] + hAngles[index + 1]) >> 3;
					}
				}
				hLookup[i] = (byte) index;
			}
		}

		if (vCount > 1)
		{
			if (mirrorV)
			{
				vLookup = new byte[23];
			}
			else
			{
				vLookup = new byte[46];
			}

			threshold = (vAngles[0] + vAngles[1]) >> 3;
			index = 0;
			if (mirrorV)
			{
				last = 22;
			}
			else
			{
				last = 45;
			}
			for (i = 0; i <= last; i++)
			{
				if (i > threshold)
				{
					index++;
					if (index >= vCount - 1)
					{
						threshold = 400;
					}
					else
					{
						threshold = (vAngles[index] + vAngles[index + 1]) >> 3;
					}
				}
				vLookup[i] = (byte) index;
			}
		}
	}

	private int lookupIndex(int objectHAngle, int objectVAngle)
	{
		int h, v;
		if (hCount < 2)
		{
			h = 0;
			flipped = false;
		}
		else
		{
			for (; objectHAngle >= 360; objectHAngle -= 360)
			{
				;
			}
			for (; objectHAngle < 0; objectHAngle += 360)
			{
				;
			}

			// With mirroring, only 0 to 180 degrees are tabulated; for example, 270 uses slot (360
			// - 270) >> 2 = 22 with flipped set.
			if (objectHAngle > 180 && mirrorH)
			{
				h = hLookup[(360 - objectHAngle) >> 2];
				flipped = true;
			}
			else
			{
				h = hLookup[objectHAngle >> 2];
				flipped = false;
			}
		}

		if (vCount < 2)
		{
			v = 0;
		}
		else
		{
			// Shifts -90..90 to 0..180, the scale vAngles are compared in; mirroring folds angles
			// above 90 without setting flipped.
			objectVAngle += 90;
			if (objectVAngle > 90 && mirrorV)
			{
				v = vLookup[(180 - objectVAngle) >> 2];
			}
			else
			{
				v = vLookup[objectVAngle >> 2];
			}
		}

		// Cells run horizontal angle first within each vertical row, and getFrame multiplies this
		// by frameCount to reach the variants.
		return h + v * hCount;
	}
}
