package no.geosoft.cc.geometry;
public class Geometry {
    public static int[] createRectangle(int x, int y, int w, int h) {
        return new int[]{x, y, x + w, y, x + w, y + h, x, y + h, x, y};
    }
}
