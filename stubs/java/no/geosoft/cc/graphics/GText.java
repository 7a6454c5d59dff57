package no.geosoft.cc.graphics;
public class GText {
    public GText(String s, int p) {}
    public void setText(String s) {}
    public void setStyle(GStyle s) {}
}
