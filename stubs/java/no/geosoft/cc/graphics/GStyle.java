package no.geosoft.cc.graphics;
public class GStyle {
    public void setForegroundColor(java.awt.Color c) {}
    public void setBackgroundColor(java.awt.Color c) {}
    public void setLineWidth(int w) {}
    public void setFont(java.awt.Font f) {}
}
