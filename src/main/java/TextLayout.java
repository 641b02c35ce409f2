/*
 * Turns a text into a row of glyph ids held in glyphIds. setText copies the strings and sizes the
 * id array, and layoutText then fills it. In mode 1073741825, uppercase letters from a fixed set
 * are placed first in reading order. Every other character is then taken in random order:
 * lowercase letters from the same set share their uppercase ids, and anything else gets 12288. The
 * remaining fields hold layout defaults and flags that layoutText resets.
 */
import java.util.BitSet;

public class TextLayout {
    int[] glyphIds;

    int glyphCount;

    float[] tabStops;

    float cursorX;
    boolean hasOverflow;

    int lineLimit;

    String text;
    String secondaryText;
    boolean justified;

    float baseline;

    float offsetX;
    float offsetY;

    float letterSpacing;

    float scale;

    float spacing;

    float lineSpacing;
    boolean italic;

    boolean shadow;

    boolean hidden;

    int getGlyphCount() {
        return glyphCount;
    }

    TextLayout() {
        italic = false;
        shadow = false;
        offsetX = 0.0F;
        spacing = 0.125F;
        offsetY = 0.0F;
        lineSpacing = 0.125F;
        baseline = 0.0F;
        scale = 0.5F;
        letterSpacing = 0.25F;
        cursorX = 0.1F;
        glyphCount = 0;
        glyphIds = null;
        lineLimit = 4;
        justified = false;
        hasOverflow = false;
        hidden = false;
        text = null;
        secondaryText = null;
        tabStops = new float[3];
        tabStops[0] = 150.0F;
        tabStops[1] = 300.0F;
        tabStops[2] = 450.0F;
    }

    void setGlyphCount(int count) {
        glyphCount = count;
        // Every slot starts out holding count itself, so count 3 gives [3, 3, 3]; slots that
        // layoutText never reaches keep that value.
        glyphIds = new int[glyphCount];
        for (int i = 0; i < count; i++) {
            glyphIds[i] = count;
        }
    }

    boolean setGlyphId(int index, int glyph) {
        // Writes at or past glyphCount are ignored and reported as false.
        if (index < glyphCount) {
            glyphIds[index] = glyph;
            return true;
        }
        return false;
    }

    int getGlyphId(int index) {
        // Reads at or past glyphCount return -1.
        if (index < glyphCount) {
            return glyphIds[index];
        }
        return -1;
    }

    void setText(int count, String text, String secondaryText) {
        // Both strings must be non-null. The glyph ids are then reset to count.
        this.text = new String(text);
        this.secondaryText = new String(secondaryText);
        setGlyphCount(count);
    }

    void layoutText(Unit unit, int mode) {
        cursorX = 0.0F;
        justified = false;
        hasOverflow = false;
        hidden = false;
        offsetX = 0.0F;
        offsetY = 0.0F;
        // glyphCount is read once here. layoutText never writes past it, since setGlyphId rejects
        // such indices and the random pass stops there.
        int count = glyphCount;
        // With no text, only the resets above take effect.
        if (text == null) {
            return;
        }
        int index = 0;
        int glyphIndex = 0;
        int length = text.length();
        int remaining = length;
        // One bit per character still unplaced, for a text of any length.
        BitSet mask = new BitSet(length);
        mask.set(0, length);
        // Uppercase letters are placed in order first, the rest in random order afterwards.
        while (index < length && remaining > 0) {
            char ch = text.charAt(index);
            int glyph = 0;
            // Only this mode maps characters. In any other mode glyph stays 0 and nothing is
            // written, but the random pass below still clears every character.
            if (mode == 1073741825) {
                switch (ch) {
                    case 'B':
                        glyph = 12294;
                        break;
                    case 'C':
                        glyph = 12298;
                        break;
                    case 'E':
                        glyph = 12293;
                        break;
                    case 'F':
                        glyph = 12297;
                        break;
                    case 'G':
                        glyph = 12289;
                        break;
                    case 'M':
                        glyph = 12288;
                        break;
                    case 'O':
                        glyph = 12292;
                        break;
                    case 'P':
                        glyph = 12290;
                        break;
                    case 'R':
                        glyph = 12296;
                        break;
                    case 'S':
                        glyph = 12291;
                        break;
                    case 'V':
                        glyph = 12295;
                }
            }
            if (glyph != 0) {
                // Each placement advances the output slot and marks the character as used.
                if (glyph > 0) {
                    setGlyphId(glyphIndex++, glyph);
                    mask.clear(index);
                    remaining--;
                } else {
                    glyphIndex++;
                }
            }
            index++;
        }
        int pick;
        if (remaining > 0) {
            // Stops when the output is full or every character has been used, so surplus
            // characters are dropped.
            while (glyphIndex < count && !mask.isEmpty()) {
                // Chooses the pick-th bit still set: cleared bits are skipped, and each set bit
                // lowers pick until it reaches 0.
                pick = Engine.randomIntUpTo(remaining);
                index = 0;
                while (index < length) {
                    if (!mask.get(index)) {
                        index++;
                        continue;
                    }
                    if (pick != 0) {
                        pick--;
                        index++;
                        continue;
                    }
                    break;
                }
                // Example: "Go!" with glyphCount 3 places 'G' as 12289 first, leaving bits 1 and
                // 2. A pick of 1 skips 'o' and takes '!', giving 12288, and a final pick of 0
                // takes 'o' as 12292.
                mask.clear(index);
                remaining--;
                char ch = text.charAt(index);
                int glyph = 0;
                if (mode == 1073741825) {
                    switch (ch) {
                        case 'b':
                            glyph = 12294;
                            break;
                        case 'c':
                            glyph = 12298;
                            break;
                        case 'e':
                            glyph = 12293;
                            break;
                        case 'f':
                            glyph = 12297;
                            break;
                        case 'g':
                            glyph = 12289;
                            break;
                        case 'o':
                            glyph = 12292;
                            break;
                        case 'p':
                            glyph = 12290;
                            break;
                        case 'r':
                            glyph = 12296;
                            break;
                        case 's':
                            glyph = 12291;
                            break;
                        case 'v':
                            glyph = 12295;
                            break;
                        default:
                            // Lowercase letters outside the set, digits, punctuation and uppercase
                            // letters skipped in the first pass all get 12288.
                            glyph = 12288;
                    }
                }
                if (glyph != 0) {
                    if (glyph > 0) {
                        setGlyphId(glyphIndex++, glyph);
                    } else {
                        glyphIndex++;
                    }
                }
            }
        }
    }
}
