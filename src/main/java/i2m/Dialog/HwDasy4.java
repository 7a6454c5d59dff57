package i2m.Dialog;

/**
 * Impostazioni hardware del Dasy4 (campo DanasDataStructure.impostazioni).
 */
public class HwDasy4 {
}
