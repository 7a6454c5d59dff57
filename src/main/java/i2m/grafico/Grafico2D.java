package i2m.grafico;
public class Grafico2D {
    public static String stampaSpazioTempo(double v, int tipo) { return "" + v; }
}
