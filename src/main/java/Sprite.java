import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite sheet, also used as a bitmap font: modules (rectangular images, one set per
 * palette), frames (runs of placed modules) and animations (lists of frames with a time).
 *
 * Binary layout read by load(data, offset). All integers are little-endian.
 *  1. u8  P            palette count (>= 1) -> paletteCount, moduleImages = new Image[P][]
 *  2. u8  C            colours per palette (>= 1)
 *  3. P*C u32          ARGB colours, palette after palette
 *  4. u16 M            module count (1..256)
 *  5. M x (u8 w, u8 h) module size -> moduleWidths[m] = w, moduleHeights[m] = h
 *  6. u16 F            frame-module count (>= 1)
 *  7. F x (u8 module, s8 ox, s8 oy, u8 flags)   -> frameTable (exact 4F-byte copy)
 *  8. u16 N            frame count
 *  9. N x u16          frame-modules per frame -> frameModuleCounts; frame f starts at the prefix
 *                      sum (frame 0 at frame-module 0); bounding boxes are computed here
 * 10. u16 A            animation count
 * 11. A x u8           aframes per animation -> frameCounts
 * 12. sum x (u8 frame, u8 time)
 * 13. u8               pixel encoding: 0 = no pixel data, every module is a flat opaque
 *                      rectangle of its palette's colour 0; 1 = 8-bit colour indices follow
 * 14. (encoding 1)     sum(w*h) bytes, modules in order, row-major. Index 0 is not
 *                      transparent by itself: colours carry their own alpha.
 *
 * Flip flags: bit 0 = mirror X, bit 1 = mirror Y. A frame-module's own flags are XORed with
 * the flags of the draw call; a flip of the call mirrors the module in place inside the
 * frame's bounding box.
 */
public class Sprite {

    // char -> glyph index of frame 0 of a font (256 entries, shared by all fonts)
    static byte[] charTable;
    // text height left by the callers' text measuring code
    static int textHeight;
    // scratch ARGB buffer for building module images; callers null it to free memory
    static int[] pixelBuffer;
    // 2 = build every palette at the next load, then back to 0
    static int paletteBuildMode;

    byte[] frameTable;
    byte[] moduleWidths;
    byte[] moduleHeights;
    short[] frameModuleCounts;
    int paletteCount;
    byte[] frameCounts;
    Image[][] moduleImages;
    byte[] sourceData;

    // MIDP transform for flip bits 0..3: none, mirror, mirror + rot180, rot180
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    private int[][] colours;
    private int moduleCount;
    private int frameModuleCount;
    private int[] frameStart;
    private int[] boxes;      // per frame: minX, minY, maxX, maxY
    private int[] animStart;
    private byte[] aframes;   // per aframe: frame, time
    private int[] pixelStart; // per module: offset of its pixels in sourceData, -1 = flat
    private int palette;
    private int lineHeight;

    Sprite() {
        palette = 0;
    }

    private static int readUnsignedShort(byte[] sheetData, int readOffset) {
        return (sheetData[readOffset] & 0xFF) | (sheetData[readOffset + 1] & 0xFF) << 8;
    }

