import javax.microedition.lcdui.Graphics;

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
     * Moves g into map coordinates, where paint() then draws the hint over its sprite; the level
     * itself is drawn by Level.draw().
     */
    void drawBack(Graphics g) {
        enter(g);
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
