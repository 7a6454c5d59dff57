package no.geosoft.cc.graphics;
public class GScene {
    public static class Extent { public double[] get(int i) { return new double[2]; } public double getHeight() { return 0; } }
    public static class Transformer { public int[] worldToDevice(double x, double y) { return new int[2]; } }
    public Extent getWorldExtent() { return new Extent(); }
    public Transformer getTransformer() { return new Transformer(); }
}
