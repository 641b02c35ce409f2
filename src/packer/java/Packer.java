import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Build tool, not part of the game: turns the typed values of a text source into little-endian
 * bytes and writes them as one zip entry. Usage: Packer source.txt out.zip entryName
 *
 *   # ...              a comment to the end of the line
 *   b N  s N  i N  f N a byte, short, int or float
 *   t "text"           raw text: a short length, then the bytes (ISO-8859-1)
 *   png W H RGB [EDGE] an int size, then a PNG of W x H in colour RGB (hex), with a 2-pixel
 *                      border in EDGE when given
 *   glyphs PX W H      an int size, then a PNG of the characters 32..127, white on clear, drawn
 *                      from the system's monospaced font at PX pixels in cells of W x H, 16 a row
 *   ( ... )            a record: groups values
 *   [ ... ]            a list: a short count of the records directly inside, then the records
 */
public class Packer {
    final List<String> tokens = new ArrayList<>();
    int next = 0;

    public static void main(String[] args) throws IOException {
        Packer packer = new Packer();
        // The source is read as UTF-8, but text values are written as ISO-8859-1, where characters
        // outside Latin-1 become '?'.
        packer.tokenize(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (packer.next < packer.tokens.size()) {
            packer.value(out);
        }
        // Made absolute so a bare file name still has a parent directory to create.
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]))) {
            zip.putNextEntry(new ZipEntry(args[2]));
            zip.write(out.toByteArray());
            zip.closeEntry();
        }
    }

    void tokenize(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#') {
                while (i < text.length() && text.charAt(i) != '\n') i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                // The token keeps its opening quote as a marker; "t" strips it. A backslash takes
                // the next character literally, and an unclosed quote runs off the end and throws.
                StringBuilder s = new StringBuilder("\"");
                for (i++; text.charAt(i) != '"'; i++) {
                    s.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                }
                tokens.add(s.toString());
                i++;
            } else {
                // A bare token runs to the next whitespace, so brackets need spaces round them
                // ("(b" is one token), and '#' inside a token starts no comment.
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
                tokens.add(text.substring(start, i));
            }
        }
    }

    /** Writes one value, record or list, and says whether it was a record. */
    boolean value(ByteArrayOutputStream out) throws IOException {
        String kind = tokens.get(next++);
        switch (kind) {
            // Integer.decode also takes "0x" hex and a minus sign; write keeps only the low 8
            // bits, so 0x1FF writes 0xFF.
            case "b": out.write(Integer.decode(tokens.get(next++))); return false;
            case "s": le(out, Integer.decode(tokens.get(next++)), 2); return false;
            case "i": le(out, Integer.decode(tokens.get(next++)), 4); return false;
            case "f": le(out, Float.floatToIntBits(Float.parseFloat(tokens.get(next++))), 4); return false;
            case "t": {
                byte[] text = tokens.get(next++).substring(1).getBytes(StandardCharsets.ISO_8859_1);
                // The length counts bytes, which in ISO-8859-1 equals the number of characters.
                le(out, text.length, 2);
                out.write(text);
                return false;
            }
            case "png": {
                int w = Integer.parseInt(tokens.get(next++));
                int h = Integer.parseInt(tokens.get(next++));
                int fill = Integer.parseInt(tokens.get(next++), 16);
                // Only a token of exactly six hex digits is taken as the edge, so a following kind
                // or bracket is never swallowed.
                boolean edged = next < tokens.size() && tokens.get(next).matches("[0-9A-Fa-f]{6}");
                int edge = edged ? Integer.parseInt(tokens.get(next++), 16) : fill;
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // With a 2-pixel border, an image 4 or fewer pixels across in either
                        // direction is all edge; at 5 wide only x = 2 takes the fill.
                        boolean border = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                        image.setRGB(x, y, border ? edge : fill);
                    }
                }
                image(out, image);
                return false;
            }
            case "glyphs": {
                int px = Integer.parseInt(tokens.get(next++));
                int w = Integer.parseInt(tokens.get(next++));
                int h = Integer.parseInt(tokens.get(next++));
                // Characters 32..127 are 96 cells, 16 a row, so 6 rows: with 8 x 16 cells the
                // sheet is 128 x 96.
                BufferedImage image = new BufferedImage(16 * w, 6 * h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, px));
                g.setColor(Color.WHITE);
                // Centres the glyphs vertically in the cell: h 16, ascent 12, descent 3 gives (16
                // + 12 - 3) / 2 = 12.
                int baseline = (h + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
                for (int c = 32; c < 128; c++) {
                    // 'A' (65) is cell 33, so it sits in column 1 of row 2.
                    g.drawString(String.valueOf((char) c), (c - 32) % 16 * w, (c - 32) / 16 * h + baseline);
                }
                g.dispose();
                image(out, image);
                return false;
            }
            case "(":
                while (!tokens.get(next).equals(")")) value(out);
                next++;
                return true;
            case "[": {
                // The items go to their own buffer because the count has to be written before
                // them.
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                int count = 0;
                while (!tokens.get(next).equals("]")) {
                    // Only records are counted: a bare value directly inside a list is written but
                    // adds nothing to the count.
                    if (value(items)) count++;
                }
                next++;
                le(out, count, 2);
                items.writeTo(out);
                return false;
            }
            default:
                // next has already moved past the kind, so next - 1 is its index.
                throw new IOException("unknown value " + kind + " at token " + (next - 1));
        }
    }

    static void image(ByteArrayOutputStream out, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        le(out, png.size(), 4);
        png.writeTo(out);
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian: 0x1234 in 2 bytes writes 0x34 then 0x12; write keeps the low 8 bits
            // of each shift.
            out.write(value >> (8 * i));
        }
    }
}
