import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view over the level: offsetX (0 or less) is where the map's left edge is on the screen.
 */
final class Camera {
    int offsetX;
    int speed;

    /**
     * Keeps the player between 60 and 120 px from the left edge, within the level.
     */
    void follow(Player player) {
        if (player.x + offsetX > 120)
            offsetX = 120 - player.x;
        if (player.x + offsetX < 60)
            offsetX = 60 - player.x;
        if (offsetX < 240 - Level.levelWidth)
            offsetX = 240 - Level.levelWidth;
        if (offsetX > 0)
            offsetX = 0;
    }

    void setSpeed(int n) {
        speed = n;
    }

    /**
     * Draws the tiles in view and stays in map coordinates, where paint() then draws the hint.
     */
    void drawBack(Graphics g) {
        enter(g);
        Level level = MarioCanvas.level;
        int first = -offsetX / Level.TILE;
        for (int row = 0; row < level.tiles.length; row++) {
            for (int column = first; column <= first + 240 / Level.TILE; column++) {
                switch (level.tile(column, row)) {
                    case '#':
                        draw(g, MarioCanvas.brickImage, column, row);
                        break;
                    case '?':
                        draw(g, MarioCanvas.boxImage, column, row);
                        break;
                    case 'o':
                        draw(g, MarioCanvas.goldImage, column, row);
                        break;
                    case '+':
                        draw(g, MarioCanvas.goodImage, column, row);
                        break;
                }
            }
        }
    }

    private static void draw(Graphics g, Image image, int column, int row) {
        if (image != null)
            g.drawImage(image, column * Level.TILE, row * Level.TILE, 0);
    }

    /**
     * Draws the hidden traps while trap sight lasts, then returns to screen coordinates.
     */
    void drawFront(Graphics g) {
        enter(g);
        if (Flash.active) {
            Level level = MarioCanvas.level;
            for (int i = 0; i < level.sprites.length; i++) {
                if (level.spriteFlags[i] && level.sprites[i].isTrap() && level.sprites[i].body.state == Body.HIDDEN)
                    level.sprites[i].draw(g);
            }
        }
        leave(g);
    }

    /**
     * Moves g into map coordinates, clipped to the view.
     */
    void enter(Graphics g) {
        g.translate(offsetX - g.getTranslateX(), -g.getTranslateY());
        g.setClip(-offsetX, 0, 240, 320);
    }

    static void leave(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
    }
}
