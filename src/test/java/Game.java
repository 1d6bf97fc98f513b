import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

/**
 * Test helper: the emulator set up headless once per JVM, and a new MarioCanvas stepped frame by
 * frame (one paint a frame) with the keys as the host hands them on.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;
    final MarioCanvas canvas;
    final Image screen;
    final Graphics g;

    /**
     * A new canvas as a first start of the program: no record stores, the game's static fields
     * back at their start values.
     */
    Game() throws Exception {
        this(true);
    }

    /**
     * A new canvas; with fresh false, what earlier canvases stored stays (a restart).
     */
    Game(boolean fresh) throws Exception {
        if (!started) {
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "IdleMIDlet"});
            started = true;
        }
        if (fresh) {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                // close it all the way, whatever a canvas left open
                RecordStore store = RecordStore.openRecordStore(stores[i], false);
                try {
                    while (true)
                        store.closeRecordStore();
                } catch (RecordStoreException closed) {
                }
                RecordStore.deleteRecordStore(stores[i]);
            }
            MarioCanvas.key1Code = -1;
            MarioCanvas.key2Code = -2;
            MarioCanvas.key3Code = -3;
            MarioCanvas.key4Code = -4;
            MarioCanvas.key5Code = -5;
            MarioCanvas.runCount = 0;
            MarioCanvas.gold = 0;
            Player.lives = 3;
            Flash.active = false;
            Flash.frames = 0;
            BillingService.paid = false;
        }
        canvas = new MarioCanvas();
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 320);
            canvas.paint(g);
        }
    }

    /**
     * A key pressed for one frame.
     */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
    }

    void hold(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        frames(count);
        canvas.keyReleased(keyCode);
    }

    /**
     * Waits for a thread of the canvas (the loader, a billing request) to leave the state.
     */
    void waitWhile(int state) throws InterruptedException {
        for (int i = 0; i < 500 && MarioCanvas.state == state; i++)
            Thread.sleep(10);
    }

    /**
     * Waits for the billing answer: busy is cleared first thing in onDialogResult(), so give the
     * rest of it time to run.
     */
    void waitUntilIdle() throws Exception {
        for (int i = 0; i < 500 && ((Boolean) get("busy")).booleanValue(); i++)
            Thread.sleep(10);
        Thread.sleep(100);
    }

    /**
     * Runs frames until the state changes, at most count.
     */
    void until(int state, int count) {
        for (int i = 0; i < count && MarioCanvas.state == state; i++)
            frames(1);
    }

    /**
     * Runs frames until the menu takes keys again (after the loader or a slide).
     */
    void settle() throws Exception {
        for (int i = 0; i < 200 && !((Boolean) get("menuReady")).booleanValue(); i++)
            frames(1);
    }

    /**
     * From the splash to the settled menu.
     */
    Game toMenu() throws Exception {
        press(OK);
        waitWhile(2);
        settle();
        return this;
    }

    /**
     * START, Skip, Start and the loader: stage 1 running.
     */
    Game toGame() throws Exception {
        toMenu();
        press(OK);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitWhile(2);
        frames(1);
        return this;
    }

    Object get(String name) throws Exception {
        Field field = MarioCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field field = MarioCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    /**
     * The colour of a pixel of the last frame, as 0xRRGGBB.
     */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
