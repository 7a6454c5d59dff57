package i2m.grafico;
public class ContenitoreGrafico extends javax.swing.JPanel {
    public ContenitoreGrafico(i2m.SincronizzatoreMappaGraficoVideo s) {}
    public int getNumCurve() { return i2m.DataStructure.danasUtils.MeasuresUtil.getNumeroCurve(); }
    public boolean isChannelOnInfo(int i) { return false; }
    public String getNomeAsse(int i) { return ""; }
    public boolean getModoSpazio() { return false; }
}
