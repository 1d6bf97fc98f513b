/**
 * Loads, beside a running level, what the game screen draws that the loader did not: the
 * player's frames and the sprites' images.
 */
final class LevelLoadThread extends Thread {
    LevelLoadThread(MarioCanvas main) {
    }

    public void run() {
        MarioCanvas.meImage = Resources.loadImage("image_me1");
        MarioCanvas.spareImage1 = Resources.loadImage("image_sprite1");
        MarioCanvas.spareImage2 = Resources.loadImage("image_sprite2");
        MarioCanvas.spareImage3 = Resources.loadImage("image_sprite3");
        MarioCanvas.spareImage4 = Resources.loadImage("image_sprite4");
        MarioCanvas.spareImage5 = Resources.loadImage("image_sprite5");
        MarioCanvas.spareImage6 = Resources.loadImage("image_sprite6");
        MarioCanvas.spareImage7 = Resources.loadImage("image_sprite7");
        MarioCanvas.spareImage8 = Resources.loadImage("image_sprite8");
        MarioCanvas.spareImage9 = Resources.loadImage("image_sprite9");
        MarioCanvas.spareImage10 = Resources.loadImage("image_sprite10");
        MarioCanvas.spareImage11 = Resources.loadImage("image_sprite11");
        MarioCanvas.spareImage12 = Resources.loadImage("image_sprite12");
        MarioCanvas.spareImage13 = Resources.loadImage("image_sprite13");
        MarioCanvas.spareImage14 = Resources.loadImage("image_sprite14");
        MarioCanvas.spareImage15 = Resources.loadImage("image_sprite15");
        MarioCanvas.spareImage16 = Resources.loadImage("image_sprite16");
        MarioCanvas.spareImage17 = Resources.loadImage("image_sprite17");
        MarioCanvas.spareImage18 = Resources.loadImage("image_sprite18");
        MarioCanvas.spareImage19 = Resources.loadImage("image_sprite19");
        MarioCanvas.spareImage20 = Resources.loadImage("image_sprite20");
        MarioCanvas.spareImage21 = Resources.loadImage("image_sprite21");
    }
}
