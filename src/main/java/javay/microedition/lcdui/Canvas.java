package javay.microedition.lcdui;

/**
 * The editor's canvas writes its key handler as KeyPressed; the phone's keyPressed reaches it here.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {

    protected void keyPressed(int keyCode) {
        KeyPressed(keyCode);
    }

    public abstract void KeyPressed(int keyCode);
}
