import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The screens around the game: splash, loader, menu, help and credit pages, key and music
 * settings, and EXIT with what it keeps for the next start.
 */
class ScreensTest {

    /** Runs frames until the menu takes keys again (after the loader or a slide). */
    private static void settle(Game game) throws Exception {
        game.settle();
        assertTrue((Boolean) game.get("menuReady"));
    }

    private static void slide(Game game, int key) throws Exception {
        game.press(key);
        settle(game);
    }

    /** From the settled menu, slides right to the item and chooses it. */
    private static void choose(Game game, int item) throws Exception {
        while (game.getInt("menuIndex") != item)
            slide(game, Game.RIGHT);
        game.press(Game.OK);
    }

    private static boolean anyWhite(Game game, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (game.pixel(x, y) == 0xffffff)
                    return true;
        return false;
    }

    private static int[] keyCodes() {
        return new int[]{MarioCanvas.key1Code, MarioCanvas.key2Code, MarioCanvas.key3Code,
                MarioCanvas.key4Code, MarioCanvas.key5Code};
    }

    /** The value as the record store holds it (Settings re-read first). */
    private static String stored(String name) {
        new Settings();
        return Settings.get(name);
    }

    /** Rebinds the highlighted row of the key screen to key and presses Save. */
    private static void rebind(Game game, int key) {
        game.press(Game.OK);
        game.press(key);
        game.press(Game.SOFT_LEFT);
    }

    @Test
    void splashGivesWayToLoaderAndMenuWhoseItemsWrap() throws Exception {
        Game game = new Game();
        game.frames(39);
        assertEquals(1, MarioCanvas.state);
        assertEquals(0xffffff, game.pixel(2, 2));
        assertNotEquals(0xffffff, game.pixel(120, 160)); // the logo, whole by now
        game.frames(1); // the 40th frame starts the loader
        assertNotEquals(1, MarioCanvas.state);
        game.waitWhile(2);
        assertEquals(4, MarioCanvas.state);

        game = new Game();
        game.press(57); // any key skips the splash at once
        assertNotEquals(1, MarioCanvas.state);
        game.waitWhile(2);
        assertEquals(4, MarioCanvas.state);
        settle(game);
        assertEquals(0, game.getInt("menuIndex"));
        int[] rightwards = {1, 2, 3, 4, 5, 0};
        for (int expected : rightwards) {
            slide(game, Game.RIGHT);
            assertEquals(expected, game.getInt("menuIndex"));
        }
        slide(game, Game.LEFT);
        assertEquals(5, game.getInt("menuIndex"));
        slide(game, Game.LEFT);
        assertEquals(4, game.getInt("menuIndex"));
    }

    @Test
    void introAndCreditShowTheirPageAndReturnToTheMenu() throws Exception {
        Game game = new Game().toMenu();
        int height = MarioCanvas.font.getHeight();
        for (int item = 3; item <= 4; item++) {
            choose(game, item);
            assertEquals(item + 2, MarioCanvas.state); // 5 = GAME INTRO, 6 = CREDIT
            PageText pages = (PageText) game.get("textPager");
            assertEquals("1/1", pages.pageIndex + "/" + pages.pageCount);
            assertTrue(anyWhite(game, 2, 5, 238, 5 + height), "first line of text");
            assertTrue(anyWhite(game, 100, 318 - height, 140, 318), "page counter");
            game.press(Game.SOFT_LEFT); // Next: past the last page back to the first
            assertEquals(item + 2, MarioCanvas.state);
            assertEquals(1, pages.pageIndex);
            game.press(Game.SOFT_RIGHT);
            assertEquals(4, MarioCanvas.state);
            assertEquals(item, game.getInt("menuIndex"));
        }
    }

    @Test
    void keySettingCursorWrapsAndOkTogglesMusic() throws Exception {
        Game game = new Game().toMenu();
        choose(game, 2);
        assertEquals(14, MarioCanvas.state);
        assertEquals(1, game.getInt("menuCursor"));
        int[] keys = {Game.DOWN, Game.DOWN, Game.DOWN, Game.UP, Game.UP};
        int[] rows = {2, 3, 1, 3, 2};
        for (int i = 0; i < keys.length; i++) {
            game.press(keys[i]);
            assertEquals(rows[i], game.getInt("menuCursor"));
        }
        assertEquals(2, game.getInt("soundMode")); // a first start is muted
        game.press(Game.OK);
        assertEquals(1, game.getInt("soundMode"));
        game.press(Game.OK);
        assertEquals(2, game.getInt("soundMode"));
        assertEquals(14, MarioCanvas.state);
    }

    @Test
    void keysRebindRefuseATakenKeyAndResetToDefault() throws Exception {
        Game game = new Game().toMenu();
        choose(game, 2);
        game.press(Game.OK); // row 1: the bindings
        assertEquals(15, MarioCanvas.state);
        rebind(game, 49);
        assertArrayEquals(new int[]{49, -2, -3, -4, -5}, keyCodes());
        assertEquals("49", stored("key_1"));

        game.press(Game.DOWN);
        rebind(game, 49); // row 0 has it already
        assertArrayEquals(new int[]{49, -2, -3, -4, -5}, keyCodes());
        assertEquals("-2", stored("key_2"));

        game.press(Game.SOFT_LEFT); // Default while browsing
        assertArrayEquals(new int[]{-1, -2, -3, -4, -5}, keyCodes());
        assertEquals("-1", stored("key_1"));
        assertEquals(15, MarioCanvas.state);
    }

    @Test
    void exitEndsTheLoopAndANewStartReadsBindingsAndMusicBack() throws Exception {
        Game game = new Game().toMenu();
        choose(game, 2);
        game.press(Game.DOWN);
        game.press(Game.OK); // music on
        game.press(Game.UP);
        game.press(Game.OK); // the bindings
        game.press(Game.DOWN);
        rebind(game, 50); // row 1
        game.press(Game.SOFT_RIGHT); // back to KEY SETTING
        game.press(Game.SOFT_RIGHT); // back to the menu
        assertEquals(4, MarioCanvas.state);
        choose(game, 5); // EXIT

        // runTimerLoop() runs on a thread of its own so that a loop that never ends fails
        Thread loop = new Thread(game.canvas::runTimerLoop);
        loop.setDaemon(true);
        loop.start();
        loop.join(3000);
        boolean ended = !loop.isAlive();
        game.set("stopRequested", true); // ends a loop EXIT left running
        assertTrue(ended, "runTimerLoop() returns after EXIT");

        // the statics back at their defaults, so only the record stores can bring them back
        MarioCanvas.key1Code = -1;
        MarioCanvas.key2Code = -2;
        MarioCanvas.key3Code = -3;
        MarioCanvas.key4Code = -4;
        MarioCanvas.key5Code = -5;
        game = new Game(false);
        assertArrayEquals(new int[]{-1, 50, -3, -4, -5}, keyCodes());
        assertEquals(1, game.getInt("soundMode"));
        assertEquals(1, MarioCanvas.state);
    }
}
