// Stand-in for the outside library no.geosoft.cc.graphics: only what the program calls.
package no.geosoft.cc.graphics;

/**
 * A label drawn at the first point of its segment. Position hint 64 puts the text to the right of
 * the point, vertically centred on it; any other hint is drawn the same way.
 */
public class GText {

    private String text;
    private int positionHint;
    private GStyle style;

    public GText(String text, int positionHint) {
        this.text = text;
        this.positionHint = positionHint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setStyle(GStyle style) {
        this.style = style;
    }

    public GStyle getStyle() {
        return style;
    }
}
