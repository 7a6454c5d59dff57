package i2m.DataStructure.danasTable;
class SelectDefaultSession extends javax.swing.AbstractAction { SelectDefaultSession(javax.swing.JTable t, int s) {} public void actionPerformed(java.awt.event.ActionEvent e) {} }
