/*
 * Draws sprite images and primitives onto an MIDP Graphics using tint, flip, scale, rotation, blur
 * and additive or subtractive blending, all held in a 13-slot attribute array. renderImage hands
 * untransformed images straight to the Graphics. Otherwise it copies the image pixels, flips,
 * tints, rotates or scales and blurs them into per-image caches kept in the source array, then
 * passes the result to drawPixels, which clips it and may blend it against the render target. A
 * snapshot of the attributes stored with each image decides which cached stages must be rebuilt.
 * save and restore keep stacks of attribute arrays, Graphics objects and targets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances keep their own attribute state and scratch geometry, while the pixel scratch buffers
 * and scan-conversion tables are static and therefore shared by every instance.
 */
public final class SpriteRenderer
{

	/**
	 * Scratch arrays shared by all instances, indexed by slot: 0 for the quarter-turn copy and
	 * rectangle fills, 2 for blend results, 3 for antialiased lines; each is grown by
	 * ensureBuffer, and its contents last only until the next use of that slot.
	 */
	private static int[][] tempBuffers = new int[4][];


	/**
	 * Width and height of the image being rendered; renderImage sets them from the clip size and
	 * swaps them for quarter-turn flips, and computeRotatedBounds reads them.
	 */
	private int width;
	private int height;

	/*
	 * Attribute slots: 0 tint, 1 flags, 2 rotation, 3 scale x, 4 scale y,
	 * 5 cache invalidation counter, 6 flip, 7 translate x, 8 translate y,
	 * 9 blend mode, 10 blur x, 11 blur y, 12 colour.
	 */
	private int[] attributes = new int[13];

	/**
	 * Parallel stacks pushed by save and popped by restore, plus a pool of spare attribute arrays
	 * that save reuses; all four are created together on the first save.
	 */
	private Vector attributeStack, graphicsStack, targetStack, attributePool;


	/**
	 * Size of the axis-aligned box around the rotated, scaled image as set by
	 * computeRotatedBounds; never below 1.
	 */
	private int boundsWidth, boundsHeight;


	/**
	 * Top-left of that box relative to the image centre, in whole pixels.
	 */
	private int boundsX, boundsY;

	/**
	 * Rotated corner positions before the final shift to pixels, allocated on the first rotated
	 * resample.
	 */
	private int[] cornerX, cornerY;

	/**
	 * Image array whose pixels are read back for blend modes; set by setRenderTarget and cleared
	 * by setGraphics.
	 */
	private Object[] target;


	/**
	 * One-element holder for the key colour as the device stores it, filled lazily by getKeyColor.
	 */
	private static int[] keyColor;


	/**
	 * A 1x1 image and its Graphics, used once to find the key colour.
	 */
	private static Graphics keyGraphics;


	private static Image keyImage;

	/**
	 * Destination for all drawing; set by setGraphics or setRenderTarget and put back by restore.
	 */
	private Graphics graphics;


	/**
	 * Scan-conversion tables for rotated rectangles, sized for four edges: edge order, top and
	 * bottom rows, 16.16 x and per-row x step, the previous row's span ends for antialiasing, and
	 * the sorted distinct corner rows.
	 */
	private static int[] activeEdges, edgeTop, edgeBottom, edgeX, edgeStep, spanEnds, scanlines;




	/**
	 * Rectangle corners after scale, rotation and translation.
	 */
	private int[] transformedX, transformedY;

	/**
	 * Replaces container[slot] with a new zeroed array only when it is missing or shorter than
	 * required, so old contents survive otherwise; withSpare adds 20 percent headroom, so a
	 * request for 100 allocates 120.
	 */
	private static void ensureBuffer(int slot, int required, boolean withSpare, int[][] container)
	{
		if (container[slot] == null || required > container[slot].length)
		{
			if (withSpare)
			{
				required *= 120;
				required /= 100;
			}
			container[slot] = new int[required];
		}
	}

	/**
	 * cache[1] holds tinted pixels only when the tint differs from the default set by
	 * resetAttributes; otherwise the flipped source pixels in cache[0] are used unchanged.
	 */
	private int[] getSourcePixels(int[][] cache)
	{

		if (getTint() == -8355712)
		{
			return cache[0];
		}

		return cache[1];
	}

	/**
	 * Starts with the default tint, unit scale, and no rotation, blend mode, blur or flags.
	 */
	public SpriteRenderer()
	{
		resetAttributes();
	}


	/**
	 * Corners are taken at twice the scaled half-size and rotated with the GameScreen trig values.
	 * The later shift by 16 undoes both the doubling and the 15-bit trig scale used with these
	 * values throughout the class, giving offsets from the image centre in pixels.
	 */
	private void computeRotatedBounds(int angle, int scaleX, int scaleY)
	{
		int sin = GameScreen.sineValue(angle);
		int cos = GameScreen.cosineValue(angle);
		int w = this.width;
		int h = this.height;
		int left;
		int right = (left = -w * scaleX >> 10) + ((w << 1) * scaleX >> 10);
		int top;
		int bottom = (top = -h * scaleY >> 10) + ((h << 1) * scaleY >> 10);
		cornerX[0] = left * cos - top * sin;
		cornerY[0] = top * cos + left * sin;
		cornerX[1] = right * cos - top * sin;
		cornerY[1] = top * cos + right * sin;
		cornerX[2] = right * cos - bottom * sin;
		cornerY[2] = bottom * cos + right * sin;
		cornerX[3] = left * cos - bottom * sin;
		cornerY[3] = bottom * cos + left * sin;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int corner = 4;
		while (--corner >= 0)
		{
			if (cornerX[corner] > maxX)
			{
				maxX = cornerX[corner];
			}
			if (cornerX[corner] < minX)
			{
				minX = cornerX[corner];
			}
			if (cornerY[corner] > maxY)
			{
				maxY = cornerY[corner];
			}
			if (cornerY[corner] < minY)
			{
				minY = cornerY[corner];
			}
		}
		// Floor the extremes and add one to each end so the box covers the pixel holding the
		// maximum corner; for example, corners at -5 and 5 give a start of -5 and a width of 11.
		int startX = minX >> 16;
		int startY = minY >> 16;
		int endX = maxX >> 16;
		int endY = maxY >> 16;
		endX++;
		endY++;
		boundsWidth = endX - startX;
		if (boundsWidth == 0)
		{
			boundsWidth = 1;
		}
		boundsHeight = endY - startY;
		if (boundsHeight == 0)
		{
			boundsHeight = 1;
		}
		boundsX = startX;
		boundsY = startY;
	}

	/**
	 * ORs a linear alpha ramp of the given colour into length pixels, rising when positive and
	 * falling otherwise; OR can only add alpha bits to what is already there. A span of 3 gives
	 * alphas 63, 127, 191 rising or 192, 128, 64 falling, and a single pixel gets half alpha.
	 */
	private static void blendSpan(int[] pixels, int offset, int length, int color, boolean positive)
	{
		int rgb = color & 0xFFFFFF;
		if (length == 1)
		{
			pixels[offset] |= (0x80000000 | rgb);
			return;
		}


		int blendAlpha = 0xFFFF / (length + 1);
		int alpha = 0;
		if (!positive)
		{
			alpha = 0xFFFF;
			blendAlpha = -blendAlpha;
		}

		int value = alpha + blendAlpha;
		int end = length + offset;
		while (offset < end)
		{
			pixels[offset++] |= (value >> 8 << 24 | rgb);
			value += blendAlpha;
		}
	}

	public final int getBlurX()
	{
		return attributes[10];
	}

	public final int getBlurY()
	{
		return attributes[11];
	}

