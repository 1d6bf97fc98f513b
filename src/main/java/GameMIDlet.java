import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows one MarioCanvas and runs its timer loop on a thread of its own;
 * when the loop ends, the MIDlet ends.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    private MarioCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MarioCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void run() {
        canvas.runTimerLoop();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
