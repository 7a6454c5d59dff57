package i2m.DataStructure.sessionViewer;
class MyTableModel extends javax.swing.table.AbstractTableModel { void svuotaTabella() {} void addColunmName(String s) {} void addRow(String[] r) {} void calcolaEstremi() {}
 public int getRowCount() { return 0; } public int getColumnCount() { return 0; } public Object getValueAt(int r, int c) { return null; } }
