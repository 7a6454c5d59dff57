package i2m.Dialog;
public class RitardoVideo extends javax.swing.JDialog { public RitardoVideo(i2m.MainFrame m) { super(m, true); } public void setRitardoSessione(int r) {} public int getValoreRitardo() { return 0; } }
