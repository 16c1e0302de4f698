/*
 * Image helpers on the lcdui Image API: resource loading that turns a failure into null,
 * nearest-neighbour resizing, and a gray tone for the top rows. resample and grayscale both read
 * ARGB pixels with getRGB, rewrite the int array and build a new image with createRGBImage,
 * leaving the input image untouched.
 */
package app.util;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageTools {
	static short[] cosTable = {
		    (short)4096,(short)4095,(short)4093,(short)4090,(short)4086,(short)4080,(short)4073,
		    (short)4065,(short)4056,(short)4045,(short)4033,(short)4020,(short)4006,(short)3991,
		    (short)3974,(short)3956,(short)3937,(short)3917,(short)3895,(short)3872,(short)3848,
		    (short)3823,(short)3797,(short)3770,(short)3741,(short)3712,(short)3681,(short)3649,
		    (short)3616,(short)3582,(short)3547,(short)3510,(short)3473,(short)3435,(short)3395,
		    (short)3355,(short)3313,(short)3271,(short)3227,(short)3183,(short)3137,(short)3091,
		    (short)3043,(short)2995,(short)2946,(short)2896,(short)2845,(short)2793,(short)2740,
		    (short)2687,(short)2632,(short)2577,(short)2521,(short)2465,(short)2407,(short)2349,
		    (short)2290,(short)2230,(short)2170,(short)2109,(short)2048,(short)1985,(short)1922,
		    (short)1859,(short)1795,(short)1731,(short)1665,(short)1600,(short)1534,(short)1467,
		    (short)1400,(short)1333,(short)1265,(short)1197,(short)1129,(short)1060,(short)990,
		    (short)921,(short)851,(short)781,(short)711,(short)640,(short)570,(short)499,
		    (short)428,(short)356,(short)285,(short)214,(short)142,(short)71,(short)0};

	static short[] sinTable = { 
			(short)0,(short)71,(short)142,(short)214,(short)285,(short)356,(short)428,
		    (short)499,(short)570,(short)640,(short)711,(short)781,(short)851,(short)921,
		    (short)990,(short)1060,(short)1129,(short)1197,(short)1265,(short)1333,(short)1400,
		    (short)1467,(short)1534,(short)1600,(short)1665,(short)1731,(short)1795,(short)1859,
		    (short)1922,(short)1985,(short)2047,(short)2109,(short)2170,(short)2230,(short)2290,
		    (short)2349,(short)2407,(short)2465,(short)2521,(short)2577,(short)2632,(short)2687,
		    (short)2740,(short)2793,(short)2845,(short)2896,(short)2946,(short)2995,(short)3043,
		    (short)3091,(short)3137,(short)3183,(short)3227,(short)3271,(short)3313,(short)3355,
		    (short)3395,(short)3435,(short)3473,(short)3510,(short)3547,(short)3582,(short)3616,
		    (short)3649,(short)3681,(short)3712,(short)3741,(short)3770,(short)3797,(short)3823,
		    (short)3848,(short)3872,(short)3895,(short)3917,(short)3937,(short)3956,(short)3974,
		    (short)3991,(short)4006,(short)4020,(short)4033,(short)4045,(short)4056,(short)4065,
		    (short)4073,(short)4080,(short)4086,(short)4090,(short)4093,(short)4095,(short)4096}; 
	
	/**
	 * On IOException the stack trace is printed and null is returned, so callers must handle a
	 * null image.
	 */
	public static Image loadImage(String location) {
		Image newImage = null;

		try {
			newImage = Image.createImage(location);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return newImage;
	}
	
	// This works by locating the source pixel that maps to each destination pixel and copying it.
	// A destination row that maps to the same source row as the previous one is copied from that row.
	public static Image resample(Image oldFrame, int newWidth, int newHeight) 
	{
		int oldWidth = oldFrame.getWidth();				// Source Image Width
		int oldHeight = oldFrame.getHeight();			// Source Image Height
		
		int[] rgbOld = new int[oldWidth * oldHeight];	// Note the -size- -- this is an int
		Image srcFrame = null;
		srcFrame = Image.createImage(oldWidth, oldHeight);

		// If getRGB throws, the error is ignored and rgbOld stays all zero, which renders as black
		// because the final image is built without alpha.
		try {
			oldFrame.getRGB(rgbOld, 0, oldWidth, 0, 0, oldWidth, oldHeight);
		} catch (Exception e) {}

		short[] newRow = new short[newHeight];
		short[] newCol = new short[newWidth];
		int oldRowCnt = 0;
		int newRowCnt = 0;
		
		int accumulator = 0;
		int accumulator2 = 0;

		int oldSize = 0;
		if (oldHeight > newHeight)
			oldSize = oldHeight;
		else
			oldSize = newHeight;

		int i;
		// Bresenham-style stepping over max(old, new) ticks. Each tick advances the old row by
		// oldHeight/oldSize and the new row by newHeight/oldSize, and each new row keeps the last
		// old row recorded before it advanced. For 4 rows down to 2, newRow ends as [1, 3].
		for (i = 0; i <= oldSize; i++) {
			newRow[newRowCnt] = (short) oldRowCnt;
			accumulator += oldHeight;
			accumulator2 += newHeight;
			if (accumulator > oldSize) {
				accumulator -= oldSize;
				oldRowCnt++;
			}
			if (accumulator2 > oldSize) {
				accumulator2 -= oldSize;
				newRowCnt++;
			}
		}

		int oldColCnt = 0;
		int newColCnt = 0;
		accumulator = 0;
		accumulator2 = 0;

		oldSize = 0;
		if (oldWidth > newWidth)
			oldSize = oldWidth;
		else
			oldSize = newWidth;

		int j;
		// Same stepping for columns, filling newCol with the source column for each destination
		// column.
		for (j = 0; j <= oldSize; j++) {
			newCol[newColCnt] = (short) oldColCnt;
			accumulator += oldWidth;
			accumulator2 += newWidth;
			if (accumulator > oldSize) {
				accumulator -= oldSize;
				oldColCnt++;
			}
			if (accumulator2 > oldSize) {
				accumulator2 -= oldSize;
				newColCnt++;
			}
		}

		int[] rgbNew = new int[newWidth * newHeight];

		int currRow = 0;
		int currCol = 0;

		int k = 0;
		int p = 0;

		// No row index equals -1, so the first row always takes the full copy branch, and the
		// row-reuse branch always has a previous row to copy.
		int last = -1;
		for (i = 0; i < newHeight; i++) {
			if (last != newRow[i]) {
				currCol = 0;
				// k is the start of this row's mapped source row.
				k = newRow[i] * oldWidth;

				for (j = 0; j < newWidth; j++) {
					rgbNew[currRow + currCol] = rgbOld[k + newCol[p]];
					currCol++;
					p++;
				}

				p = 0;
			} else {
				// When consecutive destination rows map to one source row, the row just written is
				// duplicated instead of sampled again.
				System.arraycopy(rgbNew, currRow - newWidth, rgbNew,
						currRow, newWidth);

			}

			last = newRow[i];

			currRow += newWidth;
		}

		srcFrame = Image.createImage(newWidth, newHeight);

		// processAlpha is false, so the result is opaque. If the call throws, the blank image
		// created just above is returned.
		try {
			srcFrame = Image.createRGBImage(rgbNew, newWidth, newHeight, false);
		} catch (Exception e) {}
		
		return srcFrame;
		
	}

	// Converts only the first topView rows of the image.
	public static Image grayscale(Image oldFrame, int topView) {
		int oldWidth = oldFrame.getWidth();
		int oldHeight = oldFrame.getHeight();
		int[] rgbOld = new int[oldHeight * oldWidth];

		oldFrame.getRGB(rgbOld, 0, oldWidth, 0, 0, oldWidth, oldHeight);

		// topView must lie between 0 and the image height, since the loop reads oldWidth*topView
		// entries of a row-major array. Lower rows keep their colours.
		for (int x = 0; x < oldWidth * topView; x++) {
			// The top byte (alpha) is kept. The gray level is the mean of the red and green bytes
			// times 1.5, clamped to 255: red 200 and green 100 give 225, while red 200 and green
			// 240 give 330, clamped to 255. Blue is not read.
			int r = ((rgbOld[x] >> 24) & 0xFF) ;
			int b = (((rgbOld[x] >> 16) & 0xFF) +
					 ((rgbOld[x] >>  8) & 0xFF)) / 2;
			int t = (b * 3) / 2;
			if (t > 255) {
				t = 255;
			} else if (t < 0) {
				t = 0;
			}
			b = t;

			// The level is written to all three colour channels; + acts as | here because the
			// fields do not overlap.
			rgbOld[x] = (r << 24) + (b << 16) + (b << 8) + b;
		}

		Image srcFrame = null;

		try {
			// processAlpha is false, so the kept alpha byte does not affect display. On failure
			// the exception is printed and null is returned.
			srcFrame = Image.createRGBImage(rgbOld, oldWidth, oldHeight, false);
		} catch (Exception e) {
			System.out.println(e);
		}

		if (srcFrame == null)
			return null;
		else
			return srcFrame;
	}

}
