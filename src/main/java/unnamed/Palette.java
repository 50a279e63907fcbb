/*
 * Reads a table of 12-bit colors and expands each to opaque ARGB. applyTint blends every color
 * with a tint in sixteenths into fadedColors and points activeColors at that array, or at
 * baseColors for intensity 16.
 */
package unnamed;

import java.io.DataInputStream;

public final class Palette
{
	public int	colorCount;
	public int[]  baseColors;
	public int[]  activeColors;
	public int[]  fadedColors;
	public int	lastTint;
	public int	lastIntensity;

	public Palette(final DataInputStream ds) throws Exception
	{
		colorCount = ds.readByte();
		if (colorCount < 0)
		{
			// The byte is signed, so -1 becomes a count of 255.
			colorCount += 256;
		}

		baseColors = new int[colorCount];
		fadedColors = new int[colorCount];

		int color;
		for (int i = 0; i < colorCount; i++)
		{
			color = ds.readShort();
			// Each nibble becomes the high nibble of its channel; for example, 0xF80 becomes
			// 0xFFF08000.
			baseColors[i] = 0xff000000 + ((color & 0xf00) << 12) + ((color & 0xf0) << 8) + ((color & 0x0f) << 4);
		}
	}

	public final void applyTint(final int tintColor, final int intensity) throws Exception
	{
		if (intensity == 0x10)
		{
			activeColors = baseColors;
			return;
		}
		// Skips the work when the same tint and intensity are already active.
		if (tintColor == lastTint && intensity == lastIntensity && activeColors == fadedColors)
		{
			return;
		}

		lastTint = tintColor;
		lastIntensity = intensity;

		int inverse = 16 - intensity;
		int tintPart = (tintColor & 0x00f0f0f0) * intensity;

		for (int i = colorCount - 1; i >= 0; --i)
		{
			// Each channel is (tint * intensity + base * (16 - intensity)) / 16 on high nibbles;
			// for example, tint 0xFFFFFF over black at intensity 8 gives 0xFF787878.
			fadedColors[i] = 0xff000000 | (tintPart + (baseColors[i] & 0xf0f0f0) * inverse) >> 4;
		}
		activeColors = fadedColors;
	}
}
