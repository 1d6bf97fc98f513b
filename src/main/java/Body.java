/**
 * Position, size and state of a level sprite (the body of a Flash). x and y are map pixels of the
 * top left corner.
 */
final class Body {
    /**
     * The body has not shown itself yet.
     */
    static final int HIDDEN = 0;
    /**
     * Shown and moving as its map line says.
     */
    static final int MOVING = 1;
    /**
     * Shown and no longer moving.
     */
    static final int STOPPED = 2;
    /**
     * The ending: shown, still and harmless.
     */
    static final int ENDING = 16;
    int x, y, width, height;
    int state;

    Body(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    void setState(int newState) {
        state = newState;
    }

    boolean overlaps(int left, int top, int w, int h) {
        return left < x + width && x < left + w && top < y + height && y < top + h;
    }
}
