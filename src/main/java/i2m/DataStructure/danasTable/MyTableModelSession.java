package i2m.DataStructure.danasTable;
public class MyTableModelSession extends javax.swing.table.AbstractTableModel {
 public void clear() {} public void addRow(TableRowSession r) {} public void attivaRawSorter(boolean b) {}
 public int getRowCount() { return 0; } public int getColumnCount() { return 14; } public Object getValueAt(int r, int c) { return null; } }
