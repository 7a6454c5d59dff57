// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * A polyline with a style and an optional label. The geometry is either in world coordinates,
 * transformed by the scene, or in device pixels, drawn as it is. Without geometry nothing is
 * drawn.
 */
public class GSegment {

    private GStyle style;
    private GText text;
    // world geometry
    private double[] wx;
    private double[] wy;
    // device geometry, x,y pairs
    private int[] dxy;

    public void setStyle(GStyle style) {
        this.style = style;
    }

    public void setText(GText text) {
        this.text = text;
    }

    /** Polyline in world coordinates; the arrays are kept, not copied. */
    public void setGeometry(double[] x, double[] y) {
        wx = x;
        wy = y;
        dxy = null;
    }

    /** One line in world coordinates. */
    public void setGeometry(double x0, double y0, double x1, double y1) {
        wx = new double[] {x0, x1};
        wy = new double[] {y0, y1};
        dxy = null;
    }

    /** Polyline in device pixels, x,y pairs. */
    public void setGeometry(int[] xy) {
        dxy = xy;
        wx = null;
        wy = null;
    }

    /** A single point in device pixels, the anchor of a label. */
    public void setGeometry(int x, int y) {
        setGeometry(new int[] {x, y});
    }

    /** Device points of the geometry, or null without geometry. */
    private int[][] punti(GTransformer t) {
        if (dxy != null) {
            int n = dxy.length / 2;
            int[][] p = new int[2][n];
            for (int i = 0; i < n; i++) {
                p[0][i] = dxy[2 * i];
                p[1][i] = dxy[2 * i + 1];
            }
            return p;
        }
        if (wx == null || wy == null) {
            return null;
        }
        int n = Math.min(wx.length, wy.length);
        int[][] p = new int[2][n];
        for (int i = 0; i < n; i++) {
            int[] d = t.worldToDevice(wx[i], wy[i]);
            p[0][i] = d[0];
            p[1][i] = d[1];
        }
        return p;
    }

    void paint(Graphics2D g, GTransformer t) {
        int[][] p = punti(t);
        if (p == null || p[0].length < 2) {
            return;
        }
        GStyle s = style != null ? style : new GStyle();
        int n = p[0].length;
        boolean chiuso = n > 2 && p[0][0] == p[0][n - 1] && p[1][0] == p[1][n - 1];
        if (chiuso && s.getBackgroundColor() != null) {
            g.setColor(s.getBackgroundColor());
            g.fillPolygon(p[0], p[1], n);
        }
        if (s.getForegroundColor() != null) {
            g.setColor(s.getForegroundColor());
            g.setStroke(new BasicStroke(s.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawPolyline(p[0], p[1], n);
        }
    }

    void paintText(Graphics2D g, GTransformer t) {
        if (text == null || text.getText() == null) {
            return;
        }
        int[][] p = punti(t);
        if (p == null || p[0].length == 0) {
            return;
        }
        GStyle ts = text.getStyle();
        Font font = ts != null && ts.getFont() != null ? ts.getFont()
                : style != null && style.getFont() != null ? style.getFont() : g.getFont();
        Color colore = ts != null && ts.getForegroundColor() != null ? ts.getForegroundColor()
                : style != null && style.getForegroundColor() != null ? style.getForegroundColor() : Color.BLACK;
        g.setFont(font);
        g.setColor(colore);
        FontMetrics fm = g.getFontMetrics();
        int y = p[1][0] + (fm.getAscent() - fm.getDescent()) / 2;
        g.drawString(text.getText(), p[0][0] + 4, y);
    }
}
