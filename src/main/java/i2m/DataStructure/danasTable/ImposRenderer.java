package i2m.DataStructure.danasTable;
class ImposRenderer extends javax.swing.table.DefaultTableCellRenderer { ImposRenderer(boolean b) {} }
