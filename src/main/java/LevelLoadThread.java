/**
 * Loads, beside a running level, what the game screen draws that the loader did not: the
 * player's frames and the sprites' images.
 */
final class LevelLoadThread extends Thread {
    LevelLoadThread(MarioCanvas main) {
    }

    /**
     * Sets each static image field in turn. Until a field is set, or when loadImage gives null for
     * an unreadable PNG, Level.draw and Flash.draw skip that image, so the level runs and draws
     * while this thread works.
     */
    public void run() {
        // Level.draw clips this sheet to the player's 16 px box and shows its top row while alive,
        // the next row down while dying.
        MarioCanvas.meImage = Resources.loadImage("image_me1");
        // spriteImageN is what Flash.image() returns for a map line with image N, so image_sprite7
        // draws every sprite given image 7.
        MarioCanvas.spriteImage1 = Resources.loadImage("image_sprite1");
        MarioCanvas.spriteImage2 = Resources.loadImage("image_sprite2");
        MarioCanvas.spriteImage3 = Resources.loadImage("image_sprite3");
        MarioCanvas.spriteImage4 = Resources.loadImage("image_sprite4");
        MarioCanvas.spriteImage5 = Resources.loadImage("image_sprite5");
        MarioCanvas.spriteImage6 = Resources.loadImage("image_sprite6");
        MarioCanvas.spriteImage7 = Resources.loadImage("image_sprite7");
        MarioCanvas.spriteImage8 = Resources.loadImage("image_sprite8");
        MarioCanvas.spriteImage9 = Resources.loadImage("image_sprite9");
        MarioCanvas.spriteImage10 = Resources.loadImage("image_sprite10");
        MarioCanvas.spriteImage11 = Resources.loadImage("image_sprite11");
        MarioCanvas.spriteImage12 = Resources.loadImage("image_sprite12");
        MarioCanvas.spriteImage13 = Resources.loadImage("image_sprite13");
        MarioCanvas.spriteImage14 = Resources.loadImage("image_sprite14");
        MarioCanvas.spriteImage15 = Resources.loadImage("image_sprite15");
        MarioCanvas.spriteImage16 = Resources.loadImage("image_sprite16");
        MarioCanvas.spriteImage17 = Resources.loadImage("image_sprite17");
        MarioCanvas.spriteImage18 = Resources.loadImage("image_sprite18");
        MarioCanvas.spriteImage19 = Resources.loadImage("image_sprite19");
        MarioCanvas.spriteImage20 = Resources.loadImage("image_sprite20");
        MarioCanvas.spriteImage21 = Resources.loadImage("image_sprite21");
    }
}
