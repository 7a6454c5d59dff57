/*
 * Keeps preferences as string pairs in a java.util.Properties map, loads them from an XML
 * properties file when constructed, and rewrites that file after each change. Typed getters read
 * the stored string through get and fall back to the default. Typed setters store the string form
 * through put.
 */
package i2m;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Archivio delle preferenze dietro DanasPreferences. Con un file, ogni modifica vi e' scritta subito
 * (salvo che abilitaSalvataggio(false) la rimandi); senza file resta in memoria.
 */
public class DanasProperties {

    /**
     * Guarded by this object's lock; the typed accessors reach it only through the synchronized
     * get and put.
     */
    private final Properties valori = new Properties();
    private final File file;
    private boolean salvataggio = true;

    public DanasProperties() {
        this(null);
    }

    public DanasProperties(File file) {
        this.file = file;
        // A missing file leaves the map empty; a read failure is only printed, so construction
        // never throws.
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                valori.loadFromXML(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized String get(String chiave, String def) {
        return valori.getProperty(chiave, def);
    }

    public synchronized void put(String chiave, String valore) {
        // A null value deletes the key, so a later get returns the caller's default.
        if (valore == null) {
            valori.remove(chiave);
        } else {
            valori.setProperty(chiave, valore);
        }
        salva();
    }

    public int getInt(String chiave, int def) {
        try {
            // An absent key gives parseInt(null), which throws and returns def, as does text such
            // as "12a".
            return Integer.parseInt(get(chiave, null));
        } catch (Exception e) {
            return def;
        }
    }

    public boolean getBoolean(String chiave, boolean def) {
        String v = get(chiave, null);
        // Any present value other than "true" (ignoring case) gives false, not def: "yes" reads as
        // false.
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public double getDouble(String chiave, double def) {
        try {
            return Double.parseDouble(get(chiave, null));
        } catch (Exception e) {
            return def;
        }
    }

    public float getFloat(String chiave, float def) {
        try {
            return Float.parseFloat(get(chiave, null));
        } catch (Exception e) {
            return def;
        }
    }

    public void putInt(String chiave, int valore) {
        put(chiave, Integer.toString(valore));
    }

    public void putBoolean(String chiave, boolean valore) {
        put(chiave, Boolean.toString(valore));
    }

    public void putDouble(String chiave, double valore) {
        put(chiave, Double.toString(valore));
    }

    public void putFloat(String chiave, float valore) {
        put(chiave, Float.toString(valore));
    }

    public synchronized void clear() {
        valori.clear();
        salva();
    }

    /**
     * Writes the whole map, whether or not saving is enabled.
     */
    public synchronized void exportSubtree(OutputStream out) throws IOException {
        valori.storeToXML(out, null);
    }

    public synchronized void importPreferences(InputStream in) throws IOException {
        Properties letti = new Properties();
        letti.loadFromXML(in);
        // Imported keys overwrite equal keys; keys not in the stream are kept.
        valori.putAll(letti);
        salva();
    }

    public synchronized void abilitaSalvataggio(boolean abilita) {
        salvataggio = abilita;
        // Turning saving back on writes out every change made while it was off; turning it off
        // writes nothing.
        salva();
    }

    private void salva() {
        if (file == null || !salvataggio) {
            return;
        }
        // The file is truncated and fully rewritten each time; on failure the change stays in
        // memory only.
        try (OutputStream out = new FileOutputStream(file)) {
            valori.storeToXML(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
