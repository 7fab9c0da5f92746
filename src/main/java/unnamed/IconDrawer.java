package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The clipboard menu's icons (Cut, Copy, Paste, Delete, +Buffer, Edit): 16x16 each, side by side
 * in one strip among the jar's resources.
 */
public class IconDrawer {

    private static Image icons;

    public IconDrawer() throws IOException {
        // Loaded into a static field, so drawIcon needs one IconDrawer built first.
        icons = Image.createImage("/icons.png");
    }

    public static void drawIcon(Graphics g, int i, int x, int y) {
        // Icon i starts at x = i * 16 in the strip: Paste, number 2, is at 32.
        g.drawRegion(icons, i * 16, 0, 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
