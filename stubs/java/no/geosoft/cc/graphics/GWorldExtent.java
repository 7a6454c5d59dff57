// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

/**
 * A rectangle of the world plane, y pointing up. Corner 0 is lower-left, 1 lower-right, 2
 * upper-left.
 */
public class GWorldExtent {

    private final double x0;
    private final double y0;
    private final double width;
    private final double height;

    public GWorldExtent(double x0, double y0, double width, double height) {
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
    }

    public double[] get(int i) {
        switch (i) {
            case 1:
                return new double[] {x0 + width, y0};
            case 2:
                return new double[] {x0, y0 + height};
            default:
                return new double[] {x0, y0};
        }
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