    void load(byte[] data, int offset) {
        int readOffset = offset;
        paletteCount = data[readOffset++] & 0xFF;
        int colourCount = data[readOffset++] & 0xFF;
        colours = new int[paletteCount][colourCount];
        for (int p = 0; p < paletteCount; ++p) {
            for (int i = 0; i < colourCount; ++i, readOffset += 4) {
                colours[p][i] = readUnsignedShort(data, readOffset) | readUnsignedShort(data, readOffset + 2) << 16;
            }
        }
        moduleCount = readUnsignedShort(data, readOffset);
        readOffset += 2;
        moduleWidths = new byte[moduleCount];
        moduleHeights = new byte[moduleCount];
        for (int m = 0; m < moduleCount; ++m) {
            moduleWidths[m] = data[readOffset++];
            moduleHeights[m] = data[readOffset++];
        }
        frameModuleCount = readUnsignedShort(data, readOffset);
        readOffset += 2;
        frameTable = new byte[frameModuleCount << 2];
        System.arraycopy(data, readOffset, frameTable, 0, frameTable.length);
        readOffset += frameTable.length;
        int sheetFrameCount = readUnsignedShort(data, readOffset);
        readOffset += 2;
        frameModuleCounts = new short[sheetFrameCount];
        frameStart = new int[sheetFrameCount];
        boxes = new int[sheetFrameCount << 2];
        int first = 0;
        for (int f = 0; f < sheetFrameCount; ++f, readOffset += 2) {
            frameModuleCounts[f] = (short) readUnsignedShort(data, readOffset);
            frameStart[f] = first;
            int end = first + readUnsignedShort(data, readOffset);
            int minX = 0, minY = 0, maxX = 0, maxY = 0;
            for (int i = first; i < end && i < frameModuleCount; ++i) {
                int m = frameTable[i << 2] & 0xFF;
                int x = frameTable[(i << 2) + 1];
                int y = frameTable[(i << 2) + 2];
                int w = m < moduleCount ? moduleWidths[m] & 0xFF : 0;
                int h = m < moduleCount ? moduleHeights[m] & 0xFF : 0;
                if (i == first || x < minX) minX = x;
                if (i == first || y < minY) minY = y;
                if (i == first || x + w > maxX) maxX = x + w;
                if (i == first || y + h > maxY) maxY = y + h;
            }
            boxes[f << 2] = minX;
            boxes[(f << 2) + 1] = minY;
            boxes[(f << 2) + 2] = maxX;
            boxes[(f << 2) + 3] = maxY;
            first = end;
        }
        int animCount = readUnsignedShort(data, readOffset);
        readOffset += 2;
        frameCounts = new byte[animCount];
        animStart = new int[animCount];
        int total = 0;
        for (int i = 0; i < animCount; ++i) {
            frameCounts[i] = data[readOffset++];
            animStart[i] = total;
            total += frameCounts[i] & 0xFF;
        }
        aframes = new byte[total << 1];
        System.arraycopy(data, readOffset, aframes, 0, aframes.length);
        readOffset += aframes.length;
        int encoding = data[readOffset++] & 0xFF;
        pixelStart = new int[moduleCount];
        for (int m = 0; m < moduleCount; ++m) {
            pixelStart[m] = encoding == 1 ? readOffset : -1;
            if (encoding == 1) {
                readOffset += (moduleWidths[m] & 0xFF) * (moduleHeights[m] & 0xFF);
            }
        }
        sourceData = data;
        moduleImages = new Image[paletteCount][];
        palette = 0;
        if (paletteBuildMode == 2) {
            for (int p = 0; p < paletteCount; ++p) {
                buildModuleImages(p, 0, -1, -1);
            }
            paletteBuildMode = 0;
        } else {
            buildModuleImages(0, 0, -1, -1);
        }
    }

    // Builds the images of modules firstModule..lastModule (lastModule < 0: to the last)
    // for palette pal from sourceData. The fourth argument is not used.
    void buildModuleImages(int pal, int firstModule, int lastModule, int unused) {
        if (sourceData == null || pal < 0 || pal >= paletteCount) {
            return;
        }
        if (moduleImages[pal] == null) {
            moduleImages[pal] = new Image[moduleCount];
        }
        if (lastModule < 0 || lastModule >= moduleCount) {
            lastModule = moduleCount - 1;
        }
        int[] paletteColours = colours[pal];
        for (int m = firstModule < 0 ? 0 : firstModule; m <= lastModule; ++m) {
            int w = moduleWidths[m] & 0xFF;
            int h = moduleHeights[m] & 0xFF;
            if (w == 0 || h == 0 || moduleImages[pal][m] != null) {
                continue;
            }
            int size = w * h;
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            int pixelOffset = pixelStart[m];
            for (int i = 0; i < size; ++i) {
                int colourIndex = pixelOffset < 0 ? 0 : sourceData[pixelOffset + i] & 0xFF;
                pixelBuffer[i] = colourIndex < paletteColours.length ? paletteColours[colourIndex] : 0;
            }
            moduleImages[pal][m] = Image.createRGBImage(pixelBuffer, w, h, true);
        }
    }

    // Font hook called between load and buildModuleImages
    void init() {
        lineHeight = 0;
    }

    void setPalette(int pal) {
        if (pal >= 0 && pal < paletteCount) {
            palette = pal;
        }
    }

    private Image[] images() {
        if (moduleImages == null || moduleImages.length == 0) {
            return null;
        }
        return moduleImages[palette] != null ? moduleImages[palette] : moduleImages[0];
    }

