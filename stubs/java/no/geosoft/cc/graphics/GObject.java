package no.geosoft.cc.graphics;
public class GObject {
    public void addSegment(GSegment s) {}
    public void removeSegments() {}
    public void draw() {}
}
