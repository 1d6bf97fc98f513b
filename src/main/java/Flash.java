import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite of a level, read from its line of the stage map. The kinds from 178 up are traps:
 * hidden until the player comes near, then they show their hint, move as the map line says and
 * kill on contact. The goal flag, the pipe and the ending's trigger are the other kinds.
 */
final class Flash {
    static final int GOAL = 1;
    static final int PIPE = 2;
    static final int ENDING = 3;
    /**
     * Trap sight: while it is set, the camera draws the hidden traps too. paint() counts frames.
     */
    static boolean active;
    static int frames;
    int index, kind;
    Body body;
    int originX, originY, originWidth;
    private int imageId, speedX, speedY, near, steps;

    /**
     * values: kind, image, x, y, width, height, speed x, speed y, reveal distance, moving frames
     * (0 = until it leaves the map).
     */
    Flash(int index, int[] values) {
        this.index = index;
        kind = values[0];
        imageId = values[1];
        body = new Body(values[2], values[3], values[4], values[5]);
        speedX = values[6];
        speedY = values[7];
        near = values[8];
        steps = values[9];
        originX = body.x;
        originY = body.y;
        originWidth = body.width;
    }

    boolean isTrap() {
        return kind >= 178;
    }

    /**
     * One frame: reveals and moves a trap, and applies the contact with the player.
     */
    void run(MarioCanvas main, Player player) {
        if (body.state == Body.ENDING || player.action == 16)
            return;
        int top = player.y - player.boxHeight;
        if (!isTrap()) {
            if (!body.overlaps(player.x, top, player.boxWidth, player.boxHeight + 1))
                return;
            switch (kind) {
                case GOAL:
                    player.action = 13;
                    break;
                case PIPE:
                    // standing on its top and pressing down
                    if (player.down && player.y == body.y)
                        player.action = 15;
                    break;
                case ENDING:
                    main.startEnding();
                    break;
            }
            return;
        }
        if (body.state == Body.HIDDEN) {
            int gap = body.x > player.x ? body.x - player.x - player.boxWidth : player.x - body.x - body.width;
            if (gap > near)
                return;
            body.setState(Body.MOVING);
            main.showTextHint(this);
        }
        if (body.state == Body.MOVING) {
            body.x += speedX;
            body.y += speedY;
            if (steps > 0 && --steps == 0)
                body.setState(Body.STOPPED);
        }
        if (body.overlaps(player.x, top, player.boxWidth, player.boxHeight))
            player.die();
    }

    void draw(Graphics g) {
        Image image = image();
        if (image != null)
            g.drawImage(image, body.x, body.y, 0);
    }

    private Image image() {
        switch (imageId) {
            case 1:
                return MarioCanvas.spriteImage1;
            case 2:
                return MarioCanvas.spriteImage2;
            case 3:
                return MarioCanvas.spriteImage3;
            case 4:
                return MarioCanvas.spriteImage4;
            case 5:
                return MarioCanvas.spriteImage5;
            case 6:
                return MarioCanvas.spriteImage6;
            case 7:
                return MarioCanvas.spriteImage7;
            case 8:
                return MarioCanvas.spriteImage8;
            case 9:
                return MarioCanvas.spriteImage9;
            case 10:
                return MarioCanvas.spriteImage10;
            case 11:
                return MarioCanvas.spriteImage11;
            case 12:
                return MarioCanvas.spriteImage12;
            case 13:
                return MarioCanvas.spriteImage13;
            case 14:
                return MarioCanvas.spriteImage14;
            case 15:
                return MarioCanvas.spriteImage15;
            case 16:
                return MarioCanvas.spriteImage16;
            case 17:
                return MarioCanvas.spriteImage17;
            case 18:
                return MarioCanvas.spriteImage18;
            case 19:
                return MarioCanvas.spriteImage19;
            case 20:
                return MarioCanvas.spriteImage20;
            case 21:
                return MarioCanvas.spriteImage21;
        }
        return null;
    }
}
