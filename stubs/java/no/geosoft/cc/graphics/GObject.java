// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the scene: its own segments and child objects, painted in insertion order. draw() is
 * called on every object before each frame is painted, so subclasses set their geometry there.
 */
public class GObject {

    private final List<GSegment> segmenti = new ArrayList<GSegment>();
    private final List<GObject> figli = new ArrayList<GObject>();

    public void addSegment(GSegment segment) {
        if (segment != null) {
            segmenti.add(segment);
        }
    }

    public void removeSegments() {
        segmenti.clear();
    }

    public void add(GObject child) {
        figli.add(child);
    }

    public void remove(GObject child) {
        figli.remove(child);
    }

    public void removeAll() {
        figli.clear();
    }

    /** Sets the geometry before painting; empty by default. */
    public void draw() {
    }

    /** Calls draw() on this object and its children, depth first. */
    void drawAll() {
        draw();
        for (GObject o : figli) {
            o.drawAll();
        }
    }

    void collectSegments(List<GSegment> out) {
        out.addAll(segmenti);
        for (GObject o : figli) {
            o.collectSegments(out);
        }
    }
}
