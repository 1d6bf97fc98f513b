import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text split at '\n' and word-wrapped to a width, shown page by page. lineOffsets holds the
 * y of every line over the whole text; pageIndex counts pages from firstPage.
 */
class PageText {

    int[] lineOffsets;
    int pageCount;
    int pageIndex;

    private String[] lines;
    private int x;
    private int y;
    private int linesPerPage;
    private int firstPage;
    private Font font;

    PageText(String text, int x, int y, int lineGap, int width, int height, int firstPage, Font font) {
        this.x = x;
        this.y = y;
        this.firstPage = firstPage;
        this.font = font;
        Vector wrapped = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            wrap(text.substring(start, end), width, wrapped);
            start = end + 1;
        }
        if (start < text.length() || wrapped.size() == 0)
            wrap(text.substring(start), width, wrapped);
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        int lineHeight = font.getHeight() + lineGap;
        lineOffsets = new int[lines.length];
        for (int i = 0; i < lines.length; i++)
            lineOffsets[i] = y + i * lineHeight;
        linesPerPage = (height - y + lineGap) / lineHeight;
        if (linesPerPage < 1)
            linesPerPage = 1;
        pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
        pageIndex = firstPage;
    }

    /** Shows the next page, the first again after the last. */
    void advance() {
        pageIndex++;
        if (pageIndex >= firstPage + pageCount)
            pageIndex = firstPage;
    }

    /**
     * Draws every line from the current page's first one on, moved up so that line sits at y,
     * each with its shadow one pixel down and right. The caller sets the clip.
     */
    void draw(Graphics g, int colour, int shadowColour) {
        int first = (pageIndex - firstPage) * linesPerPage;
        if (first >= lines.length)
            return;
        int shift = lineOffsets[first] - y;
        g.setFont(font);
        for (int i = first; i < lines.length; i++) {
            int ly = lineOffsets[i] - shift;
            g.setColor(shadowColour);
            g.drawString(lines[i], x + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colour);
            g.drawString(lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Adds the lines of one paragraph, broken at spaces (long words by characters). */
    private void wrap(String part, int width, Vector out) {
        String line = "";
        int start = 0;
        int length = part.length();
        while (start <= length) {
            int end = part.indexOf(' ', start);
            if (end < 0)
                end = length;
            String word = part.substring(start, end);
            start = end + 1;
            if (word.length() == 0)
                continue;
            String joined = line.length() == 0 ? word : line + ' ' + word;
            if (font.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0)
                out.addElement(line);
            line = word;
            while (font.stringWidth(line) > width && line.length() > 1) {
                int n = line.length() - 1;
                while (n > 1 && font.stringWidth(line.substring(0, n)) > width)
                    n--;
                out.addElement(line.substring(0, n));
                line = line.substring(n);
            }
        }
        out.addElement(line);
    }
}
