/*
 * Static helpers for MIDP images, colors and hex text. One builds a vertical gradient by drawing
 * one horizontal line per row, with each RGB channel stepped linearly from the start color to the
 * end color. One paints a color into a 1x1 image and reads back the pixel the image actually
 * holds. One renders text into an alpha-enabled RGB image in a chosen color, and one parses hex
 * strings into ints. Every public-facing method catches exceptions and returns a fallback: a 1x1
 * image, -1 or null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {

	/**
	 * Returns a new gradient image.
	 * @param height Height in pixels. Must be a positive number.
	 */
	static Image gradientImage(int startColor, int endColor, int width,
		int height) {
		try {
			//creates RGB arrays
			final int[][] rgb = {{startColor>>16&0xFF, startColor>>8&0xFF, startColor&0xFF}, {endColor>>16&0xFF, //
				endColor>>8&0xFF, endColor&0xFF}};
			//creates arrays for color differences
			final boolean[] ascending = new boolean[3];
			final int[] diff = new int[3];
			//calculates color differences
			for (int c = 0; c <= 2; c++) {
				// Each channel keeps an unsigned difference plus a direction flag; e.g. start 200
				// and end 50 gives diff 150 descending, so at y = height/2 the channel is 200-75 =
				// 125.
				if (rgb[0][c]>rgb[1][c]) {
					diff[c] = rgb[0][c]-rgb[1][c];
					ascending[c] = false;
				} else {
					ascending[c] = true;
					diff[c] = rgb[1][c]-rgb[0][c];
				}
			}
			final Image image = Image.createImage(width, height);
			final Graphics graphics = image.getGraphics();
			//creates RGB array
			final int[] channel = new int[3];
			int index = 0;
			for (int y = 0; y <= height; y++) {
				for (int ch = 0; ch <= 2; ch++) {
					// Integer interpolation; a height of zero throws ArithmeticException here,
					// which the catch turns into the 1x1 fallback image.
					final int step = diff[ch]*y/height;
					if (ascending[ch]) {
						channel[ch] = rgb[0][ch]+step;
					} else {
						channel[ch] = rgb[0][ch]-step;
					}
					if (channel[ch]<0) {
						channel[ch] = 0;
					} else if (channel[ch]>255) {
						channel[ch] = 255;
					}
				}
				graphics.setColor(channel[0], channel[1], channel[2]);
				graphics.drawLine(0, y, width, y);
			}
			return image;
		} catch (Exception e) {
			return Image.createImage(1, 1);
		}
	}

	static int toRgbPixel(int color) {
		try {
			final Image im = Image.createImage(1, 1);
			final Graphics g = im.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 1, 1);
			final int[] pixel = new int[1];
			// Reads back as a 0xAARRGGBB int the value the image actually stored after the fill.
			im.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			return pixel[0];
		} catch (Exception e) {
			return -1;
		}
	}

	static Image textImage(Font font, String text, int color) {
		try {
			final int width = font.stringWidth(text);
			final int height = font.getHeight();
			final Image im = Image.createImage(width, height);
			final Graphics g = im.getGraphics();
			g.setFont(font);
			// White text on a black fill lets the loop below treat any pixel that is not exactly
			// opaque black as text.
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(0xFFFFFF);
			g.drawString(text, 0, 0, Graphics.LEFT|Graphics.TOP);
			final int[] pixels = new int[width*height];
			im.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i <= pixels.length-1; i++) {
				if (pixels[i]==0xFF000000) {
					// Alpha 1 instead of 0 keeps the background pixel nominally present; every
					// other pixel takes color as-is, including its alpha byte, because
					// createRGBImage is told to process alpha.
					pixels[i] = 0x01000000; //almost transparent background
				} else {
					pixels[i] = color;
				}
			}
			final Image image = Image.createRGBImage(pixels, width, height, true);
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A -1 result makes parseHex reject the whole string.
	 */
	private static int hexDigitValue(int c) {
		if (c>='0' & c<='9') {
			return c-'0';
		} else if (c>='A' & c<='F') {
			return c-'A'+10;
		} else {
			return -1;
		}
	}

	static int parseHex(String hex) {
		// Uppercasing lets lowercase digits match; an empty string returns 0.
		final String s = hex.toUpperCase();
		try {
			int result = 0;
			int weight = 1;
			// Scans right to left, multiplying the weight by 16 each step; "1A" gives 10*1 + 1*16
			// = 26.
			for (int i = s.length()-1; i >= 0; i--) {
				final int value = hexDigitValue(s.charAt(i));
				if (value<0) {
					return -1;
				}
				result += value*weight;
				weight *= 16;
			}
			return result;
		} catch (Exception e) {
			return -1;
		}
	}

}
