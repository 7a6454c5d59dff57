// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

/**
 * Isotropic world-to-device transform: the same pixels per unit on both axes, device y pointing
 * down.
 */
public class GTransformer {

    private double x0;
    private double yTop;
    private double scala = 1;

    void set(double x0, double yTop, double scala) {
        this.x0 = x0;
        this.yTop = yTop;
        this.scala = scala;
    }

    public int[] worldToDevice(double x, double y) {
        return new int[] {(int) Math.round((x - x0) * scala), (int) Math.round((yTop - y) * scala)};
    }

    public double[] deviceToWorld(int x, int y) {
        return new double[] {x0 + x / scala, yTop - y / scala};
    }
}
