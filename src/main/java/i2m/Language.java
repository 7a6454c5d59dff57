package i2m;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Testi dell'interfaccia nella lingua di DanasPreferences.getPrefLanguage().
 * Le traduzioni si leggono da ./lang/language.<codice> (formato Properties, chiave=testo);
 * una chiave senza traduzione torna com'e'. La stessa chiave da' sempre la stessa istanza di String.
 */
public class Language {

    private static final Map<String, String> testi = new HashMap<>();
    private static String lingua = null;

    public static synchronized void init(String codice) {
        lingua = codice;
        testi.clear();
        File f = new File("lang", "language." + codice);
        if (!f.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (String k : p.stringPropertyNames()) {
            testi.put(k.intern(), p.getProperty(k).intern());
        }
    }

    public static synchronized String string(String chiave) {
        if (lingua == null) {
            init(DanasPreferences.getPrefLanguage());
        }
        String t = testi.get(chiave);
        if (t == null) {
            t = chiave;
            testi.put(chiave, t);
        }
        return t;
    }
}
