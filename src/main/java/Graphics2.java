import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;

/**
 * The game's software frame buffer. It owns the pixels that the static Rasterizer fields point
 * at and draws through the Rasterizer subclasses, one picked per draw from the bitmap's
 * alphaMode, the opacity and the blend mode. The rasterizers do not clip textured blits, so
 * every blit is clipped here first. Pixels are 0xRRGGBB; the top byte is ignored.
 */
class Graphics2 {
    static final Rasterizer COPY = new RasterBlitter();
    static final Rasterizer MASK = new AdditiveRenderer();
    static final Rasterizer BLEND = new ShadedPolygonRenderer();
    static final Rasterizer ADD = new TextureRasterizer();
    int width;
    int height;
    int[] pixels;
    int clipX, clipY, clipW, clipH;
    int transX, transY;
    int alpha = 256;   // 0..256, one register for every opacity setter
    int mode;          // 0 normal, 3 additive
    int color = 0xFF000000;
    Image image;

    Graphics2(int w, int h) {
        setSize(w, h);
    }

    /**
     * Called every frame: reallocates only when the size changes, binds the buffer to the
     * Rasterizer and resets clip, translation, opacity, mode and Rasterizer.shade. The pixels are
     * kept.
     */
    void setSize(int w, int h) {
        // The pixels are not cleared here, so a frame that does not cover the whole buffer shows
        // what was there before.
        if (pixels == null || w != width || h != height) {
            width = w;
            height = h;
            pixels = new int[w * h];
            DirectColorModel model = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
            // The image wraps the pixel array itself, so drawing into pixels shows in image with
            // no copy.
            image = new BufferedImage(model, Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length), w, h, w, model.getMasks(), null), false, null);
        }
        // These are statics: only one Graphics2 is bound at a time, the last one to call setSize.
        Rasterizer.pixels = pixels;
        Rasterizer.stride = w;
        Rasterizer.height = h;
        transX = 0;
        transY = 0;
        Rasterizer.offsetX = 0;
        Rasterizer.offsetY = 0;
        setClip(0, 0, w, h);
        setAlpha(256);
        setMode(0, 0);
        setLayer(0);
        color = 0xFF000000;
    }

    /** The frame as an image, for whoever presents it. */
    Image getImage() {
        return image;
    }

    void setClip(int x, int y, int w, int h) {
        // The clip is kept in device space and cut to the buffer. A clip off the buffer gets width
        // or height 0.
        int x1 = Math.max(x + transX, 0);
        int y1 = Math.max(y + transY, 0);
        int x2 = Math.min(x + transX + w, width);
        int y2 = Math.min(y + transY + h, height);
        clipX = x1;
        clipY = y1;
        clipW = Math.max(x2 - x1, 0);
        clipH = Math.max(y2 - y1, 0);
        Rasterizer.clipLeft = clipX;
        Rasterizer.clipTop = clipY;
        Rasterizer.clipRight = clipX + clipW;
        Rasterizer.clipBottom = clipY + clipH;
    }

    Rectangle getClip() {
        return new Rectangle(clipX - transX, clipY - transY, clipW, clipH);
    }

    void translate(int dx, int dy) {
        transX += dx;
        transY += dy;
        Rasterizer.offsetX = transX;
        Rasterizer.offsetY = transY;
    }

    /** Opacity 0..255 (255 and up is full). */
    void setAlpha(int a) {
        // 255 maps to 256 so full opacity is exact; negatives become 0.
        alpha = a >= 255 ? 256 : Math.max(a, 0);
        ShadedPolygonRenderer.brightness = alpha;
    }

    /** Opacity 0..1. */
    void setAlpha(float f) {
        setAlpha(f >= 1.0F ? 256 : (int) (f * 256.0F));
    }

    /** Blend mode: 0 normal, 3 additive; the argument is unused by both. */
    void setMode(int m, int arg) {
        mode = m;
    }

    /** The draw layer, kept in Rasterizer.shade; no rasterizer that Graphics2 picks reads it. */
    void setLayer(int l) {
        Rasterizer.shade = (short) l;
    }

    void setColor(Color c) {
        color = 0xFF000000 | (c.getRGB() & 0xFFFFFF);
    }

    void setColorAlpha(Color c, int a) {
        // The alpha byte is scaled by the opacity: a = 255 at opacity 128 gives 127.
        color = (((a & 255) * alpha >> 8) << 24) | (c.getRGB() & 0xFFFFFF);
    }

    void fillRect(int x, int y, int w, int h) {
        // Clipped in device space, then handed to the rasterizer in untranslated coordinates.
        int x1 = Math.max(x + transX, clipX);
        int y1 = Math.max(y + transY, clipY);
        int x2 = Math.min(x + transX + w, clipX + clipW);
        int y2 = Math.min(y + transY + h, clipY + clipH);
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        Rasterizer.color = color;
        COPY.fillRect(x1 - transX, y1 - transY, x2 - x1, y2 - y1);
    }

    void drawLine(int x1, int y1, int x2, int y2, int thickness) {
        Rasterizer.color = color;
        COPY.drawThickLine(x1, y1, x2, y2, Math.max(1, thickness));
    }

    Rasterizer pick(Bitmap b) {
        // Below 8 of 256 nothing is drawn, and additive draws need at least half opacity.
        if (alpha < 8) {
            return null;
        }
        if (mode == 3 || b.alphaMode == 4) {
            return alpha >= 128 ? ADD : null;
        }
        if (alpha < 256 || b.alphaMode == 8) {
            return BLEND;
        }
        return b.alphaMode == 1 ? MASK : COPY;
    }

    /**
     * Scaled blit in the java.awt convention: source (sx1,sy1)-(sx2,sy2) onto destination
     * (dx1,dy1)-(dx2,dy2); a reversed pair mirrors. Sources are sampled at pixel centres in 8.8
     * fixed point, and the span is cut to the clip and to the bitmap.
     */
    void drawImage(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
        Rasterizer r = b == null || b.pixels == null ? null : pick(b);
        if (r == null || dx1 == dx2 || dy1 == dy2) {
            return;
        }
        // Swapping the source pair along with the destination keeps the mirror; the step then
        // comes out negative.
        if (dx2 < dx1) {
            int t = dx1; dx1 = dx2; dx2 = t;
            t = sx1; sx1 = sx2; sx2 = t;
        }
        if (dy2 < dy1) {
            int t = dy1; dy1 = dy2; dy2 = t;
            t = sy1; sy1 = sy2; sy2 = t;
        }
        // 32 source pixels onto 64 give a step of 128, half a source pixel each, and the first
        // sample lands a quarter into pixel 0. Mirrored, 32 down to 0 starts at 31.75, which is
        // pixel 31.
        int stepX = ((sx2 - sx1) << 8) / (dx2 - dx1);
        int stepY = ((sy2 - sy1) << 8) / (dy2 - dy1);
        int[] xs = span(dx1 + transX, dx2 - dx1, (sx1 << 8) + stepX / 2, stepX, clipX, clipX + clipW, b.width);
        int[] ys = span(dy1 + transY, dy2 - dy1, (sy1 << 8) + stepY / 2, stepY, clipY, clipY + clipH, b.height);
        if (xs == null || ys == null) {
            return;
        }
        // A 1:1 blit takes the unscaled path; anything else is drawn row by row.
        if (stepX == 256 && stepY == 256) {
            r.drawTextured(b, xs[0], ys[0], xs[2] >> 8, ys[2] >> 8, xs[1], ys[1]);
            return;
        }
        for (int row = 0; row < ys[1]; row++) {
            int v = (ys[2] + row * stepY) >> 8;
            // Each row samples its own source row v; the offset is the flat bitmap index in 8.8.
            r.drawTexturedScaled(b, xs[0], ys[0] + row, xs[1], 1, stepX, (v * b.width << 8) + xs[2], 0);
        }
    }

    /**
     * One axis of a blit: the first device pixel, the pixel count and the first source position
     * (8.8) after cutting the span to [lo, hi) and to the source positions inside [0, size).
     */
    static int[] span(int d, int count, int u, int step, int lo, int hi, int size) {
        // A span starting at d = -10 with lo 0 skips its first 10 pixels. The loops then trim ends
        // whose sample lies off the bitmap, and since the samples move one way, trimming the ends
        // is enough.
        int first = Math.max(0, lo - d);
        int last = Math.min(count, hi - d);
        while (first < last && ((u + first * step) < 0 || (u + first * step) >> 8 >= size)) {
            first++;
        }
        while (last > first && ((u + (last - 1) * step) < 0 || (u + (last - 1) * step) >> 8 >= size)) {
            last--;
        }
        return first < last ? new int[] {d + first, last - first, u + first * step} : null;
    }

    /**
     * Texture-maps src (left, top, width, height; a negative width mirrors) onto the corners
     * top-left, top-right, bottom-left, bottom-right, as two triangles.
     */
    void drawQuad(Bitmap b, Vec2 tl, Vec2 tr, Vec2 bl, Vec2 br, Rect src) {
        Rasterizer r = b == null || b.pixels == null ? null : pick(b);
        if (r == null) {
            return;
        }
        // Quads are drawn only by BLEND, ADD or COPY; a MASK pick falls back to COPY.
        if (r != BLEND && r != ADD) {
            r = COPY;
        }
        // Texture coordinates are 20.12 fixed point. The far edges stop one unit short so sampling
        // stays inside the source.
        int u0 = src.left << 12;
        int v0 = src.top << 12;
        int u1 = ((src.left + src.width) << 12) - 1;
        int v1 = ((src.top + src.height) << 12) - 1;
        r.drawTexturedPolygon(fx(tl), fy(tl), fx(tr), fy(tr), fx(bl), fy(bl), u0, v0, u1, v0, u0, v1, b);
        r.drawTexturedPolygon(fx(tr), fy(tr), fx(br), fy(br), fx(bl), fy(bl), u1, v0, u1, v1, u0, v1, b);
    }

    int fx(Vec2 p) {
        // Device coordinates are 22.10 fixed point; fy adds 512, which is half a pixel.
        return (int) ((p.x + transX) * 1024.0F);
    }

    int fy(Vec2 p) {
        return (int) ((p.y + transY) * 1024.0F) + 512;
    }

    /** A w by h sprite centred on (cx, cy), turned by angle radians. */
    void drawSprite(Bitmap b, int cx, int cy, int w, int h, float angle, Rect src) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        Vec2[] corners = new Vec2[4];
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? -w * 0.5F : w * 0.5F;
            float y = i < 2 ? -h * 0.5F : h * 0.5F;
            // Corners go top-left, top-right, bottom-left, bottom-right, as drawQuad expects. A
            // positive angle turns the sprite anticlockwise on screen: at pi/2 the middle of the
            // right edge moves to (cx, cy - w/2).
            corners[i] = new Vec2(cx + x * cos + y * sin, cy - x * sin + y * cos);
        }
        drawQuad(b, corners[0], corners[1], corners[2], corners[3], src);
    }
}
