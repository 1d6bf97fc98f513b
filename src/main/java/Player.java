/**
 * The player: walks and jumps on the level's tiles with the bound keys, picks up gold and lives,
 * and dies in pits, on traps and when the time runs out. x is the left edge, y the feet.
 */
final class Player {
    static int lives = 3;
    int x, y;
    int boxWidth = 16, boxHeight = 16;
    int facing = 1;    // 1 = right, -1 = left
    int action;    // 13 at the goal and 15 into a pipe, for one frame; 16 while dying
    int stepTimer;    // frames of the dying animation left
    int maxX;    // furthest x, for the checkpoint after a death
    int coins;
    int[] timeValue, lifeDigits;
    boolean up, down, left, right, jump;
    private int speedY, form;
    private boolean onGround;

    Player(int x, int y) {
        moveTo(x, y);
    }

    void spawnAt(int x, int y) {
        moveTo(x, y);
        action = 0;
        stepTimer = 0;
    }

    void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
        maxX = x;
        speedY = 0;
    }

    /**
     * 21 is the ending, where the player takes no input.
     */
    void setForm(int newForm) {
        form = newForm;
        pause();
    }

    void pause() {
        up = false;
        down = false;
        left = false;
        right = false;
        jump = false;
    }

    void keyDown(int keyCode) {
        setKey(keyCode, true);
    }

    void keyUp(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean held) {
        if (form == 21)
            return;
        if (keyCode == MarioCanvas.key1Code)
            up = held;
        if (keyCode == MarioCanvas.key2Code)
            down = held;
        if (keyCode == MarioCanvas.key3Code)
            left = held;
        if (keyCode == MarioCanvas.key4Code)
            right = held;
        if (keyCode == MarioCanvas.key5Code)
            jump = held;
    }

    void die() {
        action = 16;
        stepTimer = 30;
        speedY = -10;
    }

    /**
     * One frame: keys, gravity, tiles, pits and time.
     */
    void update(MarioCanvas main) {
        if (action == 16) {
            // hops up and falls out of the screen while the camera holds
            MarioCanvas.loading = true;
            y += speedY;
            speedY++;
            if (stepTimer > 0)
                stepTimer--;
            return;
        }
        action = 0;
        Level level = MarioCanvas.level;
        Stage stage = MarioCanvas.stage;
        if (left && !right) {
            x -= 3;
            facing = -1;
            int column = x < 0 ? -1 : x / Level.TILE;
            if (x < 0 || blocked(level, column))
                x = (column + 1) * Level.TILE;
        } else if (right && !left) {
            x += 3;
            facing = 1;
            int column = (x + boxWidth - 1) / Level.TILE;
            if (x > Level.levelWidth - boxWidth || blocked(level, column))
                x = column * Level.TILE - boxWidth;
        }
        if ((up || jump) && onGround)
            speedY = -11;
        if (speedY < 8)
            speedY++;
        y += speedY;
        onGround = false;
        int firstColumn = x / Level.TILE;
        int lastColumn = (x + boxWidth - 1) / Level.TILE;
        if (speedY > 0) {
            int row = (y - 1) / Level.TILE;
            for (int column = firstColumn; column <= lastColumn; column++) {
                if (Level.solid(level.tile(column, row))) {
                    y = row * Level.TILE;
                    speedY = 0;
                    onGround = true;
                }
            }
        } else if (speedY < 0 && y - boxHeight >= 0) {
            int row = (y - boxHeight) / Level.TILE;
            for (int column = firstColumn; column <= lastColumn; column++) {
                char tile = level.tile(column, row);
                if (Level.solid(tile)) {
                    y = (row + 1) * Level.TILE + boxHeight;
                    speedY = 0;
                    // a box bumped from below gives one gold and turns to brick
                    if (tile == '?') {
                        level.tiles[row][column] = '#';
                        addGold(main, 1);
                    }
                }
            }
        }
        for (int row = (y - boxHeight) / Level.TILE; row <= (y - 1) / Level.TILE; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                switch (level.tile(column, row)) {
                    case 'o':
                        level.tiles[row][column] = '.';
                        addGold(main, 1);
                        break;
                    case '+':
                        level.tiles[row][column] = '.';
                        lives++;
                        break;
                }
            }
        }
        if (x > maxX)
            maxX = x;
        if (y - boxHeight > 320)
            die();
        // out of time: one gold buys 10 seconds more
        if (form != 21 && stage.timer == 0) {
            if (MarioCanvas.gold > 0) {
                addGold(main, -1);
                stage.timer += 200;
            } else
                die();
        }
        timeValue = Resources.digitsOf(stage.timer / 20);
    }

    private boolean blocked(Level level, int column) {
        for (int row = (y - boxHeight) / Level.TILE; row <= (y - 1) / Level.TILE; row++) {
            if (Level.solid(level.tile(column, row)))
                return true;
        }
        return false;
    }

    private static void addGold(MarioCanvas main, int count) {
        MarioCanvas.gold += count;
        main.goldDigits = Resources.digitsOf(MarioCanvas.gold);
    }
}
