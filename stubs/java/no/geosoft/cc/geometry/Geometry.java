// Stand-in for the outside library no.geosoft.cc.geometry: only what the program calls.
package no.geosoft.cc.geometry;

public class Geometry {

    /**
     * Closed ring of a rectangle in device pixels: x,y pairs, the first point repeated at the end.
     */
    public static int[] createRectangle(int x, int y, int width, int height) {
        return new int[] {x, y, x + width, y, x + width, y + height, x, y + height, x, y};
    }
}
