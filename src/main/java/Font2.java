import java.io.IOException;

/**
 * Bitmap font: glyph cells on page bitmaps. Texts are zero-terminated byte strings (a byte 10
 * breaks a boxed text). The page drawn is chosen by the colour index of layer 0: page i holds
 * the glyphs in colour i (4 is the normal colour, 6 the shadow), page 0 when there is no page i.
 */
class Font2 {
    static class Layer {
        int colorIndex = 4;
    }

    int pageCount;
    Bitmap[] pages;
    int lineHeight;
    int cellHeight;
    Layer[] layers = {new Layer()};
    /**
     * Indexed by byte code. Codes the record leaves out keep width 0, so they take no space and
     * draw nothing.
     */
    short[] glyphX = new short[256];
    short[] glyphY = new short[256];
    byte[] glyphWidth = new byte[256];

    Font2() {
    }

    /**
     * Reads one font record, little-endian:
     *   short cellHeight                       height of every glyph cell, and the line height
     *   short charCount, then charCount times  byte code, short x, short y, byte width
     *                                          (the glyph's cell on each page; width is also the advance)
     *   short pageCount                        the caller then reads that many short
     *                                          bitmap ids into pages
     * Throws IOException when the record is cut short.
     */
    void load(ByteReader reader) throws IOException {
        cellHeight = reader.readShort();
        lineHeight = cellHeight;
        int charCount = reader.readShort();
        for (int i = 0; i < charCount; i++) {
            // The mask lets codes 128 to 255 index the tables instead of going negative.
            int code = reader.readByte() & 0xFF;
            glyphX[code] = reader.readShort();
            glyphY[code] = reader.readShort();
            glyphWidth[code] = reader.readByte();
        }
        pageCount = reader.readShort();
        // A negative page count gives an empty array, and drawLine then draws nothing.
        pages = new Bitmap[Math.max(pageCount, 0)];
    }

    /** Sets the drawn line height in pixels; glyphs are scaled to it. */
    void setSize(int px) {
        lineHeight = px;
    }

    void setColorIndex(int i) {
        layers[0].colorIndex = i;
    }