    // Draws frame-module frameModule at (x + ox, y + oy); with a box, a flip also mirrors the position
    // inside frame boxFrame's bounding box
    private void drawModule(Graphics g, Image[] imgs, int frameModule, int x, int y, int flags, int[] box, int boxFrame) {
        if (frameModule < 0 || frameModule >= frameModuleCount) {
            return;
        }
        int moduleIndex = frameTable[frameModule << 2] & 0xFF;
        if (moduleIndex >= moduleCount || imgs[moduleIndex] == null) {
            return;
        }
        int w = moduleWidths[moduleIndex] & 0xFF;
        int h = moduleHeights[moduleIndex] & 0xFF;
        int ox = frameTable[(frameModule << 2) + 1];
        int oy = frameTable[(frameModule << 2) + 2];
        if (box != null && (flags & 1) != 0) {
            ox = box[boxFrame << 2] + box[(boxFrame << 2) + 2] - ox - w;
        }
        if (box != null && (flags & 2) != 0) {
            oy = box[(boxFrame << 2) + 1] + box[(boxFrame << 2) + 3] - oy - h;
        }
        int imageTransform = TRANSFORMS[(flags ^ frameTable[(frameModule << 2) + 3]) & 3];
        g.drawRegion(imgs[moduleIndex], 0, 0, w, h, imageTransform, x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        Image[] imgs = images();
        if (imgs == null || frame < 0 || frame >= frameModuleCounts.length) {
            return;
        }
        int first = frameStart[frame];
        int end = first + (frameModuleCounts[frame] & 0xFFFF);
        for (int i = first; i < end; ++i) {
            drawModule(g, imgs, i, x + hx, y + hy, flags, boxes, frame);
        }
    }

    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        if (anim < 0 || anim >= frameCounts.length || aframe < 0 || aframe >= (frameCounts[anim] & 0xFF)) {
            return;
        }
        drawFrame(g, aframes[(animStart[anim] + aframe) << 1] & 0xFF, x, y, flags, hx, hy);
    }

    // Draws only frame-module fmodule of frame (a glyph of a font when frame is 0)
    void drawGlyph(Graphics g, int frame, int fmodule, int x, int y, int flags, int hx, int hy) {
        Image[] imgs = images();
        if (imgs == null || frame < 0 || frame >= frameModuleCounts.length || fmodule < 0) {
            return;
        }
        drawModule(g, imgs, frameStart[frame] + fmodule, x + hx, y + hy, flags, null, 0);
    }

    int getWidth(int frame) {
        return frame < 0 || frame >= frameModuleCounts.length ? 0 : boxes[(frame << 2) + 2] - boxes[frame << 2];
    }

    int getHeight(int frame) {
        return frame < 0 || frame >= frameModuleCounts.length ? 0 : boxes[(frame << 2) + 3] - boxes[(frame << 2) + 1];
    }

    int getLineHeight() {
        return lineHeight;
    }

    void setLineHeight(int height) {
        lineHeight = height;
    }

    int getDelay(int anim, int aframe) {
        if (anim < 0 || anim >= frameCounts.length || aframe < 0 || aframe >= (frameCounts[anim] & 0xFF)) {
            return 0;
        }
        return aframes[((animStart[anim] + aframe) << 1) + 1] & 0xFF;
    }

    int getAnimLength(int anim) {
        return anim < 0 || anim >= frameCounts.length ? 0 : frameCounts[anim] & 0xFF;
    }

    // Glyph index of c, or -1 for space / control characters and characters off the table
    private int glyphOf(char c) {
        if (c <= ' ' || charTable == null || c >= charTable.length) {
            return -1;
        }
        int glyphIndex = charTable[c] & 0xFF;
        return (glyphIndex << 2) + 3 < frameTable.length ? glyphIndex : -1;
    }

    // Pen advance of c without the font's spacing frameTable[1]
    private int advanceOf(char c) {
        int glyphIndex = glyphOf(c);
        if (glyphIndex < 0) {
            return c == ' ' ? moduleWidths[0] & 0xFF : 0;
        }
        int moduleIndex = frameTable[glyphIndex << 2] & 0xFF;
        return (moduleIndex < moduleCount ? moduleWidths[moduleIndex] & 0xFF : 0) - frameTable[(glyphIndex << 2) + 1];
    }

    // Draws s in this font and palette (control characters are skipped);
    // anchor 8 = right, 1 = h-centre, 0x20 = bottom, 2 = v-centre
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        int len = s.length();
        int width = 0;
        int drawnChars = 0;
        for (int i = 0; i < len; ++i) {
            if (s.charAt(i) >= ' ') {
                width += advanceOf(s.charAt(i)) + frameTable[1];
                ++drawnChars;
            }
        }
        width -= drawnChars > 0 ? frameTable[1] : 0;
        int glyphHeight = moduleHeights[0] & 0xFF;
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= glyphHeight;
        } else if ((anchor & 2) != 0) {
            y -= glyphHeight >> 1;
        }
        y -= frameTable[2];
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (c < ' ') {
                continue;
            }
            int glyphIndex = glyphOf(c);
            if (glyphIndex >= 0) {
                drawGlyph(g, 0, glyphIndex, x, y, 0, 0, 0);
            }
            x += advanceOf(c) + frameTable[1];
        }
    }
}
