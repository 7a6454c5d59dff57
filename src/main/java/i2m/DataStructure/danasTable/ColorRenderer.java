package i2m.DataStructure.danasTable;
class ColorRenderer extends javax.swing.table.DefaultTableCellRenderer { ColorRenderer(boolean b) {} }
