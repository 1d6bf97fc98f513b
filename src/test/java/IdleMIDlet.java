import javax.microedition.midlet.MIDlet;

/**
 * Sets the emulator up for the tests without starting a game: the tests build their own canvas.
 */
public class IdleMIDlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
