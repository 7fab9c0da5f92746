package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The small font of the status line and of the clipboard menu's label.
 */
public class Initializer {

    public static int textHeight;
    private static Font font;

    /**
     * The only place that sets font and textHeight; drawText needs an Initializer built first.
     */
    public Initializer() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textHeight = font.getHeight();
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        // The caller's font is put back so the canvas keeps drawing with its own.
        Font previous = g.getFont();
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(previous);
    }
}
