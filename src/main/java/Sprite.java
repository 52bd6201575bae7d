import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite sheet, also used as a bitmap font: modules (rectangular images, one set per
 * palette), frames (runs of placed modules) and animations (lists of frames with a time).
 *
 * Binary layout read by load(data, offset). All integers are little-endian.
 *  1. u8  P            palette count (>= 1) -> stateCount, layers = new Image[P][]
 *  2. u8  C            colours per palette (>= 1)
 *  3. P*C u32          ARGB colours, palette after palette
 *  4. u16 M            module count (1..256)
 *  5. M x (u8 w, u8 h) module size -> advances[m] = w, metrics[m] = h
 *  6. u16 F            frame-module count (>= 1)
 *  7. F x (u8 module, s8 ox, s8 oy, u8 flags)   -> frameTable (exact 4F-byte copy)
 *  8. u16 N            frame count
 *  9. N x u16          frame-modules per frame -> subSprites; frame f starts at the prefix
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
    static int[] pendingSprite;
    // 2 = build every palette at the next load, then back to 0
    static int spriteKind;

    byte[] frameTable;
    byte[] advances;
    byte[] metrics;
    short[] subSprites;
    int stateCount;
    byte[] frameCounts;
    Image[][] layers;
    byte[] sourceImage;

    // MIDP transform for flip bits 0..3: none, mirror, mirror + rot180, rot180
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    private int[][] colours;
    private int moduleCount;
    private int frameModuleCount;
    private int[] frameStart;
    private int[] boxes;      // per frame: minX, minY, maxX, maxY
    private int[] animStart;
    private byte[] aframes;   // per aframe: frame, time
    private int[] pixelStart; // per module: offset of its pixels in sourceImage, -1 = flat
    private int palette;
    private int lineHeight;

    Sprite() {
        palette = 0;
    }

    private static int u16(byte[] d, int o) {
        return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8;
    }

    void load(byte[] data, int offset) {
        int o = offset;
        stateCount = data[o++] & 0xFF;
        int c = data[o++] & 0xFF;
        colours = new int[stateCount][c];
        for (int p = 0; p < stateCount; ++p) {
            for (int i = 0; i < c; ++i, o += 4) {
                colours[p][i] = u16(data, o) | u16(data, o + 2) << 16;
            }
        }
        moduleCount = u16(data, o);
        o += 2;
        advances = new byte[moduleCount];
        metrics = new byte[moduleCount];
        for (int m = 0; m < moduleCount; ++m) {
            advances[m] = data[o++];
            metrics[m] = data[o++];
        }
        frameModuleCount = u16(data, o);
        o += 2;
        frameTable = new byte[frameModuleCount << 2];
        System.arraycopy(data, o, frameTable, 0, frameTable.length);
        o += frameTable.length;
        int n = u16(data, o);
        o += 2;
        subSprites = new short[n];
        frameStart = new int[n];
        boxes = new int[n << 2];
        int first = 0;
        for (int f = 0; f < n; ++f, o += 2) {
            subSprites[f] = (short) u16(data, o);
            frameStart[f] = first;
            int end = first + u16(data, o);
            int minX = 0, minY = 0, maxX = 0, maxY = 0;
            for (int i = first; i < end && i < frameModuleCount; ++i) {
                int m = frameTable[i << 2] & 0xFF;
                int x = frameTable[(i << 2) + 1];
                int y = frameTable[(i << 2) + 2];
                int w = m < moduleCount ? advances[m] & 0xFF : 0;
                int h = m < moduleCount ? metrics[m] & 0xFF : 0;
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
        int a = u16(data, o);
        o += 2;
        frameCounts = new byte[a];
        animStart = new int[a];
        int total = 0;
        for (int i = 0; i < a; ++i) {
            frameCounts[i] = data[o++];
            animStart[i] = total;
            total += frameCounts[i] & 0xFF;
        }
        aframes = new byte[total << 1];
        System.arraycopy(data, o, aframes, 0, aframes.length);
        o += aframes.length;
        int encoding = data[o++] & 0xFF;
        pixelStart = new int[moduleCount];
        for (int m = 0; m < moduleCount; ++m) {
            pixelStart[m] = encoding == 1 ? o : -1;
            if (encoding == 1) {
                o += (advances[m] & 0xFF) * (metrics[m] & 0xFF);
            }
        }
        sourceImage = data;
        layers = new Image[stateCount][];
        palette = 0;
        if (spriteKind == 2) {
            for (int p = 0; p < stateCount; ++p) {
                setRegion(p, 0, -1, -1);
            }
            spriteKind = 0;
        } else {
            setRegion(0, 0, -1, -1);
        }
    }

    // Builds the images of modules firstModule..lastModule (lastModule < 0: to the last)
    // for palette pal from sourceImage. The fourth argument is not used.
    void setRegion(int pal, int firstModule, int lastModule, int unused) {
        if (sourceImage == null || pal < 0 || pal >= stateCount) {
            return;
        }
        if (layers[pal] == null) {
            layers[pal] = new Image[moduleCount];
        }
        if (lastModule < 0 || lastModule >= moduleCount) {
            lastModule = moduleCount - 1;
        }
        int[] col = colours[pal];
        for (int m = firstModule < 0 ? 0 : firstModule; m <= lastModule; ++m) {
            int w = advances[m] & 0xFF;
            int h = metrics[m] & 0xFF;
            if (w == 0 || h == 0 || layers[pal][m] != null) {
                continue;
            }
            int size = w * h;
            if (pendingSprite == null || pendingSprite.length < size) {
                pendingSprite = new int[size];
            }
            int src = pixelStart[m];
            for (int i = 0; i < size; ++i) {
                int c = src < 0 ? 0 : sourceImage[src + i] & 0xFF;
                pendingSprite[i] = c < col.length ? col[c] : 0;
            }
            layers[pal][m] = Image.createRGBImage(pendingSprite, w, h, true);
        }
    }

    // Font hook called between load and setRegion
    void init() {
        lineHeight = 0;
    }

    void setMode(int pal) {
        if (pal >= 0 && pal < stateCount) {
            palette = pal;
        }
    }

    private Image[] images() {
        if (layers == null || layers.length == 0) {
            return null;
        }
        return layers[palette] != null ? layers[palette] : layers[0];
    }

    // Draws frame-module i at (x + ox, y + oy); with a box, a flip also mirrors the position
    // inside frame f's bounding box
    private void drawModule(Graphics g, Image[] imgs, int i, int x, int y, int flags, int[] box, int f) {
        if (i < 0 || i >= frameModuleCount) {
            return;
        }
        int m = frameTable[i << 2] & 0xFF;
        if (m >= moduleCount || imgs[m] == null) {
            return;
        }
        int w = advances[m] & 0xFF;
        int h = metrics[m] & 0xFF;
        int ox = frameTable[(i << 2) + 1];
        int oy = frameTable[(i << 2) + 2];
        if (box != null && (flags & 1) != 0) {
            ox = box[f << 2] + box[(f << 2) + 2] - ox - w;
        }
        if (box != null && (flags & 2) != 0) {
            oy = box[(f << 2) + 1] + box[(f << 2) + 3] - oy - h;
        }
        int t = TRANSFORMS[(flags ^ frameTable[(i << 2) + 3]) & 3];
        g.drawRegion(imgs[m], 0, 0, w, h, t, x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        Image[] imgs = images();
        if (imgs == null || frame < 0 || frame >= subSprites.length) {
            return;
        }
        int first = frameStart[frame];
        int end = first + (subSprites[frame] & 0xFFFF);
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
        if (imgs == null || frame < 0 || frame >= subSprites.length || fmodule < 0) {
            return;
        }
        drawModule(g, imgs, frameStart[frame] + fmodule, x + hx, y + hy, flags, null, 0);
    }

    int getWidth(int frame) {
        return frame < 0 || frame >= subSprites.length ? 0 : boxes[(frame << 2) + 2] - boxes[frame << 2];
    }

    int getHeight(int frame) {
        return frame < 0 || frame >= subSprites.length ? 0 : boxes[(frame << 2) + 3] - boxes[(frame << 2) + 1];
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
        int gl = charTable[c] & 0xFF;
        return (gl << 2) + 3 < frameTable.length ? gl : -1;
    }

    // Pen advance of c without the font's spacing frameTable[1]
    private int advanceOf(char c) {
        int gl = glyphOf(c);
        if (gl < 0) {
            return c == ' ' ? advances[0] & 0xFF : 0;
        }
        int m = frameTable[gl << 2] & 0xFF;
        return (m < moduleCount ? advances[m] & 0xFF : 0) - frameTable[(gl << 2) + 1];
    }

    // Draws s in this font and palette (control characters are skipped);
    // anchor 8 = right, 1 = h-centre, 0x20 = bottom, 2 = v-centre
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        int len = s.length();
        int width = 0;
        int items = 0;
        for (int i = 0; i < len; ++i) {
            if (s.charAt(i) >= ' ') {
                width += advanceOf(s.charAt(i)) + frameTable[1];
                ++items;
            }
        }
        width -= items > 0 ? frameTable[1] : 0;
        int h = metrics[0] & 0xFF;
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h >> 1;
        }
        y -= frameTable[2];
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (c < ' ') {
                continue;
            }
            int gl = glyphOf(c);
            if (gl >= 0) {
                drawGlyph(g, 0, gl, x, y, 0, 0, 0);
            }
            x += advanceOf(c) + frameTable[1];
        }
    }
}
