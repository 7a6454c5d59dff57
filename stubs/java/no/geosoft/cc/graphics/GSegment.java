package no.geosoft.cc.graphics;
public class GSegment {
    public void setStyle(GStyle s) {}
    public void setGeometry(double[] x, double[] y) {}
    public void setGeometry(double x0, double y0, double x1, double y1) {}
    public void setGeometry(int[] xy) {}
    public void setGeometry(int x, int y) {}
    public void setText(GText t) {}
}
