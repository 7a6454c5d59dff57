package i2m.DataStructure.danasTable;
class ImposEditor extends javax.swing.DefaultCellEditor { ImposEditor() { super(new javax.swing.JTextField()); } }
