package i2m.DataStructure.danasTable;
class SelectDefaultLap extends javax.swing.AbstractAction { SelectDefaultLap(javax.swing.JTable t, String s) {} public void actionPerformed(java.awt.event.ActionEvent e) {} }
