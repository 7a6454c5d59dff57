package i2m.DataStructure.danasUtils;
public class ExcelAdapter { public ExcelAdapter(javax.swing.JTable t) {} }
