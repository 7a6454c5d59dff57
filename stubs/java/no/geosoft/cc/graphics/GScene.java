// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * The root object of a window. The world extent asked for is fitted into the canvas, centred and
 * with the same scale on both axes; getWorldExtent() then gives the region actually visible.
 */
public class GScene extends GObject {

    private final GWindow window;
    private final GTransformer transformer = new GTransformer();
    private double x0 = 0;
    private double y0 = 0;
    private double larghezza = 1;
    private double altezza = 1;
    private GWorldExtent visibile = new GWorldExtent(0, 0, 1, 1);
    private Image immagine;
    private double[] boxImmagine;
    private float alfaImmagine = 1f;

    public GScene(GWindow window) {
        this.window = window;
        window.setScene(this);
    }

    public GWindow getWindow() {
        return window;
    }

    /** The world region to show: lower-left corner, width and height. */
    public void setWorldExtent(double x0, double y0, double width, double height) {
        this.x0 = x0;
        this.y0 = y0;
        this.larghezza = width > 0 ? width : 1;
        this.altezza = height > 0 ? height : 1;
        visibile = new GWorldExtent(this.x0, this.y0, larghezza, altezza);
    }

    public GWorldExtent getWorldExtent() {
        return visibile;
    }

    public GTransformer getTransformer() {
        return transformer;
    }

    /** An image stretched over a world rectangle, drawn under everything; null removes it. */
    public void setBackgroundImage(Image image, double x0, double y0, double width, double height, float alpha) {
        immagine = image;
        boxImmagine = new double[] {x0, y0, width, height};
        alfaImmagine = alpha;
    }

    /** Repaints: every object's draw() runs again before painting. */
    public void refresh() {
        window.redraw();
    }

    void adattaA(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        double scala = Math.min(w / larghezza, h / altezza);
        double vw = w / scala;
        double vh = h / scala;
        double vx0 = x0 + larghezza / 2 - vw / 2;
        double vy0 = y0 + altezza / 2 - vh / 2;
        visibile = new GWorldExtent(vx0, vy0, vw, vh);
        transformer.set(vx0, vy0 + vh, scala);
    }

    void paintImage(Graphics2D g) {
        if (immagine == null) {
            return;
        }
        int[] a = transformer.worldToDevice(boxImmagine[0], boxImmagine[1] + boxImmagine[3]);
        int[] b = transformer.worldToDevice(boxImmagine[0] + boxImmagine[2], boxImmagine[1]);
        Composite c = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alfaImmagine));
        g.drawImage(immagine, a[0], a[1], b[0] - a[0], b[1] - a[1], null);
        g.setComposite(c);
    }
}
