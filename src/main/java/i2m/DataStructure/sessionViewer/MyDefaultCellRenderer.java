package i2m.DataStructure.sessionViewer;
class MyDefaultCellRenderer extends javax.swing.table.DefaultTableCellRenderer { MyDefaultCellRenderer(boolean b) {} }
