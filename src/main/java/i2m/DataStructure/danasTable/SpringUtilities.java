package i2m.DataStructure.danasTable;
class SpringUtilities { static void makeCompactGrid(java.awt.Container p, int r, int c, int x, int y, int xp, int yp) {} }
