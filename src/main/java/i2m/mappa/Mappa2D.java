package i2m.mappa;
import i2m.SincronizzatoreMappaGraficoVideo;
import i2m.traguardi.Attraversamento;
import i2m.traguardi.Circuit;
import no.geosoft.cc.graphics.GStyle;
public class Mappa2D extends javax.swing.JPanel {
    public static int spessoreLinea = 2;
    public static GStyle textStyle = new GStyle();
    public Mappa2D(SincronizzatoreMappaGraficoVideo s) {}
    public static double convertiX(double lon, double lat) { return lon * Math.cos(Math.toRadians(lat / 600000.0)); }
    public static double distanzaGeograficaDouble(double x1, double y1, double x2, double y2) { return Math.hypot(x2 - x1, y2 - y1) * 0.1852; }
    public static float getNumeroPulito(float v) { return Math.round(v * 100) / 100f; }
    public static long getVerso(Attraversamento a) { return a.isDirezioneValida() ? a.getDirezione() : -1; }
    public Circuit getCircuito() { return null; }
    public void aggiornaTracciati() {}
    public int getModoVisualizzazioni() { return 1; }
    public int getNumeroTracciati() { return 0; }
    public void importaTraguardi(Circuit c) {}
    public void scegliGiriVisibili() {}
    public void setCanale(int i) {}
    public void setModoColore(int m) {}
}
