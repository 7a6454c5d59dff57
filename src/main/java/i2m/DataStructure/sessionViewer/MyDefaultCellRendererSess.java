package i2m.DataStructure.sessionViewer;
class MyDefaultCellRendererSess extends javax.swing.table.DefaultTableCellRenderer { MyDefaultCellRendererSess(boolean b) {} }
