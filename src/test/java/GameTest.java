import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * The game of stage 1 (stage1.txt): start (32, 288), boxes at x 128 and 160 under a brick at 144
 * (row 14), gold at 192 and 208 (row 17), a pit at 352-383, checkpoints 32 and 448, a good on the
 * platform at 608-687, the falling trap 178 at (288, 96), the goal flag at 912.
 */
class GameTest {
    /**
     * Waits for LevelLoadThread: the sprites' images, the last of them 21.
     */
    private static void loaded() throws InterruptedException {
        for (int i = 0; i < 200 && MarioCanvas.spriteImage21 == null; i++)
            Thread.sleep(10);
    }

    /**
     * The flat colour of a placeholder image, as 0xRRGGBB.
     */
    private static int colour(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    void walkJumpBumpAndCollect() throws Exception {
        Game game = new Game().toGame();
        assertEquals(7, MarioCanvas.state);
        assertEquals(1, MarioCanvas.stage.stageId);
        Player player = game.canvas.player;
        int timer = MarioCanvas.stage.timer;
        game.hold(Game.RIGHT, 32);
        assertEquals(128, player.x);
        assertTrue(MarioCanvas.stage.timer < timer);
        assertArrayEquals(new int[]{2, 9, 8}, player.timeValue);
        // the camera keeps the player 120 px from the left edge at most
        assertEquals(-8, MarioCanvas.camera.offsetX);
        // up jumps into the box above: one gold, and the box turns to brick, which stops the head
        game.press(Game.UP);
        game.frames(30);
        assertEquals(1, MarioCanvas.gold);
        assertArrayEquals(new int[]{1}, game.canvas.goldDigits);
        assertEquals('#', MarioCanvas.level.tiles[14][8]);
        assertEquals(288, player.y);
        game.press(Game.OK);
        int top = 288;
        for (int i = 0; i < 30; i++) {
            game.frames(1);
            top = Math.min(top, player.y - player.boxHeight);
        }
        assertEquals(240, top);
        assertEquals(1, MarioCanvas.gold);
        // the gold on the ground
        game.hold(Game.RIGHT, 30);
        assertEquals(3, MarioCanvas.gold);
        assertArrayEquals(new int[]{3}, game.canvas.goldDigits);
        // left walks back
        game.hold(Game.LEFT, 10);
        assertEquals(188, player.x);
        // the good on the platform gives a life
        player.moveTo(632, 224);
        game.frames(1);
        assertEquals(4, Player.lives);
        assertEquals('.', MarioCanvas.level.tiles[13][40]);
    }

    /**
     * The host paints when it likes (a key, the window): the loader hands the new game over
     * between two frames, never in the middle of one.
     */
    @Test
    void newGameBuildsWhileTheHostPaints() throws Exception {
        final Game game = new Game().toMenu();
        game.press(Game.OK);
        game.press(Game.SOFT_LEFT);
        final Throwable[] failure = new Throwable[1];
        Thread host = new Thread() {
            public void run() {
                try {
                    long end = System.currentTimeMillis() + 5000;
                    while (System.currentTimeMillis() < end && (MarioCanvas.state != 7 || MarioCanvas.spriteImage21 == null))
                        game.frames(1);
                } catch (Throwable thrown) {
                    failure[0] = thrown;
                }
            }
        };
        game.canvas.keyPressed(Game.SOFT_LEFT);
        host.start();
        host.join();
        assertNull(failure[0]);
        assertEquals(7, MarioCanvas.state);
    }

    @Test
    void trapHiddenUntilNearThenHintAndDeath() throws Exception {
        Game game = new Game().toGame();
        Flash trap = MarioCanvas.level.sprites[0];
        assertEquals(178, trap.kind);
        loaded();
        int colour = game.pixel(0, 0);
        int sprite = colour(Resources.loadImage("image_sprite1"));
        game.canvas.player.moveTo(200, 288);
        game.frames(3);
        assertEquals(Body.HIDDEN, trap.body.state);
        assertNull(game.get("hintImage"));
        assertEquals(colour, game.pixel(trap.body.x + MarioCanvas.camera.offsetX + 4, trap.body.y + 4));
        // under it: it shows, its hint stands over it, and it falls on the player
        game.canvas.player.moveTo(280, 288);
        game.frames(1);
        assertEquals(Body.MOVING, trap.body.state);
        assertTrue(((Boolean) game.get("textShown")).booleanValue());
        assertEquals(trap.body.y - 24, game.getInt("textY"));
        assertEquals(sprite, game.pixel(trap.body.x + MarioCanvas.camera.offsetX + 4, trap.body.y + 4));
        game.frames(25);
        assertEquals(16, game.canvas.player.action);
    }

    @Test
    void deathRestartsAtTheLastCheckpointAndTheLastEndsTheGame() throws Exception {
        Game game = new Game().toGame();
        Player player = game.canvas.player;
        // past the second checkpoint, then back into the pit
        player.moveTo(470, 288);
        game.hold(Game.LEFT, 60);
        game.until(7, 60);
        assertEquals(9, MarioCanvas.state);
        assertEquals(2, Player.lives);
        assertArrayEquals(new int[]{2}, player.lifeDigits);
        game.until(9, 60);
        assertEquals(7, MarioCanvas.state);
        assertEquals(448, player.x);
        assertEquals(Stage.TIME, MarioCanvas.stage.timer);
        // the last life
        Player.lives = 1;
        player.moveTo(352, 288);
        game.until(7, 80);
        assertEquals(8, MarioCanvas.state);
        game.press(Game.SOFT_RIGHT);
        game.waitWhile(2);
        assertEquals(4, MarioCanvas.state);
        assertNull(game.canvas.player);
        // the menu's title drops in again
        game.frames(40);
        assertEquals(20, game.getInt("titleY"));
    }

    @Test
    void goalOpensTheUnlockScreen() throws Exception {
        Game game = new Game().toGame();
        game.canvas.player.moveTo(880, 288);
        game.canvas.keyPressed(Game.RIGHT);
        game.until(7, 20);
        assertEquals(100, MarioCanvas.state);
    }

    @Test
    void settingsFromTheGameAskBeforeLeaving() throws Exception {
        Game game = new Game().toGame();
        game.press(Game.SOFT_RIGHT);
        assertEquals(14, MarioCanvas.state);
        game.press(Game.SOFT_RIGHT);
        assertEquals(7, MarioCanvas.state);
        game.press(Game.SOFT_RIGHT);
        game.press(Game.UP);
        game.press(Game.OK);
        assertEquals(18, MarioCanvas.state);
        game.press(Game.SOFT_RIGHT);
        assertEquals(14, MarioCanvas.state);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.OK);
        game.press(Game.SOFT_LEFT);
        game.waitWhile(2);
        assertEquals(4, MarioCanvas.state);
    }

