/**
 * Draws a zero-terminated byte string with a font. textFlags holds the layout: bits 0-1 give
 * horizontal alignment (1 center, 2 right), bits 2-3 give vertical alignment (4 middle, 8 bottom),
 * 0x10 scaled, 0x40 boxed, 0x100 alpha and 0x200 drop shadow.
 */
public class TextElement extends SceneNode {

    /**
     * Zero-terminated text as given to setText; the array itself is stored, not copied.
     */
    byte[] textBytes = null;
    Font2 font = null;   // The primary font
    Font2 altFont = null; // The secondary font that can replace the primary one
    int textFlags = 0;
    float scale = 1.0F;
    /**
     * Upper and lower bounds for the scale that setText fits when 0x10 is set.
     */
    float maxScale = 1.0F;
    float minScale = 0.1F;
    /**
     * Alpha passed to the font's alpha drawing calls when textFlags has 0x100.
     */
    int textAlpha = 0;

    TextElement(Rect area, Font2 f, byte chars[]) {
        super(area);
        font = f;
        altFont = f;
        if (chars != null) {
            setText(chars);
        }
        // textFlags is reset after setText has already run, so a scaled fit is never applied from
        // this constructor.
        textFlags = 0;
    }

    TextElement(Rect area, Font2 f, String s) {
        super(area);
        font = f;
        altFont = f;
        textFlags = 0;
        if (s != null) {
            setText(s);
        }
    }

    /**
     * When flags bit 1 is clear, altFont is used; if there is no altFont, the text is drawn at
     * alpha 128 and alpha is set back to 255 at the end. Boxed text (0x40) is handed to the font
     * together with the whole area. A textFlags of 0 draws at the node's position. Any other value
     * aligns the text within the area, using scaled metrics when 0x10 is set.
     */
    void renderSelf(Graphics2 g) {
        if (font != null) {
            Font2 drawFont = font;
            if ((flags & 2) == 0) {
                if (altFont != null) {
                    drawFont = altFont;
                } else {
                    g.setAlpha(128);
                }
            }

            int x = screenPos.x;
            int y = screenPos.y;
            if ((textFlags & 0x40) != 0) {
                if ((textFlags & 0x100) != 0) {
                    drawFont.drawBoxedWithAlpha(g, textBytes, textFlags, x, y, area.width, area.height, scale, textAlpha);
                } else {
                    drawFont.drawBoxed(g, textBytes, textFlags, x, y, area.width, area.height, scale);
                }
            } else if (textFlags == 0) {
                drawFont.drawText(g, textBytes, x, y);
            } else if ((textFlags & 0x10) != 0) {
                int i = textFlags & 3;
                if (i == 1) {
                    // Centring example: with an area width of 100 and a scaled text width of 60, x
                    // moves right by 20.
                    x += (area.width - drawFont.measureScaled(textBytes, scale)) / 2;
                } else if (i == 2) {
                    x += area.width - drawFont.measureScaled(textBytes, scale);
                }
                i = textFlags & 0xc;
                if (i == 4) {
                    y = (int) (y + (area.height - drawFont.lineHeight * scale) * 0.5F);
                } else if (i == 8) {
                    y = (int) (y + (area.height - ((drawFont.lineHeight) * scale)));
                }
                if ((textFlags & 0x100) != 0) {
                    if ((textFlags & 0x200) != 0) {
                        // The shadow is drawn one pixel down and right with colour index 6, then
                        // index 4 is set for the main text drawn after it.
                        drawFont.setColorIndex(6);
                        drawFont.drawTextWithAlpha(g, textBytes, x + 1, y + 1, textAlpha, scale);
                        drawFont.setColorIndex(4);
                    }
                    drawFont.drawTextWithAlpha(g, textBytes, x, y, textAlpha, scale);
                } else {
                    if ((textFlags & 0x200) != 0) {
                        drawFont.layers[0].colorIndex = 6;
                        drawFont.drawTextScaled(g, textBytes, x + 1, y + 1, scale);
                        drawFont.layers[0].colorIndex = 4;
                    }
                    drawFont.drawTextScaled(g, textBytes, x, y, scale);
                }
            } else {
                int i = textFlags & 3;
                if (i == 1) {
                    x = (int) (x + (area.width - drawFont.measureScaled(textBytes, scale)) * 0.5F);
                } else if (i == 2) {
                    x += area.width - drawFont.measure(textBytes);
                }
                i = textFlags & 0xc;
                if (i == 4) {
                    y += (int) ((area.height - drawFont.lineHeight) * 0.5F);
                } else if (i == 8) {
                    y += area.height - drawFont.lineHeight;
                }
                if ((textFlags & 0x100) != 0) {
                    if ((textFlags & 0x200) != 0) {
                        drawFont.layers[0].colorIndex = 6;
                        drawFont.drawTextWithAlpha(g, textBytes, x + 1, y + 1, textAlpha, 1.0F);
                        drawFont.layers[0].colorIndex = 4;
                    }
                    drawFont.drawTextWithAlpha(g, textBytes, x, y, textAlpha, 1.0F);
                } else {
                    if ((textFlags & 0x200) != 0) {
                        drawFont.layers[0].colorIndex = 6;
                        drawFont.drawText(g, textBytes, x + 1, y + 1);
                        drawFont.layers[0].colorIndex = 4;
                    }
                    drawFont.drawText(g, textBytes, x, y);
                }
            }
            if ((flags & 2) == 0) {
                g.setAlpha(255);
            }
        }
    }

    /**
     * With 0x10 set, the scale restarts from maxScale. Unboxed text shrinks by area width over
     * measured width only when it is wider than the area, and boxed text uses the font's fitScale.
     * The result is then clamped to minScale..maxScale. For example, a 200-wide string in a
     * 100-wide area with maxScale 1.0 gets scale 0.5. Without 0x10, scale is left unchanged.
     */
    void setText(byte chars[]) {
        textBytes = chars;
        if ((textFlags & 0x10) != 0) {
            scale = maxScale;
            if ((textFlags & 0x40) == 0) {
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
        // Font2.encode turns the string into the byte form that the byte overload stores.
        setText(Font2.encode(s));
    }
}
