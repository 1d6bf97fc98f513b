import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash logo: revealed from the top, step rows more each frame over frames firstFrame to
 * firstFrame + frames, whole afterwards.
 */
class Splash {

    Splash() {
    }

    static void render(Graphics g, int frame, int frames, int firstFrame, Image logo,
            int x, int y, int step) {
        if (logo == null || frame < firstFrame)
            return;
        int height = logo.getHeight();
        if (frame < firstFrame + frames) {
            int shown = (frame - firstFrame) * step;
            if (shown < height)
                height = shown;
        }
        g.setClip(x, y, logo.getWidth(), height);
        g.drawImage(logo, x, y, 0);
        g.setClip(0, 0, 240, 320);
    }
}
