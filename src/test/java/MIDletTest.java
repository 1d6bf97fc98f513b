import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet the way the emulator does. Surefire gives each test class a JVM of its
 * own, so this game does not run beside the ones the other tests drive.
 */
class MIDletTest {
    @Test
    void startShowsTheCanvasAndRunsItsFrames() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        Displayable current = null;
        for (int i = 0; i < 200 && !(current instanceof MarioCanvas); i++) {
            Thread.sleep(10);
            current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        assertTrue(current instanceof MarioCanvas);
        // the splash gives way to the loader and the menu by the frames alone
        for (int i = 0; i < 600 && MarioCanvas.state != 4; i++)
            Thread.sleep(10);
        assertEquals(4, MarioCanvas.state);
    }
}
