// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

import java.awt.Color;
import java.awt.Font;

/**
 * Drawing attributes. Styles are shared and may change after being assigned, so they are read at
 * paint time.
 */
public class GStyle {

    private Color foregroundColor = Color.BLACK;
    private Color backgroundColor = null;
    private int lineWidth = 1;
    private Font font = null;

    public void setForegroundColor(Color color) {
        foregroundColor = color;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    /** Fill of closed geometry; null means no fill. */
    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** Line width in pixels, whatever the zoom. */
    public void setLineWidth(int width) {
        lineWidth = width;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }
}
