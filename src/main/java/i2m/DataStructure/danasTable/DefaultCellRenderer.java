package i2m.DataStructure.danasTable;
class DefaultCellRenderer extends javax.swing.table.DefaultTableCellRenderer { DefaultCellRenderer(boolean b) {} }