	/**
	 * Draws the image array source with its top-left offset by cropOff from the translation in
	 * attributes 7 and 8. flip is a bit set: 1 mirrors horizontally, 2 vertically, 8 turns 180
	 * degrees, and 4 and 16 turn a quarter turn clockwise and counter-clockwise.
	 */
	public final void renderImage(Object[] source, int cropOffX, int cropOffY, int flip, int reserved)
	{
		// The fast path applies only with the default tint, unit scale, no rotation, no blend mode
		// and blur radii of at most 1.
		if (getTint() == -8355712 && attributes[3] == 1024 && attributes[4] == 1024 && attributes[2] == 0 && attributes[9] == 0 && attributes[10] <= 1 && attributes[11] <= 1)
		{
			// Untransformed images are drawn directly by the graphics context.
			Image image = (Image)source[2];
			int drawX = cropOffX + attributes[7];
			int drawY = cropOffY + attributes[8];
			boolean clipped = AnimationPlayer.hasClip(source);
			if (flip != 0)
			{
				// Flip bits become MIDP Sprite transform codes for drawRegion: bit 1 alone gives
				// the mirror code 2, bit 2 alone gives 1, and both give 3, the 180-degree code.
				int transform = 0;
				if ((flip & 1) != 0)
				{
					transform = 2;
				}
				if ((flip & 2) != 0)
				{
					transform |= 1;
				}
				if ((flip & 4) != 0)
				{
					transform |= 5;
				}
				else if ((flip & 8) != 0)
				{
					transform = 3;
				}
				else if ((flip & 16) != 0)
				{
					transform |= 6;
				}
				// Without clip data the full clip size from AnimationPlayer is drawn; with it, the
				// width and height at indexes 2 and 3 of source[4] are used.
				if (!clipped)
				{
					graphics.drawRegion(image, 0, 0, AnimationPlayer.getClipWidth(source), AnimationPlayer.getClipHeight(source), transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					return;
				}
				graphics.drawRegion(image, 0, 0, ((int[])source[4])[2], ((int[])source[4])[3], transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			// With clip data, the Graphics clip is narrowed to the image region for the draw and
			// restored afterwards; the draw is skipped when the region lies wholly outside the
			// current clip.
			if (clipped)
			{
				clipX = graphics.getClipX();
				clipY = graphics.getClipY();
				clipWidth = graphics.getClipWidth();
				clipHeight = graphics.getClipHeight();
				int regionWidth;
				int regionHeight;
				if ((flip & 4) == 0 && (flip & 16) == 0)
				{
					regionWidth = ((int[])source[4])[2];
					regionHeight = ((int[])source[4])[3];
				}
				else
				{
					regionWidth = ((int[])source[4])[3];
					regionHeight = ((int[])source[4])[2];
				}
				if (drawX + regionWidth <= clipX || drawY + regionHeight <= clipY || drawX >= clipX + clipWidth || drawY >= clipY + clipHeight)
				{
					return;
				}
				graphics.clipRect(drawX, drawY, regionWidth, regionHeight);
			}
			if (flip == 0)
			{
				graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
			if (clipped)
			{
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			return;
		}

		// Compare every attribute except the colour in slot 12 with the snapshot stored at this
		// image's last draw; any difference, including translation, forces the cached stages to be
		// rebuilt.
		boolean refreshCache = true;
		int[] snapshot;
		if ((snapshot = (int[])source[3]) != null)
		{
			refreshCache = false;
			int index = 13;
			while (--index >= 0)
			{
				if (index != 12 && snapshot[index] != attributes[index])
				{
					refreshCache = true;
					break;
				}
			}
		}
		int[][] cache;
		// Per-image cache of five pixel arrays: 0 flipped source, 1 tinted, 2 rotated or scaled, 3
		// blurred, 4 blur sums.
		if ((cache = (int[][])source[1]) == null)
		{
			cache = new int[5][];
			source[1] = cache;
		}
		width = AnimationPlayer.getClipWidth(source);
		height = AnimationPlayer.getClipHeight(source);
		// Source pixels are re-read on the first draw, after the image was used as a render target
		// (which bumps slot 5 of its snapshot), or when the flip bits change.
		if (snapshot == null || snapshot[5] != 0 || flip != snapshot[6])
		{
			refreshCache = true;
			ensureBuffer(0, width * height, false, cache);
			int[] srcBuff = cache[0];
			AnimationPlayer.readPixels(source, srcBuff, 0, width, 0, 0, width, height);
			// For mutable images, pixels equal to the key colour written by fillBackground become
			// fully transparent zero.
			if (((Image)source[2]).isMutable())
			{
				int transparent = getKeyColor();
				int index = width * height;
				while (--index >= 0)
				{
					if (srcBuff[index] == transparent)
					{
						srcBuff[index] = 0;
					}
				}
			}
			int cols = width;
			int rows = height;
			// Apply the mirror and rotation flags to the copied pixels.
			if (flip != 0)
			{
				// Both mirror bits together equal a 180-degree turn, done by reversing the whole
				// buffer end to end.
				if ((flip & 3) == 3)
				{
					int front = 0;
					int half = cols * rows >> 1;
					int back = cols * rows - 1;
					while (back >= half)
					{
						int temp = srcBuff[back];
						srcBuff[back--] = srcBuff[front];
						srcBuff[front++] = temp;
					}
				}
				else if ((flip & 1) != 0)
				{
					// Horizontal mirror: swap pixels from each row's ends toward its middle; an
					// odd middle pixel stays put.
					int half = cols >> 1;
					int pos = 0;
					int row = rows;
					while (--row >= 0)
					{
						int back = pos + cols - 1;
						int end = pos + half;
						while (pos < end)
						{
							int temp = srcBuff[pos];
							srcBuff[pos++] = srcBuff[back];
							srcBuff[back--] = temp;
						}
						pos += cols - half;
					}
				}
				else if ((flip & 2) != 0)
				{
					// Vertical mirror: for each column, swap top and bottom pixels toward the
					// middle row.
					int lastRow = (rows - 1) * cols;
					int halfSpan = (rows >> 1) * cols;
					int col = cols;
					while (--col >= 0)
					{
						int top = col;
						int bottom = lastRow + col;
						int end = top + halfSpan;
						while (top < end)
						{
							int temp = srcBuff[top];
							srcBuff[top] = srcBuff[bottom];
							srcBuff[bottom] = temp;
							top += cols;
							bottom -= cols;
						}
					}
				}
				// Bit 8 reverses the buffer once more, after any mirroring above.
				if ((flip & 8) != 0)
				{
					int front = 0;
					int half = cols * rows >> 1;
					int back = cols * rows - 1;
					while (back >= half)
					{
						int temp = srcBuff[back];
						srcBuff[back--] = srcBuff[front];
						srcBuff[front++] = temp;
					}
				}
				else if ((flip & 4) != 0 || (flip & 16) != 0)
				{
					// Quarter turns move every pixel to a different place, so the pixels are first
					// copied into the shared slot 0.
					ensureBuffer(0, cols * rows, true, tempBuffers);
					int[] copy = tempBuffers[0];
					int index = cols * rows;
					while (--index >= 0)
					{
						copy[index] = srcBuff[index];
					}
					int pos = 0;
					// Bit 4 reads each column from bottom to top into an output row, turning the
					// image clockwise on screen; bit 16 reads columns from last to first, top to
					// bottom, turning it counter-clockwise.
					if ((flip & 4) != 0)
					{
						for (int col = 0; col < cols; col++)
						{
							int from = (rows - 1) * cols + col;
							int row = rows;
							while (--row >= 0)
							{
								srcBuff[pos++] = copy[from];
								from -= cols;
							}
						}
					}
					else
					{
						int col = cols;
						while (--col >= 0)
						{
							int from = col;
							int row = rows;
							while (--row >= 0)
							{
								srcBuff[pos++] = copy[from];
								from += cols;
							}
						}
					}
				}
			}
		}
		// After a quarter turn the cached pixels are height wide, so the dimensions swap; this
		// runs on every call, cached or not, because width and height were just reset from the
		// clip.
		if ((flip & 4) != 0 || (flip & 16) != 0)
		{
			int tmpWidth = width;
			width = height;
			height = tmpWidth;
		}
		int outW = width;
		int scaleX = attributes[3];
		int scaleY = attributes[4];
		int scaledW;
		// Scale is 10-bit fixed point with 1024 meaning 1.0; nothing is drawn when either scaled
		// size falls below one pixel, for example a 3-pixel width at scale 300 gives 0.
		if ((scaledW = outW * scaleX >> 10) < 1)
		{
			return;
		}
		int outH;
		int scaledH;
		if ((scaledH = (outH = height) * scaleY >> 10) < 1)
		{
			return;
		}
		int rotation = attributes[2];
		int tint = attributes[0];
		// Tinting reruns when anything earlier changed or the tint differs from the snapshot, and
		// it always marks the later stages for rebuild.
		if (refreshCache || snapshot == null || tint != snapshot[0])
		{
			if (tint != -8355712)
			{
				int[] dstBuffer = cache[0];
				ensureBuffer(1, width * height, false, cache);
				int[] dstBuff = cache[1];
				int col = tint & 0xFF000000;
				int red;
				// Each tint channel becomes a signed offset of twice its distance from the middle
				// value: a channel of 0xC0 adds 128 and 0x00 subtracts 256, while the top value
				// 0xFF, which would give 254, is snapped to a full 255.
				if ((red = (tint & 0xFF0000) - 8388608 << 1) == 16646144)
				{
					red = 16711680;
				}
				int green;
				if ((green = (tint & 0xFF00) - 32768 << 1) == 65024)
				{
					green = 65280;
				}
				int blue;
				if ((blue = (tint & 255) - 128 << 1) == 254)
				{
					blue = 255;
				}
				// For mutable images, transparent pixels stay zero and every other pixel takes the
				// tint's alpha; channel offsets are added and clamped to 0..255 unless all three
				// are zero.
				if (((Image)source[2]).isMutable())
				{
					if (red == 0 && green == 0 && blue == 0)
					{
						int index = width * height;
						while (--index >= 0)
						{
							int srcPix;
							if (((srcPix = dstBuffer[index]) & 0xFF000000) == 0)
							{
								dstBuff[index] = 0;
							}
							else
							{
								dstBuff[index] = col | srcPix & 0xFFFFFF;
							}
						}
					}
					else
					{
						int index = width * height;
						while (--index >= 0)
						{
							int srcPix;
							if (((srcPix = dstBuffer[index]) & 0xFF000000) == 0)
							{
								dstBuff[index] = 0;
							}
							else
							{
								int r;
								if ((r = (srcPix & 16711680) + red) > 16711680)
								{
									r = 16711680;
								}
								else if (r < 0)
								{
									r = 0;
								}
								int g;
								if ((g = (srcPix & 65280) + green) > 65280)
								{
									g = 65280;
								}
								else if (g < 0)
								{
									g = 0;
								}
								int b;
								if ((b = (srcPix & 255) + blue) > 255)
								{
									b = 255;
								}
								else if (b < 0)
								{
									b = 0;
								}
								dstBuff[index] = col | r | g | b;
							}
						}
					}
				}
				else if (col == 0xFF000000)
				{
					int index = width * height;
					while (--index >= 0)
					{
						int srcPix;
						int r;
						if ((r = ((srcPix = dstBuffer[index]) & 16711680) + red) > 16711680)
						{
							r = 16711680;
						}
						else if (r < 0)
						{
							r = 0;
						}
						int g;
						if ((g = (srcPix & 65280) + green) > 65280)
						{
							g = 65280;
						}
						else if (g < 0)
						{
							g = 0;
						}
						int b;
						if ((b = (srcPix & 255) + blue) > 255)
						{
							b = 255;
						}
						else if (b < 0)
						{
							b = 0;
						}
						dstBuff[index] = srcPix & 0xFF000000 | r | g | b;
					}
				}
				else
				{
					// Otherwise the tint alpha scales each pixel's alpha: alphaScale is the tint
					// alpha moved to bits 16-23, so the product lands in the top byte; a tint
					// alpha of 128 turns an opaque pixel into alpha 127.
					int alphaScale = col >>> 8;
					if (red == 0 && green == 0 && blue == 0)
					{
						int index = width * height;
						while (--index >= 0)
						{
							int srcPix = dstBuffer[index];
							dstBuff[index] = (srcPix >>> 24) * alphaScale & 0xFF000000 | srcPix & 0xFFFFFF;
						}
					}
					else
					{
						int index = width * height;
						while (--index >= 0)
						{
							int srcPix;
							int r;
							if ((r = ((srcPix = dstBuffer[index]) & 16711680) + red) > 16711680)
							{
								r = 16711680;
							}
							else if (r < 0)
							{
								r = 0;
							}
							int g;
							if ((g = (srcPix & 65280) + green) > 65280)
							{
								g = 65280;
							}
							else if (g < 0)
							{
								g = 0;
							}
							int b;
							if ((b = (srcPix & 255) + blue) > 255)
							{
								b = 255;
							}
							else if (b < 0)
							{
								b = 0;
							}
							dstBuff[index] = (srcPix >>> 24) * alphaScale & 0xFF000000 | r | g | b;
						}
					}
				}
			}
			refreshCache = true;
		}
		int[] srcBuff = getSourcePixels(cache);
		// A rotation or scale different from the snapshot, or no snapshot at all, forces
		// resampling.
		if (snapshot != null)
		{
			if (rotation != snapshot[2] || scaleX != snapshot[3] || scaleY != snapshot[4])
			{
				refreshCache = true;
			}
		}
		else
		{
			refreshCache = true;
		}
		if (rotation != 0)
		{
			if (refreshCache)
			{
				// Corner arrays are needed only for rotation, so they are created on the first
				// rotated resample.
				if (cornerY == null)
				{
					cornerX = new int[4];
					cornerY = new int[4];
				}
				int[] rotSrc = getSourcePixels(cache);
				int rotSrcW = width;
				int rotSrcH = height;
				computeRotatedBounds(rotation, scaleX, scaleY);
				ensureBuffer(2, boundsWidth * boundsHeight, true, cache);
				int[] rotated = cache[2];
				int rowLength = boundsWidth;
				// Inverse mapping rotates each output pixel back by -rotation into the source.
				// Source coordinates carry 15 fraction bits, and dividing the trig values by the
				// scale makes one output step cover 1/scale source pixels.
				int sin = GameScreen.sineValue(-rotation);
				int cos = GameScreen.cosineValue(-rotation);
				int rowStepU = (sin << 10) / scaleX;
				int stepV = (sin << 10) / scaleY;
				int stepU = (cos << 10) / scaleX;
				int rowStepV = (cos << 10) / scaleY;
				// Start at the box's top-left, then add half the source size (W<<14 is W/2 in
				// 15-bit units) so the rotation pivots on the image centre.
				int rowU = boundsX * stepU - boundsY * rowStepU + (rotSrcW << 14);
				int rowV = boundsY * rowStepV + boundsX * stepV + (rotSrcH << 14);
				boolean smooth;
				// With smoothing, coordinates down to minus half a pixel are still sampled so
				// sampleBilinear can fade the edge; without it the valid range starts at zero.
				int minCoord = (smooth = hasFlag(1)) ? -32768 : 0;
				int pos = 0;
				int row = boundsHeight;
				while (--row >= 0)
				{
					int u = rowU;
					int v = rowV;
					rowU -= rowStepU;
					rowV += rowStepV;
					int skipStart = 0;
					int skipEnd = 0;
					// Skip the leading and trailing pixels that fall outside the source.
					for (int axis = 0; axis < 2; axis++)
					{
						int lead = 0;
						int trail = 0;
						int coord = u;
						int step = stepU;
						int size = rotSrcW;
						if (axis == 1)
						{
							coord = v;
							step = stepV;
							size = rotSrcH;
						}
						// For one axis, lead counts output pixels before the coordinate enters the
						// valid range and trail counts those after it leaves; if the coordinate
						// starts outside and moves away, the whole row is skipped. Example: coord
						// -65536, step 32768 and minimum 0 give a lead of 2.
						int maxCoord = size << 15;
						if (coord < minCoord)
						{
							lead = rowLength;
							if (step > 0)
							{
								lead = -(coord - minCoord) / step;
								if (coord + lead * step < minCoord)
								{
									lead++;
								}
							}
						}
						else if (coord >= maxCoord)
						{
							lead = rowLength;
							if (step < 0)
							{
								lead = (coord - maxCoord) / -step;
								if (coord + lead * step >= maxCoord)
								{
									lead++;
								}
							}
						}
						int last;
						if ((last = coord + (rowLength * step - step)) < minCoord)
						{
							trail = rowLength;
							if (step < 0)
							{
								trail = (last - minCoord) / step;
								if (last - trail * step < minCoord)
								{
									trail++;
								}
							}
						}
						else if (last >= maxCoord)
						{
							trail = rowLength;
							if (step > 0)
							{
								trail = (last - maxCoord) / step;
								if (last - trail * step >= maxCoord)
								{
									trail++;
								}
							}
						}
						if (trail > skipEnd)
						{
							skipEnd = trail;
							if (trail >= rowLength)
							{
								skipEnd = rowLength;
								break;
							}
						}
						if (lead > skipStart)
						{
							skipStart = lead;
							if (lead >= rowLength)
							{
								skipStart = rowLength;
								break;
							}
						}
					}
					// When the skips cover the whole row it is written fully transparent;
					// otherwise sampling starts after the leading skip.
					if (skipStart + skipEnd >= rowLength)
					{
						skipStart = 0;
						skipEnd = rowLength;
					}
					else if (skipStart != 0)
					{
						u += skipStart * stepU;
						v += skipStart * stepV;
					}
					int rowEnd = pos + rowLength;
					int drawStart = skipStart + pos;
					int drawEnd = rowEnd - skipEnd;
					while (pos < drawStart)
					{
						rotated[pos++] = 0;
					}
					if (!smooth)
					{
						while (pos < drawEnd)
						{
							// Nearest sample: drop the 15 fraction bits of each coordinate.
							rotated[pos++] = rotSrc[(u >> 15) + (v >> 15) * rotSrcW];
							u += stepU;
							v += stepV;
						}
					}
					else
					{
						while (pos < drawEnd)
						{
							// Shifting by 7 turns the 15-bit coordinates into the 8.8 form that
							// sampleBilinear expects.
							rotated[pos++] = sampleBilinear(rotSrc, u >> 7, v >> 7, rotSrcW, rotSrcH);
							u += stepU;
							v += stepV;
						}
					}
					while (pos < rowEnd)
					{
						rotated[pos++] = 0;
					}
				}
			}
			else
			{
				// Cached rotated pixels are reused, but the box origin and size must still be
				// recomputed because those fields are overwritten by every rotated draw.
				computeRotatedBounds(rotation, scaleX, scaleY);
			}
			int sin = GameScreen.sineValue(rotation);
			int cos = GameScreen.cosineValue(rotation);
			// Place the rotated box so the rotation pivots on the translation point: offX is minus
			// twice the scaled vector from that point to the image centre, which is rotated,
			// halved by the shift of 16 and offset by half the box size.
			int offX = ((-cropOffX << 1) - width) * scaleX >> 10;
			int offY = ((-cropOffY << 1) - height) * scaleY >> 10;
			outW = boundsWidth;
			outH = boundsHeight;
			cropOffX = -(offX * cos - offY * sin + (outW << 15) >> 16);
			cropOffY = -(offY * cos + offX * sin + (outH << 15) >> 16);
			srcBuff = cache[2];
		}
		else if (scaleX != 1024 || scaleY != 1024)
		{
			ensureBuffer(2, scaledW * scaledH, true, cache);
			int[] retBuff = cache[2];
			if (refreshCache)
			{
				// Source step per output pixel in 10-bit fixed point; an outW of 10 scaled to 20
				// gives 512, half a source pixel per output pixel.
				int rowMultiplier = (outW << 10) / scaledW;
				int columnCounter = (outH << 10) / scaledH;
				int rowCounter = 0;
				int rowIndex = 0;
				if (!hasFlag(1))
				{
					// Each row starts at the source row selected by rowCounter and walks across by
					// rowMultiplier; while more than eight columns remain, nine pixels are written
					// per pass and column drops by eight more.
					int row = scaledH;
					while (--row >= 0)
					{
						int rowValue = (rowCounter >> 10) * outW << 10;
						int column = scaledW;
						while (--column >= 0)
						{
							retBuff[rowIndex++] = srcBuff[rowValue >> 10];
							rowValue += rowMultiplier;
							if (column > 8)
							{
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								retBuff[rowIndex++] = srcBuff[rowValue >> 10];
								rowValue += rowMultiplier;
								column -= 8;
							}
						}
						rowCounter += columnCounter;
					}
				}
				else
				{
					int row = scaledH;
					while (--row >= 0)
					{
						int columnIndex = 0;
						// Smooth scaling shifts the 10-bit counters right by 2 to get the 8.8
						// coordinates sampleBilinear takes.
						int columnValue = rowCounter >> 2;
						int column = scaledW;
						while (--column >= 0)
						{
							retBuff[rowIndex++] = sampleBilinear(srcBuff, columnIndex >> 2, columnValue, outW, outH);
							columnIndex += rowMultiplier;
						}
						rowCounter += columnCounter;
					}
				}
			}
			srcBuff = retBuff;
			outW = scaledW;
			outH = scaledH;
			cropOffX = cropOffX * scaleX >> 10;
			cropOffY = cropOffY * scaleY >> 10;
		}
		// Radii of 0 or 1 skip blurring; when only one radius exceeds 1, the other is raised to 1.
		if (attributes[10] > 1 || attributes[11] > 1)
		{
			if (refreshCache)
			{
				int radiusX = attributes[10];
				int radiusY = attributes[11];
				if (radiusX < 1)
				{
					radiusX = 1;
				}
				if (radiusY < 1)
				{
					radiusY = 1;
				}
				int count = outW * outH;
				ensureBuffer(3, count, true, cache);
				ensureBuffer(4, count, true, cache);
				int[] blurred = cache[3];
				int[] sums = cache[4];
				// scale is 65536 divided by the box area, so sum*scale>>16 approximates the mean;
				// radii of 2 and 2 give a 5x5 box and a scale of 2621.
				int scale = 65536 / (((radiusX << 1) + 1) * ((radiusY << 1) + 1));
				int index = count;
				// blurred is cleared because each channel is ORed in at its own shift.
				while (--index >= 0)
				{
					blurred[index] = 0;
				}
				// Box blur each 8-bit channel using a summed-area table.
				for (int shift = 0; shift <= 24; shift += 8)
				{
					// For one channel, sums holds the running total of all pixels above and left
					// of each position, built row by row from the previous row and previous
					// column.
					sums[0] = srcBuff[0] >>> shift & 255;
					int pos = 1;
					int end = outW;
					for (; pos < end; pos++)
					{
						sums[pos] = (srcBuff[pos] >>> shift & 255) + sums[pos - 1];
					}
					int row = outH;
					while (--row >= 1)
					{
						sums[pos] = (srcBuff[pos] >>> shift & 255) + sums[pos - outW];
						pos++;
						int rowEnd = pos + outW - 1;
						for (; pos < rowEnd; pos++)
						{
							sums[pos] = (srcBuff[pos] >>> shift & 255) + sums[pos - 1] - sums[pos - outW - 1] + sums[pos - outW];
						}
					}
					int out = 0;
					// Window rows and columns are clamped to the image, and four table lookups
					// give the window total.
					for (int y = 0; y < outH; y++)
					{
						int top;
						if ((top = y - radiusY) < 0)
						{
							top = 0;
						}
						int bottom;
						if ((bottom = y + radiusY) >= outH)
						{
							bottom = outH - 1;
						}
						int topRow = top * outW;
						int bottomRow = bottom * outW;
						for (int x = 0; x < outW; x++)
						{
							int left;
							if ((left = x - radiusX) < 0)
							{
								left = 0;
							}
							int right;
							if ((right = x + radiusX) >= outW)
							{
								right = outW - 1;
							}
							int sum = sums[right + bottomRow] + sums[left + topRow] - sums[left + bottomRow] - sums[right + topRow];
							blurred[out++] |= sum * scale >> 16 << shift;
						}
					}
				}
				srcBuff = blurred;
			}
			else
			{
				srcBuff = cache[3];
			}
		}
		// Draw at the translation plus the offset produced by the rotation or scale stage.
		drawPixels(srcBuff, attributes[7] + cropOffX, attributes[8] + cropOffY, outW, outH);
		// Before the snapshot is stored, slot 5 is zeroed and slot 6 takes flip, so the next draw
		// sees no pending target change and can compare flips.
		attributes[5] = 0;
		attributes[6] = flip;
		int[] current = attributes;
		if (current != null)
		{
			int length = current.length;
			// The snapshot array is created once per image and overwritten on every draw.
			if (source[3] == null)
			{
				source[3] = new int[length];
			}
			int index = length;
			while (--index >= 0)
			{
				((int[])source[3])[index] = current[index];
			}
		}
		else
		{
			source[3] = null;
		}
	}

	/**
	 * Draws a width by height ARGB buffer at xPos, yPos after clipping it to the current Graphics
	 * clip, whose start is clamped at zero; the scan length stays the full width, so the offset
	 * picks the first visible pixel. Nothing is drawn for empty sizes or when the clip ends at or
	 * before zero.
	 */
	private void drawPixels(int[] pixels, int xPos, int yPos, int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}
		int clipStartX;
		int clipEndX;
		if ((clipEndX = (clipStartX = graphics.getClipX()) + graphics.getClipWidth()) <= 0)
		{
			return;
		}
		int clipStartY;
		int clipEndY;
		if ((clipEndY = (clipStartY = graphics.getClipY()) + graphics.getClipHeight()) <= 0)
		{
			return;
		}
		if (clipStartY < 0)
		{
			clipStartY = 0;
		}
		if (clipStartX < 0)
		{
			clipStartX = 0;
		}
		if (xPos >= clipEndX || yPos >= clipEndY || xPos + width <= clipStartX || yPos + height <= clipStartY)
		{
			return;
		}
		int bufferOffset = 0;
		int bufferRow = 0;
		int bufferWidth = width;
		int bufferHeight = height;
		if (xPos + width > clipEndX)
		{
			bufferWidth -= (xPos + width - clipEndX);
		}
		// Clipping on the left moves the buffer start right by the hidden columns; for example,
		// xPos -3 with a clip start of 0 skips 3 columns and narrows the draw by 3.
		if (xPos < clipStartX)
		{

			bufferOffset -= (xPos - clipStartX);
			bufferWidth += xPos - clipStartX;
			xPos = clipStartX;
		}
		if (yPos + height > clipEndY)
		{
			bufferHeight -= (yPos + height - clipEndY);
		}
		// bufferRow counts the rows hidden above the clip, in the same way.
		if (yPos < clipStartY)
		{
			bufferRow -= (yPos - clipStartY);
			bufferHeight += yPos - clipStartY;
			yPos = clipStartY;
		}
		int mode;
		// Mode 0 draws with alpha processing; the other modes need a render target to read back
		// and do nothing without one.
		if ((mode = attributes[9]) == 0)
		{
			graphics.drawRGB(pixels, bufferRow * width + bufferOffset, width, xPos, yPos, bufferWidth, bufferHeight, true);
			return;
		}
		if (target == null)
		{
			return;
		}
		// The destination area is read back into shared slot 2 at the same offset and stride, so
		// each index matches the source pixel with that index.
		ensureBuffer(2, width * height, true, tempBuffers);
		int[] resultPixels = tempBuffers[2];
		AnimationPlayer.readPixels(target, resultPixels, bufferRow * width + bufferOffset, width, xPos, yPos, bufferWidth, bufferHeight);
		if (mode == 1)
		{
			// Additive blending.
			int index = width * height;
			while (--index >= 0)
			{
				int dst = resultPixels[index];
				int src;
				int alpha = (src = pixels[index]) >>> 24;
				// Red and blue are scaled by alpha in one multiply through the 0xFF00FF mask, with
				// green handled separately; a red of 200 at alpha 128 adds 100, clamped to 255.
				int redBlue = (src & 16711935) * alpha >> 8;
				int r;
				if ((r = (dst & 16711680) + (redBlue & 16711680)) > 16711680)
				{
					r = 16711680;
				}
				int g;
				if ((g = (dst & 65280) + ((src & 65280) * alpha >> 8 & 65280)) > 65280)
				{
					g = 65280;
				}
				int b;
				if ((b = (dst & 255) + (redBlue & 255)) > 255)
				{
					b = 255;
				}
				// Results carry no alpha and are drawn with alpha processing off, so the blended
				// area replaces the destination.
				resultPixels[index] = r | g | b;
			}
		}
		else
		{
			// Subtractive blending.
			int index = width * height;
			while (--index >= 0)
			{
				int dst = resultPixels[index];
				int src;
				int alpha = (src = pixels[index]) >>> 24;
				int redBlue = (src & 16711935) * alpha >> 8;
				int r;
				// Subtraction clamps each channel at zero.
				if ((r = (dst & 16711680) - (redBlue & 16711680)) < 0)
				{
					r = 0;
				}
				int g;
				if ((g = (dst & 65280) - ((src & 65280) * alpha >> 8 & 65280)) < 0)
				{
					g = 0;
				}
				int b;
				if ((b = (dst & 255) - (redBlue & 255)) < 0)
				{
					b = 0;
				}
				resultPixels[index] = r | g | b;
			}

		}
		graphics.drawRGB(resultPixels, bufferRow * width + bufferOffset, width, xPos, yPos, bufferWidth, bufferHeight, false);
	}

	public final int getRotation()
	{
		return attributes[2];
	}

	public final int getTint()
	{
		return attributes[0];
	}

	public final int getScaleX()
	{
		return attributes[3];
	}

	public final int getScaleY()
	{
		return attributes[4];
	}

	public final int getMode()
	{
		return attributes[9];
	}

	/**
	 * Resets tint, rotation, scale, blend mode, blur and flags; translation, colour and slots 5
	 * and 6 keep their values.
	 */
	public final void resetAttributes()
	{
		attributes[0] = -8355712;
		attributes[2] = 0;
		attributes[3] = 1024;
		attributes[4] = 1024;
		attributes[9] = 0;
		attributes[10] = 0;
		attributes[11] = 0;
		attributes[1] = 0;
	}

	/**
	 * Fills a rectangle given in local coordinates with the colour in slot 12; a colour with zero
	 * alpha draws nothing. With rotation, the four corners are scaled, rotated about the local
	 * origin, translated and scan-converted, and antialiased into a buffer when flag 2 is set;
	 * without rotation the rectangle is only scaled and translated.
	 */
	public final void fillTransformedRect(int xPos, int yPos, int width, int height)
	{
		int color;
		int alpha;
		if ((alpha = (color = attributes[12]) >>> 24) == 0)
		{
			return;
		}
		if (attributes[2] != 0)
		{
			ensureBuffer(0, 8, false, tempBuffers);
			int[] transform = tempBuffers[0];
			// Corners in order around the rectangle, including the last column and row.
			transform[0] = xPos;
			transform[1] = yPos;
			transform[2] = xPos + width - 1;
			transform[3] = yPos;
			transform[4] = transform[2];
			transform[5] = yPos + height - 1;
			transform[6] = xPos;
			transform[7] = transform[5];
			int scaleX = attributes[3];
			int scaleY = attributes[4];
			int offX = attributes[7];
			int offY = attributes[8];
			if (transformedX == null || transformedX.length < 4)
			{
				transformedX = new int[4];
				transformedY = new int[4];
			}
			int rotation;
			int sin = GameScreen.sineValue(rotation = attributes[2]);
			int cos = GameScreen.cosineValue(rotation);
			int vertex = 0;
			for (int i = 0; i < 4; i++)
			{
				int scaledX = transform[vertex++] * scaleX >> 10;
				int scaledY = transform[vertex++] * scaleY >> 10;
				// Rotation uses the same 15-bit trig scale as drawLine.
				transformedX[i] = (scaledX * cos - scaledY * sin >> 15) + offX;
				transformedY[i] = (scaledY * cos + scaledX * sin >> 15) + offY;
			}
			boolean filters = hasFlag(2);
			if (activeEdges == null || 4 > activeEdges.length)
			{
				activeEdges = new int[4];
				edgeTop = new int[4];
				edgeBottom = new int[4];
				edgeX = new int[4];
				edgeStep = new int[4];
				scanlines = new int[4];
			}
			if (filters && (spanEnds == null || 4 > spanEnds.length))
			{
				spanEnds = new int[4];
			}
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			int filterWidth = 0;
			int filterHeight = 0;
			int filterColour;
			// Antialiased filling writes an opaque version of the colour into a buffer covering
			// the corners' bounding box, with coordinates relative to its top-left; the final
			// drawPixels places the buffer at minX, minY.
			if (filters)
			{
				filterColour = attributes[12] | 0xFF000000;
			}
			else
			{
				filterColour = 0;
			}
			int[] filterPixels = null;
			if (filters)
			{
				for (int j = 0; j < 4; j++)
				{
					int value;
					if ((value = transformedX[j]) > maxX)
					{
						maxX = value;
					}
					if (value < minX)
					{
						minX = value;
					}
					if ((value = transformedY[j]) > maxY)
					{
						maxY = value;
					}
					if (value < minY)
					{
						minY = value;
					}
				}
				filterHeight = maxY - minY + 1;
				ensureBuffer(0, (filterWidth = maxX - minX + 1) * filterHeight, true, tempBuffers);
				filterPixels = tempBuffers[0];
			}

			for (int i = 0; i < 4; i++)
			{
				if (filters)
				{
					// Edge x positions are 16.16 fixed point.
					edgeX[i] = transformedX[i] - minX << 16;
					edgeTop[i] = transformedY[i] - minY;
				}
				else
				{
					edgeX[i] = transformedX[i] << 16;
					edgeTop[i] = transformedY[i];
				}
			}

			// Edge i runs from corner i to the next corner, wrapping from the fourth back to the
			// first; edgeStep holds the end x for now.
			for (int i = 0; i < 4; i++)
			{
				int next;
				if ((next = i + 1) == 4)
				{
					next = 0;
				}
				edgeBottom[i] = edgeTop[next];
				edgeStep[i] = edgeX[next];
			}

			// Orient every edge downwards and collect the distinct corner rows.
			int rowCount = 0;
			for (int i = 0; i < 4; i++)
			{
				int dy;
				if ((dy = edgeBottom[i] - edgeTop[i]) != 0)
				{
					if (dy < 0)
					{
						int temp = edgeTop[i];
						edgeTop[i] = edgeBottom[i];
						edgeBottom[i] = temp;

						temp = edgeX[i];
						edgeX[i] = edgeStep[i];
						edgeStep[i] = temp;

						dy = -dy;
					}
					// Turn the end x into the x change per row; horizontal edges keep their end x
					// but are never active, because their top equals their bottom.
					edgeStep[i] -= edgeX[i];
					edgeStep[i] /= dy;
				}
				int top = edgeTop[i];
				int bottom = edgeBottom[i];
				boolean hasTop = false;
				boolean hasBottom = false;
				int j2 = rowCount;
				while (--j2 >= 0)
				{
					if (scanlines[j2] == top)
						hasTop = true;
					if (scanlines[j2] == bottom)
						hasBottom = true;
				}

				if (!hasTop)
				{
					scanlines[rowCount++] = top;
				}
				if (!hasBottom)
				{
					scanlines[rowCount++] = bottom;
				}
			}

			// Sort the distinct corner rows ascending; there are at most four because only corner
			// rows are collected.
			for (int i = 0; i < rowCount; i++)
			{
				for (int j2 = i + 1; j2 < rowCount; j2++)
				{
					if (scanlines[i] > scanlines[j2])
					{
						int k = scanlines[i];
						scanlines[i] = scanlines[j2];
						scanlines[j2] = k;
					}
				}
			}

			int y = scanlines[0];
			int nextRow = 1;
			int lastActive = -1;
			// Between consecutive corner rows the set of crossing edges stays fixed, so it is
			// rebuilt and sorted by x, then by step, once per band.
			do
			{
				int active = 0;
				int i3 = 4;
				while (--i3 >= 0)
				{
					if (edgeTop[i3] <= y && edgeBottom[i3] > y)
					{
						activeEdges[active++] = i3;
					}
				}
				// Antialiasing compares each span with the previous row's span ends, which are
				// forgotten whenever the number of active edges changes.
				if (filters && active != lastActive)
				{
					int n = active;
					while (--n >= 0)
					{
						spanEnds[n] = Integer.MAX_VALUE;
					}
					lastActive = active;
				}
				for (int i = 0; i < active; i++)
				{
					for (int j3 = i + 1; j3 < active; j3++)
					{
						int first = activeEdges[i];
						int firstX = edgeX[first];
						int second = activeEdges[j3];
						int secondX = edgeX[second];
						if (firstX > secondX || firstX == secondX && edgeStep[first] > edgeStep[second])
						{
							activeEdges[j3] = first;
							activeEdges[i] = second;
						}
					}
				}
				int stopY = scanlines[nextRow++];
				// A band ends before the next corner row, except the last band, which also covers
				// the bottom row.
				if (nextRow == rowCount)
				{
					stopY++;
				}
				for (; y < stopY; y++)
				{
					int prevEnd = Integer.MIN_VALUE;
					if (filters)
					{
						int p;
						int end = (p = y * filterWidth) + filterWidth;
						while (p < end)
						{
							filterPixels[p++] = 0;
						}
					}
					int slot = 0;
					while (slot < active)
					{
						int left = activeEdges[slot++];
						int leftX = edgeX[left];
						int right = activeEdges[slot++];
						int rightX = edgeX[right];
						// Round the 16.16 edge positions to the nearest pixel; the right end is
						// exclusive, and a span never starts before the previous span's end on the
						// same row.
						int startX = (leftX >> 16) + ((leftX & 65535) >> 15);
						int endX = (rightX >> 16) + ((rightX & 65535) >> 15) + 1;
						if (startX < prevEnd)
						{
							startX = prevEnd;
						}
						prevEnd = endX;
						if (filters)
						{
							int leftSlot = slot - 2;
							int rightSlot = slot - 1;
							int p;
							int end = (p = y * filterWidth + startX) + (endX - startX);
							while (p < end)
							{
								filterPixels[p++] = filterColour;
							}

							// When an edge moved since the previous row, a ramp fills the step on
							// whichever row is shorter on that side, in the pixels just outside
							// its span, rising toward the span for left edges and falling away
							// from it for right edges.
							if (spanEnds[leftSlot] != Integer.MAX_VALUE)
							{
								int d;
								if ((d = startX - spanEnds[leftSlot]) < 0)
									blendSpan(filterPixels, (y - 1) * filterWidth + startX, -d, filterColour, true);
								else if (d > 0)
									blendSpan(filterPixels, y * filterWidth + spanEnds[leftSlot], d, filterColour, true);
							}
							if (spanEnds[rightSlot] != Integer.MAX_VALUE)
							{
								int d;
								if ((d = endX - spanEnds[rightSlot]) < 0)
									blendSpan(filterPixels, y * filterWidth + endX, -d, filterColour, false);
								else if (d > 0)
									blendSpan(filterPixels, (y - 1) * filterWidth + spanEnds[rightSlot], d, filterColour, false);
							}
							spanEnds[leftSlot] = startX;
							spanEnds[rightSlot] = endX;
						}
						else
						{
							// Without antialiasing each span is drawn directly with the Graphics
							// colour set by setColor.
							graphics.fillRect(startX, y, endX - startX, 1);
						}
						edgeX[left] += edgeStep[left];
						edgeX[right] += edgeStep[right];
					}
				}
			}
			while (nextRow < rowCount);
			if (filters)
				drawPixels(filterPixels, minX, minY, filterWidth, filterHeight);
			return;
		}
		// Unrotated: only scale and translation apply; opaque colours use fillRect, and others
		// fill a shared buffer and rely on the alpha processing in drawPixels.
		int scaleX = attributes[3];
		int scaleY = attributes[4];
		int rectX = (xPos * scaleX >> 10) + attributes[7];
		int rectY = (yPos * scaleY >> 10) + attributes[8];
		int rectWidth = width * scaleX >> 10;
		int rectHeight = height * scaleY >> 10;
		if (alpha == 255)
		{
			graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
			return;
		}
		int count = rectWidth * rectHeight;
		ensureBuffer(0, count, true, tempBuffers);
		int[] pixels = tempBuffers[0];
		while (--count >= 0)
		{
			pixels[count] = color;
		}
		drawPixels(pixels, rectX, rectY, rectWidth, rectHeight);
	}

	/**
	 * Slot 12 keeps the full ARGB colour for buffered drawing, while the Graphics receives it for
	 * direct fills and lines; MIDP Graphics ignores the alpha byte.
	 */
	public final void setColor(int color)
	{
		attributes[12] = color;
		graphics.setColor(color);
	}


	/**
	 * Uses the image array's Graphics as the destination and keeps the array for blend read-back;
	 * incrementing slot 5 of the image's snapshot makes the next renderImage of that image re-read
	 * its pixels. setGraphics runs first because it clears target.
	 */
	public final void setRenderTarget(Object[] source)
	{
		setGraphics((Graphics)source[0]);
		this.target = source;
		int[] cached;
		if ((cached = (int[])source[3]) != null)
		{
			cached[5]++;
		}
	}


	/**
	 * Drawing through a plain Graphics drops any render target, which turns off the blend modes.
	 */
	public final void setGraphics(Graphics g)
	{
		graphics = g;
		target = null;
	}

	/**
	 * The colour is drawn into a 1x1 mutable image and read back, so the stored value matches what
	 * getRGB returns for pixels that fillBackground filled on this device.
	 */
	private int getKeyColor()
	{
		if (keyColor == null)
		{
			int color = 0xFFFF00FF | 0xFF000000;
			keyColor = new int[1];
			keyGraphics = (keyImage = Image.createImage(1, 1)).getGraphics();
			keyGraphics.setColor(color);
			keyGraphics.fillRect(0, 0, 1, 1);
			keyImage.getRGB(keyColor, 0, 1, 0, 0, 1, 1);
		}
		return keyColor[0];
	}

	/**
	 * Translation is added after scale and rotation in every drawing method here.
	 */
	public final void setTranslation(int x, int y)
	{
		attributes[7] = x;
		attributes[8] = y;
	}

	public final int getTranslateX()
	{
		return attributes[7];
	}

	public final int getTranslateY()
	{
		return attributes[8];
	}

	/**
	 * Applies scale, rotation about the local origin and translation to both ends, then draws
	 * directly or, with flag 2, antialiased into a buffer.
	 */
	public final void drawLine(int xPos1, int yPos1, int xPos2, int yPos2)
	{
		int scaleX = attributes[3];
		int scaleY = attributes[4];
		int translateX = attributes[7];
		int translateY = attributes[8];
		if (scaleX != 1024 || scaleY != 1024)
		{
			xPos1 = xPos1 * scaleX >> 10;
			xPos2 = xPos2 * scaleX >> 10;
			yPos1 = yPos1 * scaleY >> 10;
			yPos2 = yPos2 * scaleY >> 10;
		}
		if (attributes[2] != 0)
		{
			int cos = GameScreen.cosineValue(attributes[2]);
			int sin = GameScreen.sineValue(attributes[2]);
			int rotated = xPos1 * cos - yPos1 * sin >> 15;
			yPos1 = yPos1 * cos + xPos1 * sin >> 15;
			xPos1 = rotated;
			rotated = xPos2 * cos - yPos2 * sin >> 15;
			yPos2 = yPos2 * cos + xPos2 * sin >> 15;
			xPos2 = rotated;
		}
		int startX = xPos1 + translateX;
		int endX = xPos2 + translateX;
		int startY = yPos1 + translateY;
		int endY = yPos2 + translateY;
		if (!hasFlag(2))
		{
			graphics.drawLine(startX, startY, endX, endY);
			return;
		}
		// Antialiased line drawn into a pixel buffer.
		int originX = startX;
		int originY = startY;
		int shiftX = 0;
		int shiftY = 0;
		// The buffer covers the line's extent plus a margin of a few pixels.
		int bufferWidth = Math.abs(endX - startX) + 3;
		int bufferHeight = Math.abs(endY - startY) + 3;
		ensureBuffer(3, bufferWidth * bufferHeight, true, tempBuffers);
		int[] buffer = tempBuffers[3];
		int color;
		int alpha;
		// Alpha 255 is raised to 256 so that full coverage reaches 255: 65535*256>>16 is 255,
		// where 255 would give 254.
		if ((alpha = (color = attributes[12]) >>> 24) == 255)
		{
			alpha = 256;
		}
		int rgb = color & 16777215;
		// X-major line: one pixel per column, with coverage split between two rows by the
		// fractional y.
		if (bufferWidth >= bufferHeight)
		{
			bufferWidth--;
			// Endpoints are swapped so x increases, and the buffer is anchored at the new start.
			if (endX < startX)
			{
				int temp = startX;
				startX = endX;
				endX = temp;
				temp = startY;
				startY = endY;
				endY = temp;
				originX = startX;
				originY = startY;
			}
			int slope = 0;
			int length;
			if ((length = endX - startX) != 0)
			{
				// slope is the change in y per column, in 16.16 fixed point.
				slope = (endY - startY << 16) / length;
			}
			int step = 0;
			// A falling line starts near the bottom of the buffer so its y position stays inside
			// it.
			if (slope < 0)
			{
				shiftY = bufferHeight - 2;
			}
			int pos = shiftY << 16;
			if (slope <= 65535)
			{
				pos += slope;
			}
			int startPos = pos;
			for (; step <= length; step++)
			{
				int index = step + (pos >> 16) * bufferWidth;
				int fraction = pos & 65535;
				// The upper row gets one minus the fraction of the coverage and the row below gets
				// the rest.
				buffer[index] = (65535 - fraction) * alpha >> 16 << 24 | rgb;
				if (fraction != 0)
				{
					buffer[index + bufferWidth] = fraction * alpha >> 16 << 24 | rgb;
				}
				pos += slope;
			}
			drawPixels(buffer, originX, originY - shiftY, bufferWidth, bufferHeight);
			// After drawing, the same pixels are zeroed again so slot 3 stays all zero for the
			// next line without clearing the whole buffer; the drawing above depends on that
			// all-zero state.
			int clearPos = startPos;
			for (int clearStep = 0; clearStep <= length; clearStep++)
			{
				int index = clearStep + (clearPos >> 16) * bufferWidth;
				buffer[index] = 0;
				buffer[index + bufferWidth] = 0;
				clearPos += slope;
			}
		}
		else
		{
			// Y-major line: the same scheme with x and y swapped, one pixel per row split between
			// two columns.
			bufferHeight--;
			if (endY < startY)
			{
				int temp = startX;
				startX = endX;
				endX = temp;
				temp = startY;
				startY = endY;
				endY = temp;
				originX = startX;
				originY = startY;
			}
			int slope = 0;
			int length;
			if ((length = endY - startY) != 0)
			{
				slope = (endX - startX << 16) / length;
			}
			int rowOffset = 0;
			if (slope < 0)
			{
				shiftX = bufferWidth - 2;
			}
			int pos = shiftX << 16;
			if (slope <= 65535)
			{
				pos += slope;
			}
			int end = length * bufferWidth;
			int startPos = pos;
			for (; rowOffset <= end; rowOffset += bufferWidth)
			{
				int index = (pos >> 16) + rowOffset;
				int fraction = pos & 65535;
				buffer[index] = (65535 - fraction) * alpha >> 16 << 24 | rgb;
				if (fraction != 0)
				{
					buffer[index + 1] = fraction * alpha >> 16 << 24 | rgb;
				}
				pos += slope;
			}
			drawPixels(buffer, originX - shiftX, originY, bufferWidth, bufferHeight);
			int clearPos = startPos;
			for (int clearOffset = 0; clearOffset <= end; clearOffset += bufferWidth)
			{
				int index = (clearPos >> 16) + clearOffset;
				buffer[index] = 0;
				buffer[index + 1] = 0;
				clearPos += slope;
			}
		}
	}

	public final int getFlags()
	{
		return attributes[1];
	}

	/**
	 * True only when every bit of flag is set; in this class flag 1 selects bilinear sampling, and
	 * flag 2 selects antialiased lines and rotated fills.
	 */
	private boolean hasFlag(int flag)
	{
		if ((attributes[1] & flag) == flag)
		{
			return true;
		}
		return false;
	}

	public final void setFlags(int flags)
	{
		attributes[1] = flags;
	}

	/**
	 * Pops the state pushed by the matching save: values are copied back into the current array,
	 * the popped array goes to the pool, and Graphics and target are put back. setGraphics clears
	 * target, so target is set after it. Calling this without a prior save fails because the
	 * stacks are missing or empty.
	 */
	public final void restore()
	{
		int i = attributeStack.size() - 1;
		int[] attrs = (int[])attributeStack.elementAt(i);
		attributeStack.removeElementAt(i);
		int index = 13;
		while (--index >= 0)
		{
			attributes[index] = attrs[index];
		}
		attributePool.addElement(attrs);
		setGraphics((Graphics)graphicsStack.elementAt(i));
		graphicsStack.removeElementAt(i);
		target = (Object[])targetStack.elementAt(i);
		targetStack.removeElementAt(i);
		setColor(attributes[12]);
	}

	/**
	 * The current array itself is pushed and replaced by a copy, taken from the pool when one is
	 * available, so later changes leave the saved values untouched.
	 */
	public final void save()
	{
		if (attributeStack == null)
		{
			attributeStack = new Vector();
			attributePool = new Vector();
			graphicsStack = new Vector();
			targetStack = new Vector();
		}
		attributeStack.addElement(attributes);
		graphicsStack.addElement(graphics);
		targetStack.addElement(target);
		int[] copy;
		if (attributePool.size() > 0)
		{
			copy = (int[])attributePool.elementAt(0);
			attributePool.removeElementAt(0);
		}
		else
		{
			copy = new int[13];
		}
		int index = 13;
		while (--index >= 0)
		{
			copy[index] = attributes[index];
		}
		attributes = copy;

	}

	/**
	 * Fills the given area of the image's Graphics with the key colour, which renderImage later
	 * treats as transparent for mutable images, then puts back the previous colour.
	 */
	public final void fillBackground(Object[] source, int width, int height)
	{
		Graphics g = (Graphics)source[0];
		int previousColor = g.getColor();
		g.setColor(getKeyColor());
		g.fillRect(0, 0, width, height);
		g.setColor(previousColor);
	}

	// Coordinates are 8.8 fixed point; returns the interpolated ARGB value.
	private static int sampleBilinear(int[] argbData, int x, int y, int width, int height)
	{
		// Reads the four neighbours of the cell at x>>8, y>>8. Neighbours past the right or bottom
		// edge, and the column or row -1 just outside the left or top, use a nearby pixel's colour
		// with zero alpha, so edges fade out and no read falls outside the array.
		int cellX = x >> 8;
		int cellY;
		int offset = (cellY = y >> 8) * width + cellX;
		int topLeft;
		int topRight;
		int bottomRight;
		int bottomLeft;
		if (cellX != -1 && cellY != -1)
		{
			topLeft = argbData[offset];
			if (cellX < width - 1)
			{
				topRight = argbData[offset + 1];
			}
			else
			{
				topRight = topLeft & 16777215;
			}
			bottomRight = topRight & 16777215;
			bottomLeft = topLeft & 16777215;
			if (cellY < height - 1)
			{
				int below = offset + width;
				if (cellX < width - 1)
				{
					bottomRight = argbData[below + 1];
				}
				bottomLeft = argbData[below];
			}
		}
		else if (cellX == -1)
		{
			offset++;
			if (cellY == -1)
			{
				int edge = (bottomRight = argbData[offset + width]) & 16777215;
				bottomLeft = edge;
				topRight = edge;
				topLeft = edge;
			}
			else
			{
				topLeft = bottomRight = (topRight = argbData[offset]) & 16777215;
				if (cellY < height - 1)
				{
					bottomRight = argbData[offset + width];
				}
				bottomLeft = bottomRight & 16777215;
			}
		}
		else
		{
			int below = offset + width;
			topLeft = bottomRight = (bottomLeft = argbData[below]) & 16777215;
			if (cellX < width - 1)
			{
				bottomRight = argbData[below + 1];
			}
			topRight = bottomRight & 16777215;
		}
		// Interpolates alpha, then red and blue together, then green, first down each column by
		// fracY and then across by fracX; masks keep red and blue from spilling into each other.
		int fracY = y & 255;
		int fracX = x & 255;
		int alphaTop;
		int alphaLeft = (alphaTop = topLeft >>> 24) + (((bottomLeft >>> 24) - alphaTop) * fracY >> 8);
		int alphaRightTop;
		int alpha = alphaLeft + (((alphaRightTop = topRight >>> 24) + (((bottomRight >>> 24) - alphaRightTop) * fracY >> 8) - alphaLeft) * fracX >> 8) << 24;
		int redBlueTop;
		int redBlueLeft = (redBlueTop = topLeft & 16711935) + (((bottomLeft & 16711935) - redBlueTop) * fracY >> 8) & 16711935;
		int redBlueRightTop;
		int result = alpha | redBlueLeft
				+ ((((redBlueRightTop = topRight & 16711935) + (((bottomRight & 16711935) - redBlueRightTop) * fracY >> 8) & 16711935) - redBlueLeft) * fracX >> 8)
				& 16711935;
		int greenTop;
		int greenLeft = (greenTop = topLeft & 65280) + (((bottomLeft & 65280) - greenTop) * fracY >> 8);
		int greenRightTop;
		return result | greenLeft + (((greenRightTop = topRight & 65280) + (((bottomRight & 65280) - greenRightTop) * fracY >> 8) - greenLeft) * fracX >> 8) & 65280;
	}

}
