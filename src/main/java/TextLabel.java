/**
 * A particle holding a string and a font; setText copies the string and caches its width from that
 * font, or 0 when there is none.
 */
public class TextLabel extends Particle2 {
  String text;
  float width;
  Font2 font;
  boolean wrapped;

  TextLabel() {
    setText("", null);
  }



   void setText(String pText, Font2 pFont) {
      text = new String(pText);
      font = pFont;
      if (font != null) { this.font = pFont; this.width = font.stringWidth(text); }
      else this.width = 0;
  }
}
