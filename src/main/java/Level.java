import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the stage MarioCanvas.stage.stageId, read from the text resource /stageN.txt: rows of
 * 16 px tiles down to the first empty line ('#' brick, '?' box, 'o' gold, '+' good, '=' solid
 * under a sprite such as a pipe, anything else empty), then a line "c x y" for each checkpoint (the player's left edge and feet) and a line "s
 * kind image x y width height speedX speedY near frames" for each sprite, all in map pixels.
 */
final class Level {
    static final int TILE = 16;
    static int levelWidth;
    int[] startX, startY;
    Flash[] sprites;
    /**
     * One per sprite: false once the sprite has left the map, so it no longer runs or draws.
     */
    boolean[] spriteFlags;
    /**
     * [row][column]; gold, good and bumped boxes change it while the level runs.
     */
    char[][] tiles;

    Level() {
        Vector rows = new Vector();
        Vector starts = new Vector();
        Vector lines = new Vector();
        String text = read("/stage" + MarioCanvas.stage.stageId + ".txt");
        int begin = 0;
        boolean inTiles = true;
        while (begin < text.length()) {
            int end = text.indexOf('\n', begin);
            if (end < 0)
                end = text.length();
            String line = text.substring(begin, end).trim();
            begin = end + 1;
            if (inTiles && line.length() > 0)
                rows.addElement(line.toCharArray());
            else if (inTiles)
                inTiles = false;
            else if (line.startsWith("c "))
                starts.addElement(numbers(line));
            else if (line.startsWith("s "))
                lines.addElement(numbers(line));
        }
        tiles = new char[rows.size()][];
        rows.copyInto(tiles);
        levelWidth = tiles[0].length * TILE;
        startX = new int[starts.size()];
        startY = new int[starts.size()];
        for (int i = 0; i < startX.length; i++) {
            startX[i] = ((int[]) starts.elementAt(i))[0];
            startY[i] = ((int[]) starts.elementAt(i))[1];
        }
        sprites = new Flash[lines.size()];
        spriteFlags = new boolean[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Flash(i, (int[]) lines.elementAt(i));
            spriteFlags[i] = true;
        }
    }

    private static String read(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = Level.class.getResourceAsStream(name);
            int c;
            while ((c = in.read()) >= 0)
                text.append((char) c);
            in.close();
        } catch (IOException error) {
        }
        return text.toString();
    }

    /**
     * The numbers after the line's first word.
     */
    private static int[] numbers(String line) {
        Vector values = new Vector();
        int begin = line.indexOf(' ');
        while (begin >= 0) {
            int end = line.indexOf(' ', begin + 1);
            String word = (end < 0 ? line.substring(begin + 1) : line.substring(begin + 1, end)).trim();
            if (word.length() > 0)
                values.addElement(word);
            begin = end;
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Integer.parseInt((String) values.elementAt(i));
        return result;
    }

    /**
     * The tile at a column and row; outside the map there is nothing.
     */
    char tile(int column, int row) {
        if (row < 0 || row >= tiles.length || column < 0 || column >= tiles[row].length)
            return '.';
        return tiles[row][column];
    }

    static boolean solid(char tile) {
        return tile == '#' || tile == '?' || tile == '=';
    }

    /**
     * One frame of the sprites near the view: their moves and their contact with the player. A
     * camera given a speed (the ending) scrolls on by itself.
     */
    void load(MarioCanvas main) {
        Camera camera = MarioCanvas.camera;
        if (camera.speed > 0) {
            camera.offsetX -= camera.speed;
            if (camera.offsetX < 240 - levelWidth)
                camera.offsetX = 240 - levelWidth;
        }
        int left = -camera.offsetX - 240;
        int right = -camera.offsetX + 480;
        for (int i = 0; i < sprites.length; i++) {
            Body body = sprites[i].body;
            if (!spriteFlags[i] || body.x + body.width < left || body.x > right)
                continue;
            sprites[i].run(main, main.player);
            // the ending's trigger replaces the level
            if (MarioCanvas.level != this)
                return;
            if (body.y > 320 || body.y + body.height < -320 || body.x + body.width < 0 || body.x > levelWidth)
                spriteFlags[i] = false;
        }
    }

    /**
     * Draws the tiles in view, the shown sprites and the player at the camera's offset.
     */
    void draw(Graphics g, Player player) {
        Camera camera = MarioCanvas.camera;
        camera.enter(g);
        int first = -camera.offsetX / TILE;
        for (int row = 0; row < tiles.length; row++) {
            for (int column = first; column <= first + 240 / TILE; column++) {
                switch (tile(column, row)) {
                    case '#':
                        drawTile(g, MarioCanvas.brickImage, column, row);
                        break;
                    case '?':
                        drawTile(g, MarioCanvas.boxImage, column, row);
                        break;
                    case 'o':
                        drawTile(g, MarioCanvas.goldImage, column, row);
                        break;
                    case '+':
                        drawTile(g, MarioCanvas.goodImage, column, row);
                        break;
                }
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            if (spriteFlags[i] && sprites[i].body.state != Body.HIDDEN)
                sprites[i].draw(g);
        }
        if (MarioCanvas.meImage != null) {
            // frame 0 while alive, frame 1 while dying
            int top = player.y - player.boxHeight;
            g.setClip(player.x, top, player.boxWidth, player.boxHeight);
            g.drawImage(MarioCanvas.meImage, player.x, player.action == 16 ? top - 16 : top, 0);
        }
        Camera.leave(g);
    }

    private static void drawTile(Graphics g, Image image, int column, int row) {
        if (image != null)
            g.drawImage(image, column * TILE, row * TILE, 0);
    }
}
