/*
 * Static helpers for MIDP images: a vertical two-colour gradient drawn line by line, reading back
 * a colour's stored pixel value, rendering a line of text onto a near-transparent background, hex
 * parsing, and nearest-neighbour resizing built on scalePixels. The gradient, colour, text and hex
 * helpers catch exceptions and return a fallback instead: a 1x1 image, -1 or null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTools
{
    static Image createGradientImage(int iColor1, int iColor2, int w,
        int h)
    {
        Image img = null;
        try {
            int[][] iRGB1 = new int[2][3];
            iRGB1[0][0] = (iColor1 >> 16) & 0xff;
            iRGB1[0][1] = (iColor1 >> 8) & 0xff;
            iRGB1[0][2] = (iColor1) & 0xff;
            iRGB1[1][0] = (iColor2 >> 16) & 0xff;
            iRGB1[1][1] = (iColor2 >> 8) & 0xff;
            iRGB1[1][2] = (iColor2) & 0xff;
        
            // Each channel keeps its absolute difference and its direction, so the per-row offset
            // is always computed as a non-negative value and then added or subtracted.
            int[] iDifNRGB1 = new int[3];
            boolean[] bGrowingNRGB1 = new boolean[3];
            for (int i = 0; i <= 2; i++) {
                if (iRGB1[0][i] > iRGB1[1][i]) {
                    iDifNRGB1[i] = iRGB1[0][i] - iRGB1[1][i];
                    bGrowingNRGB1[i] = false;
                } else {
                    bGrowingNRGB1[i] = true;
                    iDifNRGB1[i] = iRGB1[1][i] - iRGB1[0][i];
                }
            }
        
            // A zero or negative size makes createImage throw, and the catch turns that into a 1x1
            // image.
            img = Image.createImage(w, h);
            Graphics g = img.getGraphics();
        
            int[] iC = new int[3];
            int iInc = 0;
            for (int i = 0; i <= h; i++) {
                for (int i2 = 0; i2 <= 2; i2++) {
                    // The offset grows linearly with the row. Going from red 0 to 255 over h = 4,
                    // row 2 gets 255 * 2 / 4 = 127, and the final step at i = h reaches the second
                    // colour.
                    iInc = iDifNRGB1[i2] * i / h;
                    if (bGrowingNRGB1[i2] == true) {
                        iC[i2] = iRGB1[0][i2] + iInc;
                    } else {
                        iC[i2] = iRGB1[0][i2] - iInc;
                    }
                
                    if (iC[i2] < 0) {
                        iC[i2] = 0;
                    } else if (iC[i2] > 255) {
                        iC[i2] = 255;
                    }
                }
            
                g.setColor(iC[0], iC[1], iC[2]);
                g.drawLine(0, i, w, i);
            }
        } catch (Exception e) {
            img = Image.createImage(1, 1);
        }
        return img;
    }

    //converts an RGB color value to the pixel value the device actually stores for it
    static int normalizeColor(int iRGB)
    {
        try {
            int res = -1;
            // The colour is painted into a 1x1 mutable image and read back with getRGB. The result
            // is therefore the device's ARGB pixel value, alpha byte included, not the requested
            // RGB.
            Image img = Image.createImage(1, 1);
            Graphics g = img.getGraphics();
            g.setColor(iRGB);
            g.fillRect(0, 0, 1, 1);
            int[] iRGBA = new int[1];
            img.getRGB(iRGBA, 0, 1, 0, 0, 1, 1);
            res = iRGBA[0];
            return res;
        } catch (Exception e) {
            return -1;
        }
    }

    static Image createTextImage(Font f, String sLine, int iLineColor)
    {
        try {
            int imgWidth = f.stringWidth(sLine);
            int imgHeight = f.getHeight();
            Image imgBlack = Image.createImage(imgWidth, imgHeight);
            Graphics g = imgBlack.getGraphics();
            g.setFont(f);
            // Text is drawn white on black so that background pixels can be told apart from glyph
            // pixels afterwards.
            g.setColor(0);
            g.fillRect(0, 0, imgWidth, imgHeight);
            g.setColor(0xFFFFFF);
            g.drawString(sLine, 0, 0, Graphics.TOP | Graphics.LEFT);
        
            int[] rgbLineData = new int[imgWidth * imgHeight];
            imgBlack.getRGB(rgbLineData, 0, imgWidth, 0, 0, imgWidth,
                imgHeight);
            for (int i = 0; i <= rgbLineData.length - 1; i++) {
                // Only exactly opaque black counts as background, and it gets alpha 1. Every other
                // pixel, including partly covered edge pixels, takes iLineColor whole. That value
                // is read as ARGB, so its alpha byte must be set for the text to show.
                if (rgbLineData[i] == 0xFF000000) {
                    rgbLineData[i] = 0x01000000;
                } else {
                    rgbLineData[i] = iLineColor;
                }
            }
        
            Image imgLine = Image.createRGBImage(rgbLineData,
                imgWidth, imgHeight, true);
            return imgLine;
        } catch (Exception e) {
            return null;
        }
    }

    // value of an uppercase hex digit character, or -1
    private static int hexDigitValue(int c)
    {
        if (((c >= '0') & (c <= '9'))) {
            return c - '0';
        } else if (((c >= 'A') & (c <= 'F'))) {
            return c - 'A' + 10;
        } else {
            return -1;
        }
    }

    static int parseHex(String s)
    {
        String sU = s.toUpperCase();
        try {
            int h = 0;
            int p = 1;
            // Digits are read right to left while the place value p grows by 16, so "1F" gives 15
            // * 1 + 1 * 16 = 31. An empty string gives 0, and any non-hex character gives -1.
            for (int i = sU.length() - 1; i >= 0; i--) {
                int v = hexDigitValue(sU.charAt(i));
                if (v < 0) {
                    return -1;
                }
                h += v * p;
                p *= 16;
            }
            return h;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int[] scalePixels(int[] iPixels, int iOldW, int iOldH,
        int iNewW, int iNewH)
    {
        int[] iRes = new int[iNewW * iNewH];
        for (int y = 0; y < iNewH; y++) {
            // Each output row and column maps back to a source pixel by integer division. For
            // example, shrinking a width of 4 to 2 takes source columns 0 and 2.
            int inputRow = y * iOldH / iNewH;
            for (int x = 0; x < iNewW; x++) {
                int inputColumn = x * iOldW / iNewW;
                iRes[y * iNewW + x] = iPixels[inputRow * iOldW
                    + inputColumn];
            }
        }
        return iRes;
    }

    public static Image resizeImage(Image iInput, int iNewX, int iNewY,
        boolean bProcessAlpha)
    {
        int iRealNewX = iNewX, iRealNewY = iNewY;
        if (iRealNewX < 1) {
            iRealNewX = 1;
        }
        if (iRealNewY < 1) {
            iRealNewY = 1;
        }

        // The comparison uses the requested size, while the new image uses the size raised to at
        // least 1. When the sizes match, the input Image itself is returned.
        if (iInput.getWidth() != iNewX | iInput.getHeight() != iNewY) {
            int[] iPixels = null;

            iPixels = new int[iInput.getWidth() * iInput.getHeight()];
            iInput.getRGB(iPixels, 0, iInput.getWidth(), 0, 0,
                iInput.getWidth(), iInput.getHeight());
            iPixels = scalePixels(iPixels, iInput.getWidth(),
                iInput.getHeight(), iRealNewX, iRealNewY);
            return Image.createRGBImage(iPixels, iRealNewX, iRealNewY,
                bProcessAlpha);
        } else {
            return iInput;
        }
    }
}