    static byte[] encode(String s) {
        byte[] text = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters above 255 become '?'. The extra last byte stays 0 as the terminator.
            text[i] = (byte) (c < 256 ? c : '?');
        }
        return text;
    }

    float advance(int c) {
        // Widths scale from cell height to line height: width 10, cellHeight 20 and lineHeight 30
        // give 15. A cellHeight of 0 gives 0 instead of dividing by zero.
        return cellHeight > 0 ? (glyphWidth[c & 0xFF] & 0xFF) * (float) lineHeight / cellHeight : 0.0F;
    }

    /** Unscaled width of the text up to its first 0 or line break. */
    int measure(byte[] text) {
        float w = 0.0F;
        for (int i = 0; text != null && i < text.length && text[i] != 0 && text[i] != 10; i++) {
            w += advance(text[i]);
        }
        return (int) w;
    }

    float measureScaled(byte[] text, float scale) {
        return measure(text) * scale;
    }

    float measure(String text, float scale) {
        return measureScaled(encode(text), scale);
    }

    int stringWidth(String text) {
        return measure(encode(text));
    }

    void drawText(Graphics2 g, byte[] text, int x, int y) {
        drawTextWithAlpha(g, text, x, y, 0, 1.0F);
    }

    void drawTextScaled(Graphics2 g, byte[] text, int x, int y, float scale) {
        drawTextWithAlpha(g, text, x, y, 0, scale);
    }

    void draw(Graphics2 g, String text, int x, int y, float scale) {
        drawTextWithAlpha(g, encode(text), x, y, 0, scale);
    }

    /** Draws one line from y as its top; wobble moves even glyphs down and odd ones up. */
    void drawTextWithAlpha(Graphics2 g, byte[] text, int x, int y, int wobble, float scale) {
        drawLine(g, text, 0, text == null ? 0 : text.length, x, y, wobble, scale);
    }

    void drawLine(Graphics2 g, byte[] text, int from, int to, float x, int y, int wobble, float scale) {
        if (pages == null || pages.length == 0) {
            return;
        }
        int colour = layers[0].colorIndex;
        // A colour index outside the pages falls back to page 0.
        Bitmap page = pages[colour >= 0 && colour < pages.length ? colour : 0];
        int h = (int) (lineHeight * scale);
        for (int i = from; i < to && text[i] != 0 && text[i] != 10; i++) {
            int c = text[i] & 0xFF;
            float w = advance(c) * scale;
            // Parity is taken from the position in the whole text, not in the line, so a wrapped
            // line may start with either offset.
            int dy = (i & 1) == 0 ? wobble : -wobble;
            g.drawImage(page, (int) x, y + dy, (int) (x + w), y + dy + h, glyphX[c], glyphY[c], glyphX[c] + (glyphWidth[c] & 0xFF), glyphY[c] + cellHeight);
            x += w;
        }
    }

    void drawBoxed(Graphics2 g, byte[] text, int flags, int x, int y, int w, int h, float scale) {
        drawBoxedWithAlpha(g, text, flags, x, y, w, h, scale, 0);
    }

    /**
     * Word-wraps the text to w at the given scale and draws it in the box: flags bits 0-1 align
     * each line (1 centre, 2 right), bits 2-3 the block (4 middle, 8 bottom), 0x200 adds a shadow
     * in colour 6 one pixel down and right.
     */
    void drawBoxedWithAlpha(Graphics2 g, byte[] text, int flags, int x, int y, int w, int h, float scale, int wobble) {
        int[] breaks = wrap(text, w / scale);
        int lines = breaks.length / 2;
        float lh = lineHeight * scale;
        float top = y;
        if ((flags & 0xC) == 4) {
            top += (h - lines * lh) * 0.5F;
        } else if ((flags & 0xC) == 8) {
            top += h - lines * lh;
        }
        int colour = layers[0].colorIndex;
        // With 0x200, pass 0 draws the shadow one pixel down and right before pass 1 draws the
        // text. The caller's colour index is restored afterwards.
        for (int pass = (flags & 0x200) != 0 ? 0 : 1; pass < 2; pass++) {
            layers[0].colorIndex = pass == 0 ? 6 : colour;
            for (int l = 0; l < lines; l++) {
                float lw = width(text, breaks[2 * l], breaks[2 * l + 1]) * scale;
                float lx = x;
                if ((flags & 3) == 1) {
                    lx += (w - lw) * 0.5F;
                } else if ((flags & 3) == 2) {
                    lx += w - lw;
                }
                drawLine(g, text, breaks[2 * l], breaks[2 * l + 1], lx + (1 - pass), (int) (top + l * lh) + (1 - pass), wobble, scale);
            }
        }
        layers[0].colorIndex = colour;
    }

    float width(byte[] text, int from, int to) {
        float w = 0.0F;
        for (int i = from; i < to; i++) {
            w += advance(text[i]);
        }
        return w;
    }

    /** Line starts and ends (pairs) of the text wrapped at spaces to maxWidth; 10 forces a break. */
    int[] wrap(byte[] text, float maxWidth) {
        int[] breaks = new int[0];
        int end = 0;
        while (text != null && end < text.length && text[end] != 0) {
            end++;
        }
        int start = 0;
        while (start < end) {
            int stop = start;
            int lastSpace = -1;
            float w = 0.0F;
            while (stop < end && text[stop] != 10) {
                w += advance(text[stop]);
                // The stop > start test keeps at least one glyph per line, so a glyph wider than
                // maxWidth cannot stall the loop.
                if (w > maxWidth && stop > start) {
                    break;
                }
                if (text[stop] == ' ') {
                    lastSpace = stop;
                }
                stop++;
            }
            int next = stop;
            // With advances of 10 and maxWidth 45, "ab cd" overflows at 'd' and breaks at the
            // space: the lines are "ab" and "cd", and the space is dropped. With no space after
            // start, the line is cut mid-word.
            if (stop < end && text[stop] != 10 && lastSpace > start) {
                stop = lastSpace;
                next = lastSpace + 1;
            } else if (stop < end && text[stop] == 10) {
                // The line break byte belongs to neither line: "a\n\nb" gives "a", an empty line
                // and "b".
                next = stop + 1;
            }
            breaks = java.util.Arrays.copyOf(breaks, breaks.length + 2);
            breaks[breaks.length - 2] = start;
            breaks[breaks.length - 1] = stop;
            start = next;
        }
        return breaks;
    }

    /** The largest scale up to maxScale at which the wrapped text fits the area, down to 0.1. */
    float fitScale(byte[] text, float maxScale, Rect area) {
        float scale = maxScale;
        // Shrinks by 5% a step (1, 0.95, 0.9025 ...) until both the height and the widest line
        // fit. When nothing fits, it returns the first scale at or under 0.1 without checking it.
        while (scale > 0.1F && (wrap(text, area.width / scale).length / 2 * lineHeight * scale > area.height || widest(text, area.width / scale) * scale > area.width)) {
            scale *= 0.95F;
        }
        return scale;
    }

    float widest(byte[] text, float maxWidth) {
        int[] breaks = wrap(text, maxWidth);
        float w = 0.0F;
        for (int l = 0; l < breaks.length; l += 2) {
            w = Math.max(w, width(text, breaks[l], breaks[l + 1]));
        }
        return w;
    }
}
