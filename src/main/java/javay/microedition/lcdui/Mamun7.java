package javay.microedition.lcdui;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas base class of the game: hands every key press and release on to
 * keyPressED / keyReleasED, which the subclass writes.
 */
public abstract class Mamun7 extends Canvas {

    protected void keyPressed(int keyCode) {
        keyPressED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleasED(keyCode);
    }

    public abstract void keyPressED(int keyCode);

    public abstract void keyReleasED(int keyCode);
}
