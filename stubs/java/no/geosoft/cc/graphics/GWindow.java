// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A Swing canvas showing one scene. Each frame: background, the scene fitted to the canvas,
 * draw() on every object, then every segment in order (fill, line) and all labels last.
 */
public class GWindow {

    private final Color sfondo;
    private GScene scena;
    private final JComponent canvas = new JComponent() {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            dipingi((Graphics2D) g.create(), getWidth(), getHeight());
        }
    };

    public GWindow(Color background) {
        sfondo = background;
        canvas.setOpaque(true);
    }

    public JComponent getCanvas() {
        return canvas;
    }

    void setScene(GScene scene) {
        scena = scene;
    }

    public void update() {
        canvas.repaint();
    }

    public void redraw() {
        canvas.repaint();
    }

    private void dipingi(Graphics2D g, int w, int h) {
        g.setColor(sfondo);
        g.fillRect(0, 0, w, h);
        if (scena == null) {
            return;
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        scena.adattaA(w, h);
        scena.paintImage(g);
        scena.drawAll();
        List<GSegment> segmenti = new ArrayList<GSegment>();
        scena.collectSegments(segmenti);
        for (GSegment s : segmenti) {
            s.paint(g, scena.getTransformer());
        }
        for (GSegment s : segmenti) {
            s.paintText(g, scena.getTransformer());
        }
        g.dispose();
    }
}
