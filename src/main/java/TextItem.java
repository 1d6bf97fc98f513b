/**
 * A text entry on the screen (the player-name prompt): its key, place and lines. Only holds
 * what it is given.
 */
class TextItem {

    int x, y;
    String key;
    int width;
    int lineCount;
    String[] lines;

    TextItem(String key, int x, int y, int width, int lineCount, int selected) {
        this.key = key;
        this.x = x;
        this.y = y;
        this.width = width;
        this.lineCount = lineCount;
    }
}
