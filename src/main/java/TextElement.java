/**
 * Draws a zero-terminated byte string with a font. flags3 holds the layout: bits 0-1 give
 * horizontal alignment (1 center, 2 right), bits 2-3 give vertical alignment (4 middle, 8 bottom),
 * 0x10 scaled, 0x40 boxed, 0x100 alpha and 0x200 drop shadow.
 */
public class TextElement extends SceneNode {

    byte[] textBytes = null;
    Font2 font = null;   // The primary font
    Font2 altFont = null; // The secondary font that can replace the primary one
    int flags3 = 0;
    float scale = 1.0F;
    float maxScale = 1.0F;
    float minScale = 0.1F;
    int alpha3 = 0;

    TextElement(Rect area, Font2 f, byte chars[]) {
        super(area);
        font = f;
        altFont = f;
        if (chars != null) {
            setText(chars);
        }
        // flags3 is reset after setText has already run, so a scaled fit is never applied from
        // this constructor.
        flags3 = 0;
    }

    TextElement(Rect area, Font2 f, String s) {
        super(area);
        font = f;
        altFont = f;
        flags3 = 0;
        if (s != null) {
            setText(s);
        }
    }

    void renderSelf(Graphics2 g) {
        if (font != null) {
            Font2 f2 = font;
            // With flags bit 2 clear, the alternate font is used, or the text is drawn at half
            // alpha when there is none; the alpha is restored to 255 at the end under the same
            // test.
            if ((flags & 2) == 0) {
                if (altFont != null) {
                    f2 = altFont;
                } else {
                    g.setAlpha(128);
                }
            }

            int x = screenPos.x;
            int y = screenPos.y;
            if ((flags3 & 0x40) != 0) {
                if ((flags3 & 0x100) != 0) {
                    f2.drawBoxedWithAlpha(g, textBytes, flags3, x, y, area.width, area.height, scale, alpha3);
                } else {
                    f2.drawBoxed(g, textBytes, flags3, x, y, area.width, area.height, scale);
                }
            } else if (flags3 == 0) {
                f2.drawText(g, textBytes, x, y);
            } else if ((flags3 & 0x10) != 0) {
                int i = flags3 & 3;
                if (i == 1) {
                    x += (area.width - f2.measureScaled(textBytes, scale)) / 2;
                } else if (i == 2) {
                    x += area.width - f2.measureScaled(textBytes, scale);
                }
                i = flags3 & 0xc;
                if (i == 4) {
                    y = (int) (y + (area.height - f2.lineHeight * scale) * 0.5F);
                } else if (i == 8) {
                    y = (int) (y + (area.height - ((f2.lineHeight) * scale)));
                }
                if ((flags3 & 0x100) != 0) {
                    // The shadow is drawn one pixel down and right with colour index 6, then the
                    // colour is set back to 4 before the main text is drawn.
                    if ((flags3 & 0x200) != 0) {
                        f2.setColorIndex(6);
                        f2.drawTextWithAlpha(g, textBytes, x + 1, y + 1, alpha3, scale);
                        f2.setColorIndex(4);
                    }
                    f2.drawTextWithAlpha(g, textBytes, x, y, alpha3, scale);
                } else {
                    if ((flags3 & 0x200) != 0) {
                        f2.layers[0].colorIndex = 6;
                        f2.drawTextScaled(g, textBytes, x + 1, y + 1, scale);
                        f2.layers[0].colorIndex = 4;
                    }
                    f2.drawTextScaled(g, textBytes, x, y, scale);
                }
            } else {
                int i = flags3 & 3;
                if (i == 1) {
                    x = (int) (x + (area.width - f2.measureScaled(textBytes, scale)) * 0.5F);
                } else if (i == 2) {
                    // Unlike the centering case, right alignment here uses the unscaled width.
                    x += area.width - f2.measure(textBytes);
                }
                i = flags3 & 0xc;
                if (i == 4) {
                    y += (int) ((area.height - f2.lineHeight) * 0.5F);
                } else if (i == 8) {
                    y += area.height - f2.lineHeight;
                }
                if ((flags3 & 0x100) != 0) {
                    if ((flags3 & 0x200) != 0) {
                        f2.layers[0].colorIndex = 6;
                        f2.drawTextWithAlpha(g, textBytes, x + 1, y + 1, alpha3, 1.0F);
                        f2.layers[0].colorIndex = 4;
                    }
                    f2.drawTextWithAlpha(g, textBytes, x, y, alpha3, 1.0F);
                } else {
                    if ((flags3 & 0x200) != 0) {
                        f2.layers[0].colorIndex = 6;
                        f2.drawText(g, textBytes, x + 1, y + 1);
                        f2.layers[0].colorIndex = 4;
                    }
                    f2.drawText(g, textBytes, x, y);
                }
            }
            if ((flags & 2) == 0) {
                g.setAlpha(255);
            }
        }
    }

    /**
     * When bit 0x10 is set, the scale starts at maxScale and shrinks until the text fits the area
     * width, or it uses the font's box fit when 0x40 is set, then is clamped to
     * minScale..maxScale. For example, a width of 200 in an area of 100 gives a scale of 0.5.
     */
    void setText(byte chars[]) {
        textBytes = chars;
        if ((flags3 & 0x10) != 0) {
            scale = maxScale;
            if ((flags3 & 0x40) == 0) {
                float width = font.measure(chars);
                if (width > area.width) {
                    scale = area.width / width;
                }
            } else {
                scale = font.fitScale(chars, scale, area);
            }
            if (scale < minScale) {
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale;
            }
        }
    }

    void setText(String s) {
        setText(Font2.encode(s));
    }
}