    @Test
    void musicPlaysInTheGameOnlyWhenOn() throws Exception {
        Game game = new Game();
        game.set("soundMode", new Integer(1));
        game.toGame();
        assertNotNull(game.get("soundPlayer"));
        game.press(Game.SOFT_RIGHT);
        game.press(Game.DOWN);
        game.press(Game.OK);
        game.press(Game.SOFT_RIGHT);
        assertNull(game.get("soundPlayer"));
    }

    @Test
    void ownedItemsShowTrapsAddGoldAndBuyTime() throws Exception {
        new Game();
        // a saved record: one time extension and one trap sight
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeInt(3);
        RecordStore store = RecordStore.openRecordStore("MaLi", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Game game = new Game(false).toGame();
        loaded();
        Flash trap = MarioCanvas.level.sprites[0];
        int sprite = colour(Resources.loadImage("image_sprite1"));
        game.canvas.player.moveTo(200, 288);
        game.press('0');
        assertTrue(Flash.active);
        assertEquals(Body.HIDDEN, trap.body.state);
        assertEquals(sprite, game.pixel(trap.body.x + MarioCanvas.camera.offsetX + 4, trap.body.y + 4));
        game.frames(350);
        assertFalse(Flash.active);
        game.press('0');
        assertFalse(Flash.active);
        game.press('#');
        assertEquals(999, MarioCanvas.gold);
        assertArrayEquals(new int[]{9, 9, 9}, game.canvas.goldDigits);
        // out of time: a gold buys 10 seconds, and with none left the player dies
        MarioCanvas.stage.timer = 1;
        game.frames(2);
        assertEquals(998, MarioCanvas.gold);
        assertEquals(199, MarioCanvas.stage.timer);
        MarioCanvas.gold = 0;
        MarioCanvas.stage.timer = 1;
        game.frames(2);
        assertEquals(16, game.canvas.player.action);
    }

    /**
     * Walks into the goal flag or down a pipe at x, y and runs frames until the state changes.
     */
    private static void reach(Game game, int x, int y, int key) {
        game.canvas.player.moveTo(x, y);
        game.canvas.keyPressed(key);
        game.until(7, 30);
        game.canvas.keyReleased(key);
    }

    private static void unlock(Game game) throws Exception {
        assertEquals(100, MarioCanvas.state);
        game.press(Game.SOFT_LEFT);
        game.waitUntilIdle();
    }

    /**
     * The level has been rebuilt through state 12 or 10: its own images load beside it.
     */
    private static void running(Game game, int stageId) throws Exception {
        game.until(10, 60);
        game.waitWhile(2);
        game.until(12, 2);
        loaded();
        game.frames(1);
        assertEquals(7, MarioCanvas.state);
        assertEquals(stageId, MarioCanvas.stage.stageId);
        assertNotNull(MarioCanvas.meImage);
        assertNotNull(MarioCanvas.spriteImage1);
    }

    @Test
    void paidUnlocksLeadThroughEveryStageToTheEnding() throws Exception {
        Game game = new Game().toGame();
        BillingService.paid = true;
        MarioCanvas.gold = 3;
        reach(game, 880, 288, Game.RIGHT);
        unlock(game);
        unlock(game);
        // stage 1 to 21 through the item screen: each gold becomes 10 coins
        assertEquals(10, MarioCanvas.state);
        running(game, 21);
        assertEquals(30, game.canvas.player.coins);
        assertEquals(0, MarioCanvas.gold);
        reach(game, 736, 256, Game.DOWN);
        unlock(game);
        running(game, 22);
        reach(game, 736, 256, Game.DOWN);
        unlock(game);
        running(game, 23);
        reach(game, 722, 288, Game.RIGHT);
        running(game, 31);
        // down the pipe: the frame of state 12 shows the level as it was
        reach(game, 480, 256, Game.DOWN);
        assertEquals(12, MarioCanvas.state);
        assertEquals(colour(MarioCanvas.brickImage), game.pixel(100, 310));
        running(game, 33);
        // 33 has no way out: a death there resumes 31 at its second checkpoint
        game.canvas.keyPressed(Game.RIGHT);
        game.until(7, 100);
        game.canvas.keyReleased(Game.RIGHT);
        game.until(9, 60);
        running(game, 31);
        assertEquals(576, game.canvas.player.x);
        reach(game, 1026, 288, Game.RIGHT);
        running(game, 32);
        reach(game, 540, 288, Game.RIGHT);
        // the ending: stage 1's map with every sprite shown and harmless, the credits rolling
        assertEquals(16, MarioCanvas.state);
        assertEquals(1, MarioCanvas.stage.stageId);
        for (int i = 0; i < MarioCanvas.level.sprites.length; i++)
            assertEquals(Body.ENDING, MarioCanvas.level.sprites[i].body.state);
        int scrollY = game.getInt("scrollY");
        game.frames(30);
        assertTrue(game.getInt("scrollY") < scrollY);
        assertTrue(MarioCanvas.camera.offsetX < 0);
        game.until(16, 3000);
        game.waitWhile(2);
        assertEquals(4, MarioCanvas.state);
    }
}
