/*
 * Drives the item shop and the unlock screen through a headless Game and checks the states,
 * dialogs and saved values they leave. Each test builds a fresh Game, so BillingService.paid
 * starts false and any request is refused until a test sets it true. Shop tests open state 28 from
 * the menu, and unlock tests reach state 100 at stage 1's goal flag. A purchase passes through a
 * confirm state and sets busy while the billing request runs; waitUntilIdle() waits for the answer
 * before anything is checked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShopTest {
    /**
     * The text a refused request is expected to leave in dialogLines; both refusal tests compare
     * the joined lines with it.
     */
    private static final String REFUSED = BillingService.message(1);

    /**
     * Menu item 1 (ITEM SHOP): one slide to the right, then OK.
     */
    private static Game shopFromMenu() throws Exception {
        Game game = new Game().toMenu();
        game.press(Game.RIGHT);
        game.settle();
        game.press(Game.OK);
        assertEquals(28, MarioCanvas.state);
        return game;
    }

    /**
     * Stage 1 from next to the goal flag, walking right into it: the unlock screen.
     */
    private static Game atUnlock() throws Exception {
        Game game = new Game().toGame();
        game.canvas.player.moveTo(880, 288);
        game.canvas.keyPressed(Game.RIGHT);
        game.until(7, 60);
        game.canvas.keyReleased(Game.RIGHT);
        assertEquals(100, MarioCanvas.state);
        return game;
    }

    /**
     * Selected entry over both pages, 0 to 7.
     */
    private static int entry(Game game) throws Exception {
        // Four entries a page, so row 1, column 2 gives 1 * 4 + 2 = 6.
        return game.getInt("shopRow") * 4 + game.getInt("shopColumn");
    }

    private static void press(Game game, int key, int times) {
        for (int i = 0; i < times; i++)
            game.press(key);
    }

    private static byte[] items(Game game) throws Exception {
        return (byte[]) game.get("items");
    }

    @Test
    void shopOpensFromMenuAndGameWalksTwoPagesAndReturns() throws Exception {
        Game game = shopFromMenu();
        assertEquals(1, game.getInt("menuIndex"));
        game.press(Game.UP);
        assertEquals(0, entry(game));
        press(game, Game.DOWN, 4);
        assertEquals(1, game.getInt("shopRow"));
        assertEquals(0, game.getInt("shopColumn"));
        // From entry 4, four DOWN presses give 5, 6 and 7 and then stay at 7, because the cursor
        // stops at the last entry rather than wrapping.
        press(game, Game.DOWN, 4);
        assertEquals(7, entry(game));
        // Going UP from entry 4 crosses back to the first page and lands on its last column.
        press(game, Game.UP, 4);
        assertEquals(0, game.getInt("shopRow"));
        assertEquals(3, game.getInt("shopColumn"));
        // From entry 3, four UP presses give 2, 1 and 0 and then stay at 0.
        press(game, Game.UP, 4);
        assertEquals(0, entry(game));
        game.press(Game.SOFT_RIGHT);
        assertEquals(4, MarioCanvas.state);

        game = new Game().toGame();
        game.press(Game.SOFT_LEFT);
        assertEquals(28, MarioCanvas.state);
        game.press(Game.SOFT_RIGHT);
        assertEquals(7, MarioCanvas.state);
    }

    @Test
    void refusedPurchaseShowsTheMessageAndReturnsToTheShop() throws Exception {
        Game game = shopFromMenu();
        // the fourth entry cannot be bought
        press(game, Game.DOWN, 3);
        game.press(Game.OK);
        assertEquals(28, MarioCanvas.state);
        game.press(Game.UP);
        game.press(Game.OK);
        // OK on a buyable entry opens the confirm state -10, and SOFT_LEFT there sends the
        // request.
        assertEquals(-10, MarioCanvas.state);
        game.press(Game.SOFT_LEFT);
        assertTrue(((Boolean) game.get("busy")).booleanValue());
        game.waitUntilIdle();
        assertEquals(-11, MarioCanvas.state);
        assertEquals(REFUSED, String.join("", (String[]) game.get("dialogLines")));
        assertEquals(0, items(game)[2]);
        game.press(Game.SOFT_RIGHT);
        assertEquals(28, MarioCanvas.state);
    }

    @Test
    void refusedUnlockShowsTheMessageAndReturnsToTheMenu() throws Exception {
        Game game = atUnlock();
        game.press(Game.SOFT_LEFT);
        assertTrue(((Boolean) game.get("busy")).booleanValue());
        game.waitUntilIdle();
        assertEquals(-100, MarioCanvas.state);
        assertEquals(REFUSED, String.join("", (String[]) game.get("dialogLines")));
        assertEquals(0, MarioCanvas.runCount);
        game.press(Game.SOFT_RIGHT);
        assertEquals(100, MarioCanvas.state);
        game.press(Game.SOFT_RIGHT);
        // Leaving the unlock screen goes through the loader (state 2) before the menu takes over.
        assertEquals(2, MarioCanvas.state);
        game.waitWhile(2);
        game.frames(1);
        assertEquals(4, MarioCanvas.state);
    }

    @Test
    void paidItemsAreAddedAndKeptAfterRestart() throws Exception {
        Game game = shopFromMenu();
        BillingService.paid = true;
        for (int column = 0; column < 3; column++) {
            game.press(Game.OK);
            game.press(Game.SOFT_LEFT);
            game.waitUntilIdle();
            assertEquals(28, MarioCanvas.state);
            // OK closes the result dialog, DOWN goes to the next entry
            game.press(Game.OK);
            game.press(Game.DOWN);
        }
        // After one paid buy of each of entries 0 to 2, lives have gone from 3 to 53 and items 1
        // and 2 have reached 3 each.
        assertEquals(53, Player.lives);
        assertEquals(3, items(game)[1]);
        assertEquals(3, items(game)[2]);

        // as a new run of the program would: lives only come back from record "MaLi"
        Player.lives = 3;
        // With fresh false the record stores stay, so these values can only come back from what
        // the purchases stored.
        Game restarted = new Game(false);
        assertEquals(53, Player.lives);
        assertEquals(3, items(restarted)[1]);
        assertEquals(3, items(restarted)[2]);
    }

    @Test
    void secondPaidUnlockMovesStageOneOnTo21() throws Exception {
        Game game = atUnlock();
        BillingService.paid = true;
        game.press(Game.SOFT_LEFT);
        game.waitUntilIdle();
        // the first paid unlock only counts
        assertEquals(1, MarioCanvas.runCount);
        game.frames(1);
        assertEquals(100, MarioCanvas.state);
        assertEquals(1, MarioCanvas.stage.stageId);

        game.press(Game.SOFT_LEFT);
        game.waitUntilIdle();
        assertEquals(2, MarioCanvas.runCount);
        // The second paid unlock moves stage 1 on to 21 and opens state 10, which the next frame
        // hands to the loader.
        assertEquals(21, MarioCanvas.stage.stageId);
        assertEquals(10, MarioCanvas.state);
        game.frames(1);
        assertEquals(2, MarioCanvas.state);
        game.waitWhile(2);
        game.frames(1);
        assertEquals(7, MarioCanvas.state);
        assertEquals(21, MarioCanvas.stage.stageId);
    }
}
