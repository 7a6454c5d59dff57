package i2m.DataStructure.danasTable;
public class MyTableModelLap extends javax.swing.table.AbstractTableModel {
 public void clear() {} public void addRow(TableRowLap r) {} public void remAllSplits() {}
 public int getRowCount() { return 0; } public int getColumnCount() { return 5; } public Object getValueAt(int r, int c) { return null; } }
