import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers of the screens: images from the resources, numbers drawn from a digit sheet,
 * the soft key labels and a sleep.
 */
final class Resources {

    private Resources() {
    }

    /** The PNG image "/name.png" from the resources, or null if it cannot be read. */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /** The decimal digits of n (of its absolute value), most significant first. */
    static int[] digitsOf(int n) {
        if (n < 0)
            n = -n;
        int count = 1;
        for (int rest = n / 10; rest > 0; rest /= 10)
            count++;
        int[] digits = new int[count];
        for (int i = count - 1; i >= 0; i--) {
            digits[i] = n % 10;
            n /= 10;
        }
        return digits;
    }

    /**
     * Draws each digit d as cell d of the sheet (cells cellW wide, side by side), one every step
     * px from x; every caller passes flag false, and it changes nothing here. The clip is left as
     * the last cell set it.
     */
    static void drawNumber(Graphics g, Image sheet, boolean flag, int[] digits,
            int x, int y, int cellW, int cellH, int step) {
        if (digits == null || sheet == null)
            return;
        for (int i = 0; i < digits.length; i++) {
            int d = digits[i];
            int cx = x + i * step;
            g.setClip(cx, y, cellW, cellH);
            g.drawImage(sheet, cx - d * cellW, y, 0);
        }
    }

    /** Writes the two soft key labels in the bottom corners of the whole screen. */
    static void drawSoftKeys(Graphics g, String left, String right, int colour) {
        g.setClip(0, 0, 240, 320);
        g.setColor(colour);
        g.drawString(left, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Sleeps ms milliseconds. */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
