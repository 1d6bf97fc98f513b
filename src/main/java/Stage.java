/**
 * Which stage is played, from which checkpoint, and its time. Stages go 1, 21, 22, 23, 31, then
 * 32 (goal) or 33 (pipe); the end of 32 plays the ending.
 */
final class Stage {
    /**
     * 300 seconds at 20 frames a second.
     */
    static final int TIME = 6000;
    int stageId = 1;
    int index;    // checkpoint
    int mode;    // 1 while playing
    int timer;    // frames left

    void start() {
        mode = 1;
    }

    void reset() {
        timer = TIME;
    }

    /**
     * The end of a stage. The ways on from 1, 21 and 22 are sold: the unlock screen opens, and a
     * paid unlock moves the stage on in onDialogResult().
     */
    void handleEvent(MarioCanvas main) {
        switch (stageId) {
            case 1:
            case 21:
            case 22:
                MarioCanvas.state = 100;
                break;
            case 23:
                stageId = 31;
                index = 0;
                main.showItemScreen();
                break;
            case 31:
                stageId = main.player.action == 15 ? 33 : 32;
                index = 0;
                main.showScreenshot();
                break;
            case 32:
                // the ending shows stage 1's map from its first checkpoint
                stageId = 1;
                index = 0;
                break;
        }
    }
}
