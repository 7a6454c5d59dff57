package i2m.DataStructure.danasTable;
class ColorEditorSession extends javax.swing.DefaultCellEditor { ColorEditorSession() { super(new javax.swing.JTextField()); } }
