/*
 * Keeps the application's settings as typed key-value entries in two stores: prefs, bound to
 * danasPreferences.xml, and prefsTemp, an in-memory staging store. Almost every accessor builds a
 * key from a fixed prefix plus position, mode, box or channel numbers and reads it with a built-in
 * default, so an absent entry yields that default. Filter lengths are also copied into static
 * arrays by cacheValori and cacheValoriTemp, and the getLunghezzaFiltro readers use only those
 * arrays, so a cache must be refilled after its store changes. esportaModo and importaModo move
 * one mode's chart settings to and from a file through prefsTemp, always stored there under mode
 * 1.
 */
package i2m;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasUtils.MeasuresUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Every field and method here is static, so all callers share one pair of stores and one set of
 * filter caches. An instance carries no state of its own; creating one matters only for the cache
 * refresh its constructor performs.
 */
public class DanasPreferences {

    /**
     * Each new instance reloads valoriFiltri and valoriFiltriAggiuntivi from prefs for mode 1,
     * overwriting whatever mode the shared cache held before. getLunghezzaFiltro then reports mode
     * 1 until cacheValori runs again with another mode.
     */
    public DanasPreferences() {
        cacheValori(1);
    }

    //Fornisce il servizio di preferenze per l'applicazione
    private static DanasProperties prefs = new DanasProperties(new java.io.File("danasPreferences.xml"));
    //variabile temporanea utile al salvataggio di un settaggio
    private static DanasProperties prefsTemp = new DanasProperties();
    /**
     * Fixed key names that hold no value themselves. Passed to setPrefDirectory or
     * getPrefDirectory, each selects the entry of exactly that text, and getPrefDirectory returns
     * null for a key that has never been stored.
     */
    public static final String OPEN_SETTAGGI = "openSettaggi";
    public static final String SAVE_SETTAGGI = "saveSettaggi";
    public static final String SAVE_ESPORTA = "saveEsporta";
    public static final String OPEN_SESSIONI = "openSessioni";
    public static final String OPEN_VIDEO = "openVideo";
    public static final String OPEN_SETTAGGI_APRI = "openSettaggiOpen";
    public static final String OPEN_DATABASE_APRI = "openDatabaseOpen";
    public static final String OPEN_DAILY_APRI = "openDailyOpen";
    public static final String LIBRERIA_CIRCUITI_IN = "libreriaCircuitiIn";
    public static final String LIBRERIA_CIRCUITI_OUT = "libreriaCircuitiOut";
    public static final String GOAL_DIRECTORY = "stechiodirectory";
    public static final String MAP_DIRECTORY = "mappadirectory";
    public static final String SAVE_MAP_DIRECTORY = "salvamappadirectory";
    public static final String SETTINGS_DIRECTORY = "settingsdirectory";
    public static final String SAVE_MAP_CORRECTION_DIRECTORY = "salvamappacorrezionidirectory";
    public static final String DOWNLOAD_DIRECTORY = "downloaddirectory";
    public static final String DOWNLOADED_FILE_DIRECTORY = "downloadedfiledirectory";
    public static final String IMPORTDDS = "importaFileDds";
    public static final String EXPORTDDS = "esportaFileDds";
    /**
     * A public flag kept apart from the stores. The method abilitaSalvataggio(boolean) below hands
     * its argument to prefs and neither reads nor writes this field.
     */
    public static boolean abilitaSalvataggio = true;

    /**
     * The position is appended to a fixed prefix, so position 3 uses the key "CanaleBox3". The
     * matching getter reports channel 0 for any position that has never been written.
     */
    static public void setPrefCanaleBox(int posizione, int canale) {
        String chiave = "CanaleBox" + posizione;
        prefs.putInt(chiave, canale);
    }

    static public int getPrefCanaleBox(int posizione) {
        String chiave = "CanaleBox" + posizione;
        return prefs.getInt(chiave, 0);
    }

    /**
     * Holds one swap position per channel. The getter's default is the channel number itself, so
     * an untouched channel 5 reads back 5, an identity mapping, until something is written for it.
     */
    static public void setPosizioneScambioAnalogico(int canale, int posizione) {
        String chiave = "PosizioneAnalogico" + canale;
        prefs.putInt(chiave, posizione);
    }

    static public int getPosizioneScambioAnalogico(int canale) {
        String chiave = "PosizioneAnalogico" + canale;
        return prefs.getInt(chiave, canale);
    }

    /**
     * Forwards the flag to prefs; what the store does with it is decided inside DanasProperties.
     * importaModo switches it off before its long run of writes and on again once they are done.
     */
    static public void abilitaSalvataggio(boolean abilita) {
        prefs.abilitaSalvataggio(abilita);
    }

    /**
     * Same switch for the staging store. esportaModo turns it off while it fills prefsTemp and
     * turns it back on just before writing the export file.
     */
    static public void abilitaSalvataggioTemporaneo(boolean abilita) {
        prefsTemp.abilitaSalvataggio(abilita);
    }

    /**
     * Stored as a bare int with default 0 and no range check, so any int written here is read back
     * unchanged. preferenzaTipoDati below follows the same pattern.
     */
    static public void setPrefTipoChrome(int valore) {
        prefs.putInt("tipoChrome", valore);
    }

    static public int getPrefTipoChrome() {
        return prefs.getInt("tipoChrome", 0);
    }

    /**
     * Refills the filter caches from prefs for the given mode. getLunghezzaFiltro reads only the
     * cache, so its answers follow the mode most recently passed here, to cacheValori, to
     * setLunghezzaFiltro, or mode 1 from the constructor.
     */
    static public void aggiornaFiltri(int modo) {
        cacheValori(modo);
    }

    static public void setPreferenzaTipoDati(int tipoDati) {
        prefs.putInt("preferenzaTipoDati", tipoDati);
    }

    static public int getPreferenzaTipoDati() {
        return prefs.getInt("preferenzaTipoDati", 0);
    }

    /**
     * Selects one of the per-mode boolean chart options. Keys come from the switch statements in
     * setOpzioniGenerali and getOpzioniGenerali, not from ordinal(), so reordering these constants
     * leaves stored values readable. SFONDO and MULTI_CH have no case there and fall to the single
     * key "vuoto", which carries no mode.
     */
    public enum OpzioniGenerali {

        SINGLE, DOUBLLE, MULTI, TEMPO_SPAZIO, DIVISI, ASSE_X, ASSE_Y, AUTOSCALING, SFONDO, GRIGLIA_H, GRIGLIA_V, MULTI_CH, FFT
    };

    /**
     * Each boolean option below pairs a setter and a getter on one literal key, and the getter's
     * second argument is what it reports while the key is absent. Here that default is true, while
     * the two channel-swap switches that follow default to false.
     */
    static public void setPuntiCursore(boolean abilita) {
        prefs.putBoolean("puntiSuCursore", abilita);
    }

    static public boolean getPuntiCursore() {
        return prefs.getBoolean("puntiSuCursore", true);
    }

    static public void setScambiaChrome(boolean abilita) {
        prefs.putBoolean("scambiaCanaliChrome", abilita);
    }

    static public boolean getScambiaChrome() {
        return prefs.getBoolean("scambiaCanaliChrome", false);
    }

    static public void setScambiaDatalog(boolean abilita) {
        prefs.putBoolean("scambiaCanaliDatalog", abilita);
    }

    static public boolean getScambiaDatalog() {
        return prefs.getBoolean("scambiaCanaliDatalog", false);
    }

    /**
     * The unit switches temperaturaCelsius, velocitakmh and pressionebar all default to true when
     * absent. Their getters and setters are interleaved rather than paired, but each pair shares
     * the exact same key string.
     */
    static public void setTemperaturaCelsius(boolean abilita) {
        prefs.putBoolean("temperaturaCelsius", abilita);
    }

    static public boolean getVelocitakmh() {
        return prefs.getBoolean("velocitakmh", true);
    }

    static public void setVelocitakmh(boolean abilita) {
        prefs.putBoolean("velocitakmh", abilita);
    }

    static public boolean getPressioneBar() {
        return prefs.getBoolean("pressionebar", true);
    }

    static public void setPressioneBar(boolean abilita) {
        prefs.putBoolean("pressionebar", abilita);
    }

    static public boolean getTemperaturaCelsius() {
        return prefs.getBoolean("temperaturaCelsius", true);
    }

    /**
     * opacitaAttiva, serpentello and disabilitaSplitAuto each default to false, so a fresh store
     * reports all three as off until a setter writes them.
     */
    static public void setPrefOpacitaAttiva(boolean abilita) {
        prefs.putBoolean("opacitaAttiva", abilita);
    }

    static public boolean getPrefOpacitaAttiva() {
        return prefs.getBoolean("opacitaAttiva", false);
    }

    static public void setPrefSerpentello(boolean abilita) {
        prefs.putBoolean("serpentello", abilita);
    }

    static public boolean getPrefSerpentello() {
        return prefs.getBoolean("serpentello", false);
    }

    static public void setPrefDisabilitaSplitAuto(boolean abilita) {
        prefs.putBoolean("disabilitaSplitAuto", abilita);
    }

    static public boolean getPrefDisabilitaSplitAuto() {
        return prefs.getBoolean("disabilitaSplitAuto", false);
    }

    /**
     * fftLineare and fftAmpiezza default to true and fftFinestra defaults to index 0. The window
     * index is stored as given, with no range check against the choices available to the caller.
     */
    static public void setPrefFFTLineare(boolean abilita) {
        prefs.putBoolean("fftLineare", abilita);
    }

    static public boolean getPrefFFTLineare() {
        return prefs.getBoolean("fftLineare", true);
    }

    static public void setPrefFFTAmpiezza(boolean abilita) {
        prefs.putBoolean("fftAmpiezza", abilita);
    }

    static public boolean getPrefFFTAmpiezza() {
        return prefs.getBoolean("fftAmpiezza", true);
    }

    static public int getPrefFFTFinestra() {
        return prefs.getInt("fftFinestra", 0);
    }

    static public void setPrefFFTFinestra(int index) {
        prefs.putInt("fftFinestra", index);
    }

    /**
     * modSCroll and the two inversion switches, keys modInvertiSCroll0 and modInvertiSCroll1, all
     * default to false. The 0 and 1 suffixes are independent keys; nothing here ties their values
     * together.
     */
    static public void setPrefScroll(boolean abilita) {
        prefs.putBoolean("modSCroll", abilita);
    }

    static public boolean getPrefScroll() {
        return prefs.getBoolean("modSCroll", false);
    }

    static public void setPrefInvertiScroll0(boolean abilita) {
        prefs.putBoolean("modInvertiSCroll0", abilita);
    }

    static public boolean getPrefInvertiScroll0() {
        return prefs.getBoolean("modInvertiSCroll0", false);
    }

    static public void setPrefInvertiScroll1(boolean abilita) {
        prefs.putBoolean("modInvertiSCroll1", abilita);
    }

    static public boolean getPrefInvertiScroll1() {
        return prefs.getBoolean("modInvertiSCroll1", false);
    }

    /**
     * Interpolation defaults to off. The filled and line histogram switches are separate keys,
     * istogrammiPieni defaulting to true and istogrammiALinee to false, and nothing here prevents
     * both being true at once.
     */
    static public void setPrefInterpolazione(boolean abilita) {
        prefs.putBoolean("interpolazioneAttiva", abilita);
    }

    static public boolean getPrefInterpolazione() {
        return prefs.getBoolean("interpolazioneAttiva", false);
    }

    static public void setPrefIstogrammiPieni(boolean abilita) {
        prefs.putBoolean("istogrammiPieni", abilita);
    }

    static public boolean getPrefIstogrammiPieni() {
        return prefs.getBoolean("istogrammiPieni", true);
    }

    static public void setPrefIstogrammiLinee(boolean abilita) {
        prefs.putBoolean("istogrammiALinee", abilita);
    }

    static public boolean getPrefIstogrammiLinee() {
        return prefs.getBoolean("istogrammiALinee", false);
    }

    /**
     * The key is "comparasaInfo", which differs from the method name, so anyone editing the XML
     * file by hand must look for the key text rather than the accessor name.
     */
    static public void setPrefAutoInfo(boolean abilita) {
        prefs.putBoolean("comparasaInfo", abilita);
    }

    static public boolean getPrefAutoInfo() {
        return prefs.getBoolean("comparasaInfo", false);
    }

    /**
     * dialog2giri defaults to false, so the dialog is not suppressed until a caller stores true.
     */
    static public void setStopDialog2Giri(boolean abilita) {
        prefs.putBoolean("dialog2giri", abilita);
    }

    static public boolean getStopDialog2Giri() {
        return prefs.getBoolean("dialog2giri", false);
    }

    /**
     * The three tab switches, tabPrincipale, tabGrafico and tabMappa, each default to true, so a
     * fresh store reports every tab as visible.
     */
    static public boolean getTabPrincipaleVisibile() {
        return prefs.getBoolean("tabPrincipale", true);
    }

    static public void setTabPrincipaleVisibile(boolean abilita) {
        prefs.putBoolean("tabPrincipale", abilita);
    }

    static public boolean getTabGraficoVisibile() {
        return prefs.getBoolean("tabGrafico", true);
    }

    static public void setTabGraficoVisibile(boolean abilita) {
        prefs.putBoolean("tabGrafico", abilita);
    }

    static public void setTabMappaVisibile(boolean abilita) {
        prefs.putBoolean("tabMappa", abilita);
    }

    static public boolean getTabMappaVisibile() {
        return prefs.getBoolean("tabMappa", true);
    }

    /**
     * coloriConfronto defaults to true. It is a different key from confrontoAttivo, read by
     * getOpzioneColoreConfronto further down with default false, so the two switches are stored
     * and changed independently.
     */
    static public void setPrefConfronto(boolean abilita) {
        prefs.putBoolean("coloriConfronto", abilita);
    }

    static public boolean getPrefConfronto() {
        return prefs.getBoolean("coloriConfronto", true);
    }

    /**
     * testApertura, mostraAllarme, scriviDebug, andAllarmi and saveDownload all default to false;
     * each has its own key and its own setter further down.
     */
    static public void setPrefTestApertura(boolean abilita) {
        prefs.putBoolean("testApertura", abilita);
    }

    static public boolean getPrefTestApertura() {
        return prefs.getBoolean("testApertura", false);
    }

    static public boolean getPrefMostraAllarme() {
        return prefs.getBoolean("mostraAllarme", false);
    }

    static public void setPrefMostraAllarme(boolean abilita) {
        prefs.putBoolean("mostraAllarme", abilita);
    }

    static public void setPrefDebug(boolean abilita) {
        prefs.putBoolean("scriviDebug", abilita);
    }

    static public boolean getPrefDebug() {
        return prefs.getBoolean("scriviDebug", false);
    }

    static public void setPrefAndAllarmi(boolean abilita) {
        prefs.putBoolean("andAllarmi", abilita);
    }

    static public boolean getPrefAndAllarmi() {
        return prefs.getBoolean("andAllarmi", false);
    }

    static public void setPrefSaveDownload(boolean abilita) {
        prefs.putBoolean("saveDownload", abilita);
    }

    static public boolean getPrefSaveDownload() {
        return prefs.getBoolean("saveDownload", false);
    }

    /**
     * The threshold is stored as an int with default 110 when never set, unlike the battery
     * threshold that follows, which is a float with default 13.
     */
    static public void setPrefAllarmeAcqua(int valore) {
        prefs.putInt("valoreAllarmeAcqua", valore);
    }

    static public int getPrefAllarmeAcqua() {
        return prefs.getInt("valoreAllarmeAcqua", 110);
    }

    static public void setPrefAllarmeBatteria(float valore) {
        prefs.putFloat("valoreAllarmeBatteria", valore);
    }

    static public float getPrefAllarmeBatteria() {
        return prefs.getFloat("valoreAllarmeBatteria", 13);
    }

    /**
     * The direction is forced into 0 or 1: any other value, for example 2 or -1, is stored as 0.
     * The getter also defaults to 0, so an unset slot and an invalid direction read back the same.
     */
    static public void setPrefversoAllarme(int posizione, int verso) {
        if (verso > 1 || verso < 0) {
            verso = 0;
        }
        String chiave = "versoAllarme" + posizione;
        prefs.putInt(chiave, verso);
    }

    /**
     * Defaults to 0. The setter clamps negatives to 0 before storing, so -5 is saved as 0; there
     * is no upper bound.
     */
    static public int getTempoAllarme() {
        return prefs.getInt("tempoAllarme", 0);
    }

    static public void setTempoAllarme(int valore) {
        if (valore < 0) {
            valore = 0;
        }
        prefs.putInt("tempoAllarme", valore);
    }

    static public int getPrefVersoAllarme(int posizione) {
        String chiave = "versoAllarme" + posizione;
        return prefs.getInt(chiave, 0);
    }

    /**
     * Rotation defaults to 0 and map opacity to 100; both are plain ints written without bounds
     * checks.
     */
    static public int getPrefRuotaMappa() {
        return prefs.getInt("ruotamapppa", 0);
    }

    static public void setRuotaMappa(int valore) {
        prefs.putInt("ruotamapppa", valore);
    }

    static public void setOpacitaMappa(int valore) {
        prefs.putInt("opacitaMappa", valore);
    }

    static public int getOpacitaMappa() {
        return prefs.getInt("opacitaMappa", 100);
    }

    /**
     * Each alarm slot's channel, threshold and name live under separate keys sharing the position
     * suffix: slot 2 uses canaleAllarme2, valoreAllarme2 and nomeAllarme2. Defaults are channel 0,
     * threshold 0.0 and the name "alarm2".
     */
    static public void setPrefCanaleAllarme(int posizione, int canale) {
        String chiave = "canaleAllarme" + posizione;
        prefs.putInt(chiave, canale);
    }

    static public int getPrefCanaleAllarme(int posizione) {
        String chiave = "canaleAllarme" + posizione;
        return prefs.getInt(chiave, 0);
    }

    static public void setPrefValoreAllarme(int posizione, float valore) {
        String chiave = "valoreAllarme" + posizione;
        prefs.putFloat(chiave, valore);
    }

    /**
     * Combo and channel are joined with a dash, so combo 1 with channel 12 gives
     * "valoreShortCut1-12", which stays distinct from combo 11 with channel 2,
     * "valoreShortCut11-2". Unset shortcuts read as 0.
     */
    static public int getPrefShortcut(int combo, int canale) {
        String chiave = "valoreShortCut" + combo + "-" + canale;
        return prefs.getInt(chiave, 0);
    }

    static public void setPrefShortcut(int combo, int canale, int valore) {
        String chiave = "valoreShortCut" + combo + "-" + canale;
        prefs.putInt(chiave, valore);
    }

    /**
     * The key ends in a literal 0 and defaults to true, so the default shortcut set is reported
     * active until false is stored.
     */
    static public void setPrefShortCutDefault(boolean valore) {
        prefs.putBoolean("shortCutDefault0", valore);
    }

    static public boolean getPrefShortCutDefault() {
        return prefs.getBoolean("shortCutDefault0", true);
    }

    /**
     * Names are stored per position. The old-name getter defaults to "Moto-" plus the position, so
     * position 0 reads "Moto-0"; the new-name getter below defaults to "New-0" for the same
     * position.
     */
    static public void setPrefNomeSimOld(int posizione, String valore) {
        String chiave = "nomeSimOld" + posizione;
        prefs.put(chiave, valore);
    }

    static public String getPrefNomeSimOld(int posizione) {
        String chiave = "nomeSimOld" + posizione;
        String valoreDefault = "Moto-" + posizione;
        return prefs.get(chiave, valoreDefault);
    }

    static public void setPrefNomeSimNew(int posizione, String valore) {
        String chiave = "nomeSimNew" + posizione;
        prefs.put(chiave, valore);
    }

    static public String getPrefNomeSimNew(int posizione) {
        String chiave = "nomeSimNew" + posizione;
        String valoreDefault = "New-" + posizione;
        return prefs.get(chiave, valoreDefault);
    }

    static public void setPrefShortKey(int posizione, String valore) {
        String chiave = "nomeShortKey" + posizione;
        prefs.put(chiave, valore);
    }

    static public String getApiKey() {
        return prefs.get("googleAPIKey", "");
    }

    static public void setApiKey(String valore) {
        prefs.put("googleAPIKey", valore);
    }

    static public String getPrefShortKey(int posizione) {
        String chiave = "nomeShortKey" + posizione;
        return prefs.get(chiave, "");
    }

    static public float getPrefValoreAllarme(int posizione) {
        String chiave = "valoreAllarme" + posizione;
        return prefs.getFloat(chiave, 0);
    }

    static public void setPrefNomeAllarme(int posizione, String valore) {
        String chiave = "nomeAllarme" + posizione;
        prefs.put(chiave, valore);
    }

    static public String getPrefNomeAllarme(int posizione) {
        String chiave = "nomeAllarme" + posizione;
        return prefs.get(chiave, "alarm" + posizione);
    }

    /**
     * The key is "posizioneCanale" + position + "-" + mode, so position 4 in mode 2 uses
     * "posizioneCanale4-2". The dash keeps the two numbers apart whatever their digit count.
     */
    static public void setPrefPosizioneCanale(int posizione, int valore, int modo) {
        String chiave = "posizioneCanale" + posizione + "-" + modo;
        prefs.putInt(chiave, valore);
    }

    /**
     * The overloads taking a DanasProperties build the same key but write to or read from the
     * store given, rather than prefs. esportaModo and importaModo use them to reach prefsTemp.
     */
    static public void setPrefPosizioneCanale(int posizione, int valore, int modo, DanasProperties prefsToWrite) {
        String chiave = "posizioneCanale" + posizione + "-" + modo;
        prefsToWrite.putInt(chiave, valore);
    }

    static public int getPrefPosizioneCanale(int posizione, int modo) {
        return getPrefPosizioneCanale(posizione, modo, prefs);
    }

    /**
     * The default is the position itself, so slot 4 reads 4 in any mode that has never stored it,
     * keeping slots in identity order until reordered.
     */
    static public int getPrefPosizioneCanale(int posizione, int modo, DanasProperties prefsToRead) {
        String chiave = "posizioneCanale" + posizione + "-" + modo;
        return prefsToRead.getInt(chiave, posizione);
    }

    /**
     * The mode is read from the main frame at each call. When that mode's math configuration is
     * nonzero and isMultilingua is false, the formula comes from getFunzioneMath; otherwise from
     * the shared key. Example: configuration 3 and position 1 read "funzioneMath3-1",
     * configuration 0 reads "formulaMath1"; both default to "0".
     */
    static public String getFormulaMath(int posizione, boolean isMultilingua) {
        int modo = DanasDataStructure.getInstance().getMainFrame().getModoAttuale();
        if ((getConfigurazioneMathCorrente(modo) != 0) && !isMultilingua) {
            return getFunzioneMath(getConfigurazioneMathCorrente(modo), posizione);
        } else {
            String chiave = "formulaMath" + posizione;
            return prefs.get(chiave, "0");
        }
    }

    /**
     * Mirrors the read path without an isMultilingua flag: with configuration 0 it writes the
     * shared key, otherwise the configuration's entry. A later getFormulaMath with isMultilingua
     * true reads the shared key, not the value written here under a nonzero configuration.
     */
    static public void setFormulaMath(int posizione, String valore) {
        int modo = DanasDataStructure.getInstance().getMainFrame().getModoAttuale();
        if (getConfigurazioneMathCorrente(modo) == 0) {
            String chiave = "formulaMath" + posizione;
            prefs.put(chiave, valore);
        } else {
            setFunzioneMath(getConfigurazioneMathCorrente(modo), valore, posizione);
        }
    }

    /**
     * Configuration and position are separated by a dash, e.g. configuration 3, position 1 gives
     * "funzioneMath3-1". The getter's default "0" matches the shared formula key's default, so an
     * empty slot looks the same on either path.
     */
    static public void setFunzioneMath(int configurazione, String formula, int posizione) {
        String chiave = "funzioneMath" + configurazione + "-" + posizione;
        prefs.put(chiave, formula);
    }

    static public String getFunzioneMath(int configurazione, int posizione) {
        String chiave = "funzioneMath" + configurazione + "-" + posizione;
        return prefs.get(chiave, "0");
    }

    /**
     * Uses the per-configuration key "NomeMath" + position + "-" + configuration when the current
     * mode's configuration is nonzero and isMultilingua is false, else the plain "NomeMath" +
     * position. The default is one-based on both paths: position 0 gives "Math1".
     */
    static public String getNomeMath(int posizione, boolean isMultilingua) {
        String chiave;
        int modo = DanasDataStructure.getInstance().getMainFrame().getModoAttuale();
        if ((getConfigurazioneMathCorrente(modo) != 0) && !isMultilingua) {
            chiave = "NomeMath" + posizione + "-" + getConfigurazioneMathCorrente(modo);
        } else {
            chiave = "NomeMath" + posizione;
        }

        return prefs.get(chiave, "Math" + (posizione + 1));
    }

    /**
     * Chooses its key from the configuration alone, with no isMultilingua flag, so a name set
     * under a nonzero configuration is not seen by getNomeMath called with isMultilingua true.
     */
    static public void setNomeMath(int posizione, String valore) {
        int modo = DanasDataStructure.getInstance().getMainFrame().getModoAttuale();
        String chiave;
        if (getConfigurazioneMathCorrente(modo) == 0) {
            chiave = "NomeMath" + posizione;

        } else {
            chiave = "NomeMath" + posizione + "-" + getConfigurazioneMathCorrente(modo);
        }
        prefs.put(chiave, valore);
    }

    /**
     * The default is one-based, so index 0 reads "modo1" until a name is stored; the histogram
     * variant below uses the same default.
     */
    static public String getOpzioniNomeXY(int indice) {
        String chiave = "opzioneNomeXY" + indice;
        String nomeDefault = "modo" + (indice + 1);
        return prefs.get(chiave, nomeDefault);
    }

    static public void setOpzioniNomeXY(int indice, String valore) {
        String chiave = "opzioneNomeXY" + indice;
        prefs.put(chiave, valore);
    }

    /**
     * An index below 10 is joined to the box without a separator (index 3, box 2 gives
     * "opzioneCheckXY32"); from 10 up a dash is inserted (index 12, box 2 gives
     * "opzioneCheckXY12-2"). Every per-box XY and histogram accessor uses this rule, and a getter
     * meets its setter only when both build the key identically.
     */
    static public boolean getOpzioniCheckXY(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCheckXY" + indice + box;
        } else {
            chiave = "opzioneCheckXY" + indice + "-" + box;
        }
        // Boxes 1, 2, 6, 7 and 8 default to checked and every other box to unchecked; the default
        // applies only while the key is absent.
        if ((box != 1) && (box != 2)
                && (box != 6)
                && (box != 7)
                && (box != 8)) {

            return prefs.getBoolean(chiave, false);
        } else {
            return prefs.getBoolean(chiave, true);
        }

    }

    static public String getOpzioniNomeIstogramma(int indice) {
        String chiave = "opzioneNomeIstogramma" + indice;
        String nomeDefault = "modo" + (indice + 1);
        return prefs.get(chiave, nomeDefault);
    }

    static public void setOpzioniNomeIstogramma(int indice, String valore) {
        String chiave = "opzioneNomeIstogramma" + indice;
        prefs.put(chiave, valore);
    }

    /**
     * Same key rule and the same default boxes (1, 2, 6, 7, 8 true) as getOpzioniCheckXY, under
     * the histogram prefix, so XY and histogram settings never share keys.
     */
    static public boolean getOpzioniCheckIstogramma(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCheckIstogramma" + indice + box;
        } else {
            chiave = "opzioneCheckIstogramma" + indice + "-" + box;
        }
        if ((box != 1) && (box != 2)
                && (box != 6)
                && (box != 7)
                && (box != 8)) {
            return prefs.getBoolean(chiave, false);
        } else {
            return prefs.getBoolean(chiave, true);
        }

    }

    /**
     * Box 4 alone defaults to channel 3; every other box defaults to channel 0. The histogram twin
     * below keeps the same defaults.
     */
    static public int getOpzioniCanaleXY(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCanaleXY" + indice + box;
        } else {
            chiave = "opzioneCanaleXY" + indice + "-" + box;
        }
        if (box == 4) {
            return prefs.getInt(chiave, 3);
        }
        return prefs.getInt(chiave, 0);
    }

    static public int getOpzioniCanaleIstogramma(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCanaleIstogramma" + indice + box;
        } else {
            chiave = "opzioneCanaleIstogramma" + indice + "-" + box;
        }
        if (box == 4) {
            return prefs.getInt(chiave, 3);
        }
        return prefs.getInt(chiave, 0);
    }

    /**
     * Minimum and maximum limits are kept as strings, defaulting to "0" and "100", so whatever
     * text a setter stores comes back unchanged and any number parsing is left to the caller.
     */
    static public String getOpzioniMinimiXY(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMinimiXY" + indice + box;
        } else {
            chiave = "opzioneMinimiXY" + indice + "-" + box;
        }
        return prefs.get(chiave, "0");
    }

    static public String getOpzioniMassimiXY(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMassimiXY" + indice + box;
        } else {
            chiave = "opzioneMassimiXY" + indice + "-" + box;
        }
        return prefs.get(chiave, "100");
    }

    static public String getOpzioniMinimiIstogramma(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMinimiIstogramma" + indice + box;
        } else {
            chiave = "opzioneMinimiIstogramma" + indice + "-" + box;
        }
        return prefs.get(chiave, "0");
    }

    static public String getOpzioniMassimiIstogramma(int box, int indice) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMassimiIstogramma" + indice + box;
        } else {
            chiave = "opzioneMassimiIstogramma" + indice + "-" + box;
        }
        return prefs.get(chiave, "100");
    }

    /**
     * The step is stored per index as text with default "40", without the box part that the other
     * histogram keys carry.
     */
    static public String getOpzioniStepIstogramma(int indice) {
        String chiave = "opzioneStepIstogramma" + indice;
        return prefs.get(chiave, "40");
    }

    /**
     * Colors are stored as the packed int from Color.getRGB(), alpha in the top byte. The matching
     * getters default to black for XY and histogram backgrounds and red for histogram color.
     */
    static public void setPrefColoreSfonfdoXY(int indice, int valore) {
        String chiave = "coloreSfondoXY" + indice;
        prefs.putInt(chiave, valore);
    }

    static public void setPrefColoreConfronto(int posizione, int valore) {
        String chiave = "coloreConfronto" + posizione;
        prefs.putInt(chiave, valore);
    }

    static public void setPrefColoreSfonfdoIstogramma(int indice, int valore) {
        String chiave = "coloreSfondoIstogramma" + indice;
        prefs.putInt(chiave, valore);
    }

    static public void setPrefColoreIstogramma(int indice, int valore) {
        String chiave = "coloreIstogramma" + indice;
        prefs.putInt(chiave, valore);
    }

    /**
     * The setters below build their keys with the same below-10 and from-10 rule as the getters
     * above; a change to that rule has to be made in both places at once.
     */
    static public void setOpzioniCheckXY(int box, int indice, boolean valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCheckXY" + indice + box;
        } else {
            chiave = "opzioneCheckXY" + indice + "-" + box;
        }
        prefs.putBoolean(chiave, valore);
    }

    static public void setOpzioniCheckIstogramma(int box, int indice, boolean valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCheckIstogramma" + indice + box;
        } else {
            chiave = "opzioneCheckIstogramma" + indice + "-" + box;
        }
        prefs.putBoolean(chiave, valore);
    }

    static public void setOpzioniCanaleXY(int box, int indice, int valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCanaleXY" + indice + box;
        } else {
            chiave = "opzioneCanaleXY" + indice + "-" + box;
        }
        prefs.putInt(chiave, valore);
    }

    static public void setOpzioniCanaleIstogramma(int box, int indice, int valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneCanaleIstogramma" + indice + box;
        } else {
            chiave = "opzioneCanaleIstogramma" + indice + "-" + box;
        }
        prefs.putInt(chiave, valore);
    }

    static public void setOpzioniMinimiXY(int box, int indice, String valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMinimiXY" + indice + box;
        } else {
            chiave = "opzioneMinimiXY" + indice + "-" + box;
        }
        prefs.put(chiave, valore);
    }

    static public void setOpzioniMassimiXY(int box, int indice, String valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMassimiXY" + indice + box;
        } else {
            chiave = "opzioneMassimiXY" + indice + "-" + box;
        }
        prefs.put(chiave, valore);
    }

    static public void setOpzioniMinimiIstogramma(int box, int indice, String valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMinimiIstogramma" + indice + box;
        } else {
            chiave = "opzioneMinimiIstogramma" + indice + "-" + box;
        }
        prefs.put(chiave, valore);
    }

    static public void setOpzioniMassimiIstogramma(int box, int indice, String valore) {
        String chiave;
        if (indice < 10) {
            chiave = "opzioneMassimiIstogramma" + indice + box;
        } else {
            chiave = "opzioneMassimiIstogramma" + indice + "-" + box;
        }
        prefs.put(chiave, valore);
    }

    static public void setOpzioniStepIstogramma(int indice, String valore) {
        String chiave = "opzioneStepIstogramma" + indice;
        prefs.put(chiave, valore);
    }

    /**
     * Summaries are plain text per index. The store-taking overloads let esportaModo and
     * importaModo move one mode's summary through prefsTemp under index 1.
     */
    static public void setRiassuntoIstogrammi(int indice, String valore) {
        String chiave = "riassuntoIstogrammi" + indice;
        prefs.put(chiave, valore);
    }

    static public void setRiassuntoIstogrammi(int indice, String valore, DanasProperties prefsToWrite) {
        String chiave = "riassuntoIstogrammi" + indice;
        prefsToWrite.put(chiave, valore);
    }

    /**
     * There is no fallback text: an index never written returns null, and importaModo passes that
     * result on to the setter unchanged.
     */
    static public String getRiassuntoIstogrammi(int indice) {
        String chiave = "riassuntoIstogrammi" + indice;
        return prefs.get(chiave, null);
    }

    static public String getRiassuntoIstogrammi(int indice, DanasProperties prefsToRead) {
        String chiave = "riassuntoIstogrammi" + indice;
        return prefsToRead.get(chiave, null);
    }

    /**
     * Keyed by table id, and like the summaries it returns null when nothing has been stored for
     * that id.
     */
    static public void setIstogrammiPreconfigurati(int tableId, String valore) {
        String chiave = "istogrammiPreconfigurati" + tableId;
        prefs.put(chiave, valore);
    }

    static public String getIstogrammiPreconfigurati(int tableId) {
        String chiave = "istogrammiPreconfigurati" + tableId;
        return prefs.get(chiave, null);
    }

    /**
     * Value comes first, mode second. A configuration of 0, which is also the default, selects the
     * plain formula and name keys in the math accessors above.
     */
    static public void setConfigurazioneMathCorrente(int valore, int modo) {
        prefs.putInt("configurazioneCorrente" + modo, valore);
    }

    static public int getConfigurazioneMathCorrente(int modo) {
        return prefs.getInt("configurazioneCorrente" + modo, 0);

    }

    /**
     * Set names for histograms and for math configurations both default to "-----" while no name
     * has been stored for the index.
     */
    static public void setNomeSetIstogrammi(int indice, String valore) {
        String chiave = "nomeSetIstogrammi" + indice;
        prefs.put(chiave, valore);
    }

    static public String getNomeSetIstogrammi(int indice) {
        String chiave = "nomeSetIstogrammi" + indice;
        return prefs.get(chiave, "-----");
    }

    static public void setNomeSetMath(int indice, String valore) {
        String chiave = "nomeSetMath" + indice;
        prefs.put(chiave, valore);
    }

    static public String getNomeSetMath(int indice) {
        String chiave = "nomeSetMath" + indice;
        return prefs.get(chiave, "-----");

    }

    /**
     * Positions 1 to 5 default to white, green, yellow, red and blue; any other position,
     * including 0, falls back to white. A stored color overrides the default whatever the
     * position.
     */
    static public int getPrefColoreConfronto(int posizione) {
        String chiave = "coloreConfronto" + posizione;
        switch (posizione) {
            case 1:
                return prefs.getInt(chiave, Color.white.getRGB());
            case 2:
                return prefs.getInt(chiave, Color.green.getRGB());
            case 3:
                return prefs.getInt(chiave, Color.yellow.getRGB());
            case 4:
                return prefs.getInt(chiave, Color.red.getRGB());
            case 5:
                return prefs.getInt(chiave, Color.blue.getRGB());
            default:
                return prefs.getInt(chiave, Color.white.getRGB());
        }

    }

    /**
     * Background defaults are black for both XY and histogram charts and for the map further down;
     * the map text color defaults to white.
     */
    static public int getPrefColoreSfonfdoXY(int indice) {
        String chiave = "coloreSfondoXY" + indice;
        return prefs.getInt(chiave, Color.BLACK.getRGB());
    }

    static public int getPrefColoreSfonfdoIstogramma(int indice) {
        String chiave = "coloreSfondoIstogramma" + indice;
        return prefs.getInt(chiave, Color.BLACK.getRGB());
    }

    static public int getPrefColoreIstogramma(int indice) {
        String chiave = "coloreIstogramma" + indice;
        return prefs.getInt(chiave, Color.red.getRGB());
    }

    static public void setPrefCaratteremappaSize(int valore) {
        prefs.putInt("dimensioneCarattereMappa", valore);
    }

    /**
     * The channel is stored clamped to 0 through 7: 9 is saved as 7 and -2 as 0. The getter
     * defaults to 0.
     */
    static public int getCanaleTpsSimulazione() {
        return prefs.getInt("tpsSimulato", 0);
    }

    static public void setCanateTpsSimulato(int valore) {
        if (valore < 0) {
            valore = 0;
        }
        if (valore > 7) {
            valore = 7;
        }
        prefs.putInt("tpsSimulato", valore);

    }

    /**
     * This setting is clamped harder, to 0 or 1: 5 is saved as 1 and -1 as 0.
     */
    static public int getCanaleMarceSimulazione() {
        return prefs.getInt("marceSimulato", 0);
    }

    static public void setCanateMarceSimulato(int valore) {
        if (valore < 0) {
            valore = 0;
        }
        if (valore > 1) {
            valore = 1;
        }
        prefs.putInt("marceSimulato", valore);

    }

    /**
     * Map font size defaults to 14; the line thickness read by getPrefSpessoreLineaMappa further
     * down defaults to 2.
     */
    static public int getPrefCaratteremappaSize() {
        return prefs.getInt("dimensioneCarattereMappa", 14);
    }

    static public void setPrefSpessoreLineaMappa(int valore) {
        prefs.putInt("dimensioneLineaMappa", valore);
    }

    /**
     * Both video delays, plain and compare, default to 0 and are stored as ints without checks.
     */
    static public int getRitardoVideo() {
        return prefs.getInt("ritardoVideo", 0);
    }

    static public void setRitardoVideo(int valore) {
        prefs.putInt("ritardoVideo", valore);
    }

    static public int getRitardoVideoCompare() {
        return prefs.getInt("ritardoVideoCompare", 0);
    }

    static public void setRitardoVideoCompare(int valore) {
        prefs.putInt("ritardoVideoCompare", valore);
    }

    /**
     * Every geometry value for the channels window defaults to 0, including its width and length,
     * so a fresh store reports a zero-sized window at the origin.
     */
    static public int getPosizioneChannelsY() {
        return prefs.getInt("ChannelsY", 0);
    }

    static public int getPosizioneChannelsX() {
        return prefs.getInt("ChannelsX", 0);
    }

    static public void setPosizioneChannelsY(int valore) {
        prefs.putInt("ChannelsY", valore);
    }

    static public void setPosizioneChannelsX(int valore) {
        prefs.putInt("ChannelsX", valore);
    }

    static public int getLarghezzaChannels() {
        return prefs.getInt("ChannelsLarghezza", 0);
    }

    static public int getLunghezzaChannels() {
        return prefs.getInt("ChannelsLunghezza", 0);
    }

    static public void setLarghezzaChannels(int valore) {
        prefs.putInt("ChannelsLarghezza", valore);
    }

    static public void setLunghezzaChannels(int valore) {
        prefs.putInt("ChannelsLunghezza", valore);
    }

    /**
     * XY window position defaults to 0, 0; the wifi window also starts at 0, 0 and defaults to
     * hidden.
     */
    static public int getPosizioneXXY() {
        return prefs.getInt("XXY", 0);
    }

    static public void setPosizioneXXY(int valore) {
        prefs.putInt("XXY", valore);
    }

    static public int getPosizioneWifiY() {
        return prefs.getInt("wifiY", 0);
    }

    static public void setPosizioneWifiY(int valore) {
        prefs.putInt("wifiY", valore);
    }

    static public int getPosizioneWifiX() {
        return prefs.getInt("wifiX", 0);
    }

    static public void setPosizioneWifiX(int valore) {
        prefs.putInt("wifiX", valore);
    }

    static public boolean getWifiVisibile() {
        return prefs.getBoolean("wifiVisibile", false);
    }

    static public void setWifiVisibile(boolean visibile) {
        prefs.putBoolean("wifiVisibile", visibile);
    }

    static public int getPosizioneYXY() {
        return prefs.getInt("YXY", 0);
    }

    static public void setPosizioneYXY(int valore) {
        prefs.putInt("YXY", valore);
    }

    /**
     * Default sizes are 650 by 650 for the XY window and 650 wide by 350 high for the wifi window.
     */
    static public int getlLarghezzaXY() {
        return prefs.getInt("larghezzaXY", 650);
    }

    static public void setLarghezzaXY(int valore) {
        prefs.putInt("larghezzaXY", valore);
    }

    static public int getAltezzaXY() {
        return prefs.getInt("altezzaXY", 650);
    }

    static public void setAltezzaXY(int valore) {
        prefs.putInt("altezzaXY", valore);
    }

    static public int getlLarghezzaWifi() {
        return prefs.getInt("larghezzaWifi", 650);
    }

    static public void setLarghezzaWifi(int valore) {
        prefs.putInt("larghezzaWifi", valore);
    }

    static public int getAltezzaWifi() {
        return prefs.getInt("altezzaWifi", 350);
    }

    static public void setAltezzaWifi(int valore) {
        prefs.putInt("altezzaWifi", valore);
    }

    /**
     * Visibility of the XY chart is stored per mode with default false; the store-taking overloads
     * carry it through prefsTemp during export and import.
     */
    static public void setPrefXyVisibile(boolean abilita, int modo, DanasProperties prefsToWrite) {
        String chiave = "graficoXyVisibile" + modo;
        prefsToWrite.putBoolean(chiave, abilita);
    }

    static public void setPrefXyVisibile(boolean abilita, int modo) {
        String chiave = "graficoXyVisibile" + modo;
        prefs.putBoolean(chiave, abilita);
    }

    static public boolean getPrefXyVisibile(int modo) {
        String chiave = "graficoXyVisibile" + modo;
        return prefs.getBoolean(chiave, false);
    }

    static public boolean getPrefXyVisibile(int modo, DanasProperties prefsToRead) {
        String chiave = "graficoXyVisibile" + modo;
        return prefsToRead.getBoolean(chiave, false);
    }

    /**
     * The index comes first and the mode second; the key depends only on the mode, and an unset
     * mode reads 1.
     */
    static public void setPrefModoXy(int indice, int modo) {
        String chiave = "modoGraficoXy" + modo;
        prefs.putInt(chiave, indice);
    }

    static public void setPrefModoXy(int indice, int modo, DanasProperties prefsToWrite) {
        String chiave = "modoGraficoXy" + modo;
        prefsToWrite.putInt(chiave, indice);
    }

    static public int getPrefModoXy(int modo) {
        String chiave = "modoGraficoXy" + modo;
        return prefs.getInt(chiave, 1);
    }

    static public int getPrefModoXy(int modo, DanasProperties prefsToRead) {
        String chiave = "modoGraficoXy" + modo;
        return prefsToRead.getInt(chiave, 1);
    }

    /**
     * Map window defaults are x 500, y 520 and 300 by 300 pixels; the last device used defaults to
     * 0.
     */
    static public int getPosizioneMappaX() {
        return prefs.getInt("mappaX", 500);
    }

    static public void setPosizioneMappaX(int valore) {
        prefs.putInt("mappaX", valore);
    }

    static public int getUltimoDevice() {
        return prefs.getInt("ultimoDevice", 0);
    }

    static public void setUltimoDevice(int valore) {
        prefs.putInt("ultimoDevice", valore);
    }

    static public int getPosizioneMappaY() {
        return prefs.getInt("mappaY", 520);
    }

    static public void setPosizioneMappaY(int valore) {
        prefs.putInt("mappaY", valore);
    }

    static public int getlLarghezzaMappa() {
        return prefs.getInt("mappaW", 300);
    }

    static public void setLarghezzaMappa(int valore) {
        prefs.putInt("mappaW", valore);
    }

    static public int getAltezzaMappa() {
        return prefs.getInt("mappaH", 300);
    }

    static public void setAltezzaMappa(int valore) {
        prefs.putInt("mappaH", valore);
    }

    /**
     * Table window defaults are x 0, y 200, width 1280 and height 300.
     */
    static public int getPosizioneTabellaX() {
        return prefs.getInt("tabellaX", 0);
    }

    static public void setPosizioneTabellaX(int valore) {
        prefs.putInt("tabellaX", valore);
    }

    static public int getPosizioneTabellaY() {
        return prefs.getInt("tabellaY", 200);
    }

    static public void setPosizioneTabellaY(int valore) {
        prefs.putInt("tabellaY", valore);
    }

    static public int getlLarghezzaTabella() {
        return prefs.getInt("tabellaW", 1280);
    }

    static public void setLarghezzaTabella(int valore) {
        prefs.putInt("tabellaW", valore);
    }

    static public int getAltezzaTabella() {
        return prefs.getInt("tabellaH", 300);
    }

    static public void setAltezzaTabella(int valore) {
        prefs.putInt("tabellaH", valore);
    }

    static public int getPosizioneDettagliX() {
        return prefs.getInt("dettagliX", 0);
    }

    static public void setPosizioneDettagliX(int valore) {
        prefs.putInt("dettagliX", valore);
    }

    static public int getPosizioneDettagliY() {
        return prefs.getInt("DettagliY", 0);
    }

    static public void setPosizioneDettagliY(int valore) {
        prefs.putInt("DettagliY", valore);
    }

    /**
     * Panel positions for stechio, info, infoS and stat all default to 0 and store only x and y,
     * no size.
     */
    static public int getPosizioneStechioX() {
        return prefs.getInt("stechioX", 0);
    }

    static public void setPosizioneStechioX(int valore) {
        prefs.putInt("stechioX", valore);
    }

    static public int getPosizioneStechioY() {
        return prefs.getInt("stechioY", 0);
    }

    static public void setPosizioneStechioY(int valore) {
        prefs.putInt("stechioY", valore);
    }

    static public int getPosizioneInfoX() {
        return prefs.getInt("infoX", 0);
    }

    static public void setPosizioneInfoX(int valore) {
        prefs.putInt("infoX", valore);
    }

    static public int getPosizioneInfoY() {
        return prefs.getInt("infoY", 0);
    }

    static public void setPosizioneInfoY(int valore) {
        prefs.putInt("infoY", valore);
    }

    static public int getPosizioneInfoSX() {
        return prefs.getInt("infoSX", 0);
    }

    static public void setPosizioneInfoSX(int valore) {
        prefs.putInt("infoSX", valore);
    }

    static public int getPosizioneInfoSY() {
        return prefs.getInt("infoSY", 0);
    }

    static public void setPosizioneInfoSY(int valore) {
        prefs.putInt("infoSY", valore);
    }

    static public int getPosizioneStatX() {
        return prefs.getInt("statX", 0);
    }

    static public void setPosizioneStatX(int valore) {
        prefs.putInt("statX", valore);
    }

    static public int getPosizioneStatY() {
        return prefs.getInt("statY", 0);
    }

    static public void setPosizioneStatY(int valore) {
        prefs.putInt("statY", valore);
    }

    /**
     * One int per column, keyed "stechio" + column, default 0.
     */
    static public void setOpzioneStechio(int colonna, int selezionata) {
        String chiave = "stechio" + colonna;
        prefs.putInt(chiave, selezionata);
    }

    static public int getOpzioneStechio(int colonna) {
        String chiave = "stechio" + colonna;

        return prefs.getInt(chiave, 0);
    }

    /**
     * Background is an int per mode with default 0, and the store-taking overload writes the same
     * key into another store.
     */
    static public void setOpzioneSfondo(int modo, int colore) {
        String chiave = "sfondo" + modo;
        prefs.putInt(chiave, colore);
    }

    static public void setOpzioneSfondo(int modo, int colore, DanasProperties prefsToWrite) {
        String chiave = "sfondo" + modo;
        prefsToWrite.putInt(chiave, colore);
    }

    /**
     * Stored under the key "decima" + mode; it defaults to true, so an unset mode reports sampling
     * on.
     */
    static public boolean getOpzioneCampionatura(int modo, DanasProperties prefsToRead) {
        String chiave = "decima" + modo;
        return prefsToRead.getBoolean(chiave, true);
    }

    static public boolean getOpzioneCampionatura(int modo) {
        String chiave = "decima" + modo;
        return prefs.getBoolean(chiave, true);
    }

    static public boolean getOpzioneColoreConfronto() {
        return prefs.getBoolean("confrontoAttivo", false);
    }

    static public void setOpzioneColoreConfronto(boolean valore) {
        prefs.putBoolean("confrontoAttivo", valore);
    }

    static public void setOpzioneCampionatura(int modo, boolean valore) {
        String chiave = "decima" + modo;
        prefs.putBoolean(chiave, valore);
    }

    static public void setOpzioneCampionatura(int modo, boolean valore, DanasProperties prefsToWrite) {
        String chiave = "decima" + modo;
        prefsToWrite.putBoolean(chiave, valore);
    }

    /**
     * Of the three opening choices, opzioneApriPrima defaults to true and opzioneApriUltima and
     * opzioneApriBest to false; they are separate keys, so nothing here keeps exactly one of them
     * true.
     */
    static public void setOpzioneApriPrima(boolean valore) {
        prefs.putBoolean("opzioneApriPrima", valore);
    }

    static public boolean getOpzioneApriPrima() {
        return prefs.getBoolean("opzioneApriPrima", true);
    }

    static public void setOpzioneApriUltima(boolean valore) {
        prefs.putBoolean("opzioneApriUltima", valore);
    }

    static public boolean getOpzioneApriUltima() {
        return prefs.getBoolean("opzioneApriUltima", false);
    }

    static public void setOpzioneApriBest(boolean valore) {
        prefs.putBoolean("opzioneApriBest", valore);
    }

    static public boolean getOpzioneApriBest() {
        return prefs.getBoolean("opzioneApriBest", false);
    }

    /**
     * aggiornaViewerSempre defaults to false.
     */
    static public void setOpzioneAggiornaViewer(boolean valore) {
        prefs.putBoolean("aggiornaViewerSempre", valore);
    }

    static public boolean getOpzioneAggiornaViewer() {
        return prefs.getBoolean("aggiornaViewerSempre", false);
    }

    static public int getOpzioneSfondo(int modo) {
        String chiave = "sfondo" + modo;
        return prefs.getInt(chiave, 0);
    }

    static public int getOpzioneSfondo(int modo, DanasProperties prefsToRead) {
        String chiave = "sfondo" + modo;
        return prefsToRead.getInt(chiave, 0);
    }

    /**
     * The key packs mode, channel and box. Below mode 10 the three numbers are simply joined (mode
     * 2, channel 3, box 1 gives "opzione231"); from mode 10 dashes separate them (mode 12 gives
     * "opzione12-3-1"). The Temporaneo twins build identical keys in prefsTemp, which lets
     * esportaModo and importaModo move values between stores.
     */
    static public void setOpzioniGrafico(int box, int canale, int modo, boolean valore) {

        String chiave;
        if (modo < 10) {
            chiave = "opzione" + modo + canale + box;
        } else {
            chiave = "opzione" + modo + "-" + canale + "-" + box;
        }
        prefs.putBoolean(chiave, valore);

    }

    /**
     * Same key as setOpzioniGrafico, written to prefsTemp instead of prefs.
     */
    static public void setOpzioniGraficoTemporaneo(int box, int canale, int modo, boolean valore) {

        String chiave;
        if (modo < 10) {
            chiave = "opzione" + modo + canale + box;
        } else {
            chiave = "opzione" + modo + "-" + canale + "-" + box;
        }
        prefsTemp.putBoolean(chiave, valore);
    }

    /**
     * The one-store overloads delegate to the store-taking ones with prefs; the flag defaults to
     * false per mode.
     */
    static public boolean getPreferenzaSimulazione(int modo) {
        return getPreferenzaSimulazione(modo, prefs);
    }

    static public boolean getPreferenzaSimulazione(int modo, DanasProperties prefsToRead) {
        String chiave = "preferenzaSimulazione" + modo;
        return prefsToRead.getBoolean(chiave, false);
    }

    static public void setPreferenzaSimulazione(boolean simulazione, int modo) {
        setPreferenzaSimulazione(simulazione, modo, prefs);
    }

    static public void setPreferenzaSimulazione(boolean simulazione, int modo, DanasProperties prefsToWrite) {
        String chiave = "preferenzaSimulazione" + modo;
        prefsToWrite.putBoolean(chiave, simulazione);
    }

    /**
     * opzione_tipo_settaggi defaults to index 0 and opzione_apertura_settaggi to false.
     */
    static public int getOpzioneTipoSettaggi() {
        return prefs.getInt("opzione_tipo_settaggi", 0);
    }

    static public boolean getOpzioneSettaggi() {
        return prefs.getBoolean("opzione_apertura_settaggi", false);
    }

    /**
     * Detached info and stat windows default to off. Info and stat visibility default to true,
     * infoS visibility to false; the stat key is "finestraStatSVisibile".
     */
    static public boolean getInfoFuori() {
        return prefs.getBoolean("finestraInfoFuori", false);
    }

    static public boolean getStatFuori() {
        return prefs.getBoolean("finestraStatFuori", false);
    }

    static public boolean getInfoVisibile() {
        return prefs.getBoolean("finestraInfoVisibile", true);
    }

    static public void setInfoVisibile(boolean valore) {
        prefs.putBoolean("finestraInfoVisibile", valore);
    }

    static public void setInfoFuori(boolean valore) {
        prefs.putBoolean("finestraInfoFuori", valore);

    }

    static public void setStatFuori(boolean valore) {
        prefs.putBoolean("finestraStatFuori", valore);

    }

    static public boolean getInfoSVisibile() {
        return prefs.getBoolean("finestraInfoSVisibile", false);
    }

    static public void setInfoSVisibile(boolean valore) {
        prefs.putBoolean("finestraInfoSVisibile", valore);
    }
    /**
     * precalcolaMatematici and verificaAutomatica both default to false.
     */
    static public boolean getPrecalcola() {
        return prefs.getBoolean("precalcolaMatematici", false);
    }

    static public void setPrecalcola(boolean valore) {
        prefs.putBoolean("precalcolaMatematici", valore);
    }

    static public void setVerificaAutomatica(boolean valore) {
        prefs.putBoolean("verificaAutomatica", valore);
    }

    static public boolean getVerificaAutomatica() {
        return prefs.getBoolean("verificaAutomatica", false);
    }

    static public boolean getStatVisibile() {
        return prefs.getBoolean("finestraStatSVisibile", true);
    }

    static public void setStatVisibile(boolean valore) {
        prefs.putBoolean("finestraStatSVisibile", valore);
    }

    static public void setOpzioneSettaggi(boolean valore) {
        prefs.putBoolean("opzione_apertura_settaggi", valore);
    }

    static public void setOpzioneTipoSettaggi(int indice) {
        prefs.putInt("opzione_tipo_settaggi", indice);
    }

    /**
     * Every box defaults to false here, whichever mode and channel; the key rule is the one in
     * setOpzioniGrafico.
     */
    static public boolean getOpzioniGrafico(int box, int canale, int modo) {

        String chiave;
        if (modo < 10) {
            chiave = "opzione" + modo + canale + box;
        } else {
            chiave = "opzione" + modo + "-" + canale + "-" + box;
        }
        return prefs.getBoolean(chiave, false);
    }

    static public boolean getOpzioniGraficoTemporaneo(int box, int canale, int modo) {

        String chiave;
        if (modo < 10) {
            chiave = "opzione" + modo + canale + box;
        } else {
            chiave = "opzione" + modo + "-" + canale + "-" + box;
        }
        return prefsTemp.getBoolean(chiave, false);
    }

    /**
     * The "2opzione" prefix keeps these int settings apart from the boolean "opzione" keys built
     * from the same mode, channel and box.
     */
    static public void setOpzioniComboGrafico(int box, int canale, int modo, int valore) {
        String chiave;
        if (modo < 10) {
            chiave = "2opzione" + modo + canale + box;
        } else {
            chiave = "2opzione" + modo + "-" + canale + "-" + box;
        }
        prefs.putInt(chiave, valore);
    }

    static public void setOpzioniComboGraficoTemporaneo(int box, int canale, int modo, int valore) {
        String chiave;
        if (modo < 10) {
            chiave = "2opzione" + modo + canale + box;
        } else {
            chiave = "2opzione" + modo + "-" + canale + "-" + box;
        }
        prefsTemp.putInt(chiave, valore);
    }

    static public int getOpzioniComboGrafico(int box, int canale, int modo) {
        String chiave;
        if (modo < 10) {
            chiave = "2opzione" + modo + canale + box;
        } else {
            chiave = "2opzione" + modo + "-" + canale + "-" + box;
        }

        // Box 7 defaults to -1 and every other box to 0; the temporary twin below keeps the same
        // split.
        if (box == 7) {
            return prefs.getInt(chiave, -1);
        }

        return prefs.getInt(chiave, 0);

    }

    static public int getOpzioniComboGraficoTemporaneo(int box, int canale, int modo) {
        String chiave;
        if (modo < 10) {
            chiave = "2opzione" + modo + canale + box;
        } else {
            chiave = "2opzione" + modo + "-" + canale + "-" + box;
        }

        if (box == 7) {
            return prefsTemp.getInt(chiave, -1);
        }

        return prefsTemp.getInt(chiave, 0);

    }

    /**
     * Axis settings are doubles under the "AssiOpzione" prefix, using the same mode-below-10
     * joining rule as the other chart keys.
     */
    static public void setOpzioniAssiGrafico(int box, int canale, int modo, double valore) {
        String chiave;
        if (modo < 10) {
            chiave = "AssiOpzione" + modo + canale + box;
        } else {
            chiave = "AssiOpzione" + modo + "-" + canale + "-" + box;
        }
        prefs.putDouble(chiave, valore);
    }

    static public void setOpzioniAssiGraficoTemporaneo(int box, int canale, int modo, double valore) {
        String chiave;
        if (modo < 10) {
            chiave = "AssiOpzione" + modo + canale + box;
        } else {
            chiave = "AssiOpzione" + modo + "-" + canale + "-" + box;
        }
        prefsTemp.putDouble(chiave, valore);
    }

    static public void setMathModo(int modo, int linea, String formula) {

        String chiave = "MathModo" + modo + "-" + linea;
        prefs.put(chiave, formula);
    }

    /**
     * The default is "Modo" plus the number, so mode 3 reads "Modo3" until renamed.
     */
    static public String getModoName(int modo) {
        String chiave = "ModoName" + modo;
        return prefs.get(chiave, "Modo" + modo);
    }

    static public void setModoName(int modo, String nome) {

        String chiave = "ModoName" + modo;
        prefs.put(chiave, nome);
    }

    /**
     * Index 1 defaults to "Math1" and any other index, not only 2, defaults to "Math2".
     */
    static public String getMathName(int modo, int indice, DanasProperties prefsToRead) {

        String chiave = "MathName" + modo + "-" + indice;
        if (indice == 1) {
            return prefsToRead.get(chiave, "Math1");
        } else {
            return prefsToRead.get(chiave, "Math2");
        }

    }

    static public String getMathName(int modo, int indice) {

        String chiave = "MathName" + modo + "-" + indice;
        if (indice == 1) {
            return prefs.get(chiave, "Math1");
        } else {
            return prefs.get(chiave, "Math2");
        }

    }

    static public void setMathName(int modo, int indice, String nome) {

        String chiave = "MathName" + modo + "-" + indice;
        prefs.put(chiave, nome);
    }

    static public void setMathName(int modo, int indice, String nome, DanasProperties prefsToWrite) {

        String chiave = "MathName" + modo + "-" + indice;
        prefsToWrite.put(chiave, nome);
    }

    /**
     * Defaults are minTempAnt 50 and maxTempAnt 100, minTempPost 40 and maxTempPost 110,
     * minPressAnt 1.7 and maxPressAnt 2.5, minPressPost 1.6 and maxPressPost 2.1. No check keeps a
     * minimum below its maximum.
     */
    static public double getMinTempAnt() {
        return prefs.getDouble("minTempAnt", 50);
    }

    static public double getMinTempPost() {
        return prefs.getDouble("minTempPost", 40);
    }

    static public double getMaxTempAnt() {
        return prefs.getDouble("maxTempAnt", 100);
    }

    static public double getMaxTempPost() {
        return prefs.getDouble("maxTempPost", 110);
    }

    static public double getMinPressAnt() {
        return prefs.getDouble("minPressAnt", 1.7);
    }

    static public double getMinPressPost() {
        return prefs.getDouble("minPressPost", 1.6);
    }

    static public double getMaxPressAnt() {
        return prefs.getDouble("maxPressAnt", 2.5);
    }

    static public double getMaxPressPost() {
        return prefs.getDouble("maxPressPost", 2.1);
    }

    static public void setMinTempAnt(double temperatura) {
        prefs.putDouble("minTempAnt", temperatura);
    }

    static public void setMaxTempAnt(double temperatura) {
        prefs.putDouble("maxTempAnt", temperatura);
    }

    static public void setMinTempPost(double temperatura) {
        prefs.putDouble("minTempPost", temperatura);
    }

    static public void setMaxTempPost(double temperatura) {
        prefs.putDouble("maxTempPost", temperatura);
    }

    static public void setMinPressAnt(double pressione) {
        prefs.putDouble("minPressAnt", pressione);
    }

    static public void setMaxPressAnt(double pressione) {
        prefs.putDouble("maxPressAnt", pressione);
    }

    static public void setMinPressPost(double pressione) {
        prefs.putDouble("minPressPost", pressione);
    }

    static public void setMaxPressPost(double pressione) {
        prefs.putDouble("maxPressPost", pressione);
    }

    /**
     * Options 0, 35, 36 and 37 default to 0; every other option defaults to 1.
     */
    static public double getPreferenzeSimulazioni(int opzione) {
        String chiave = "simulazioni" + opzione;
        if (opzione == 0) {
            return prefs.getDouble(chiave, 0);
        } else {
            if (opzione == 35) {
                return prefs.getDouble(chiave, 0);
            } else {
                if (opzione == 36) {
                    return prefs.getDouble(chiave, 0);
                } else {
                    if (opzione == 37) {
                        return prefs.getDouble(chiave, 0);
                    }
                }
            }
        }
        return prefs.getDouble(chiave, 1);
    }

    static public void setPreferenzeSimulazioni(int opzione, double valore) {
        String chiave = "simulazioni" + opzione;
        prefs.putDouble(chiave, valore);
    }

    /**
     * Keys carry mode then option, e.g. mode 2, option 19 gives "simulazioniOld2-19". Option 0
     * defaults to 0, the odd options 19 to 29 to 12000, the even options 20 to 28 to 5000, and
     * anything else, including 30, to 1.
     */
    static public double getPreferenzeSimulazioniMemoria(int opzione, int modo) {
        String chiave = "simulazioniOld" + modo + "-" + opzione;
        if (opzione == 0) {
            return prefs.getDouble(chiave, 0);
        } else {
            if ((opzione == 19) || (opzione == 21) || (opzione == 23) || (opzione == 25) || (opzione == 27) || (opzione == 29)) {
                return prefs.getDouble(chiave, 12000);
            } else {
                if ((opzione == 20) || (opzione == 22) || (opzione == 24) || (opzione == 26) || (opzione == 28)) {
                    return prefs.getDouble(chiave, 5000);
                }
            }
        }

        return prefs.getDouble(chiave, 1);
    }

    static public void setPreferenzeSimulazioniMemoria(int opzione, double valore, int modo) {
        String chiave = "simulazioniOld" + modo + "-" + opzione;
        prefs.putDouble(chiave, valore);
    }

    /**
     * The newer set keeps only two defaults: option 0 reads 0 and every other option reads 1.
     */
    static public double getPreferenzeSimulazioniMemoriaNew(int opzione, int modo) {
        String chiave = "simulazioniNew" + modo + "-" + opzione;
        if (opzione == 0) {
            return prefs.getDouble(chiave, 0);
        }

        return prefs.getDouble(chiave, 1);
    }

    static public void setPreferenzeSimulazioniMemoriaNew(int opzione, double valore, int modo) {

        String chiave = "simulazioniNew" + modo + "-" + opzione;

        prefs.putDouble(chiave, valore);
    }

    /**
     * Box 10 defaults to 1000 and box 12 to 100; boxes 9 and 11 and every other box default to 0.
     */
    static public double getOpzioniAssiGrafico(int box, int canale, int modo) {
        String chiave;
        if (modo < 10) {
            chiave = "AssiOpzione" + modo + canale + box;
        } else {
            chiave = "AssiOpzione" + modo + "-" + canale + "-" + box;
        }
        if (box == 9) {
            return prefs.getDouble(chiave, 0);
        }
        if (box == 10) {
            return prefs.getDouble(chiave, 1000);
        }
        if (box == 11) {
            return prefs.getDouble(chiave, 0);
        }
        if (box == 12) {
            return prefs.getDouble(chiave, 100);
        }

        return prefs.getDouble(chiave, 0);
    }

    /**
     * Same key and the same per-box defaults as getOpzioniAssiGrafico, read from prefsTemp.
     */
    static public double getOpzioniAssiGraficoTemporaneo(int box, int canale, int modo) {
        String chiave;
        if (modo < 10) {
            chiave = "AssiOpzione" + modo + canale + box;
        } else {
            chiave = "AssiOpzione" + modo + "-" + canale + "-" + box;
        }
        if (box == 9) {
            return prefsTemp.getDouble(chiave, 0);
        }
        if (box == 10) {
            return prefsTemp.getDouble(chiave, 1000);
        }
        if (box == 11) {
            return prefsTemp.getDouble(chiave, 0);
        }
        if (box == 12) {
            return prefsTemp.getDouble(chiave, 100);
        }

        return prefsTemp.getDouble(chiave, 0);
    }

    /**
     * One selected index per mode, default 0.
     */
    static public void setMultiCanale(int posizione, int modo) {

        prefs.putInt("MultiSelezionato" + modo, posizione);
    }

    static public int getMultiCanale(int modo) {

        return prefs.getInt("MultiSelezionato" + modo, 0);
    }

    /**
     * Writes to the store given. This switch and the one in the next overload are duplicated, so a
     * new option needs a case in both setters and both getters, or it lands on "vuoto".
     */
    static public void setOpzioniGenerali(OpzioniGenerali opz, int modo, boolean valore, DanasProperties prefsToWrite) {
        String chiave;
        switch (opz) {
            case SINGLE:
                chiave = "single" + modo;
                break;
            case DOUBLLE:
                chiave = "double" + modo;
                break;
            case MULTI:
                chiave = "multi" + modo;
                break;
            case TEMPO_SPAZIO:
                chiave = "tempo" + modo;
                break;
            case ASSE_X:
                chiave = "asseX" + modo;
                break;
            case ASSE_Y:
                chiave = "asseY" + modo;
                break;
            case AUTOSCALING:
                chiave = "autoS" + modo;
                break;
            case GRIGLIA_H:
                chiave = "grigliaH" + modo;
                break;
            case GRIGLIA_V:
                chiave = "grigliaV" + modo;
                break;
            case DIVISI:
                chiave = "divisi" + modo;
                break;
            case FFT:
                chiave = "fft" + modo;
                break;
            default:
                chiave = "vuoto";
        }
        prefsToWrite.putBoolean(chiave, valore);
    }

    static public void setOpzioniGenerali(OpzioniGenerali opz, int modo, boolean valore) {
        String chiave;
        switch (opz) {
            case SINGLE:
                chiave = "single" + modo;
                break;
            case DOUBLLE:
                chiave = "double" + modo;
                break;
            case MULTI:
                chiave = "multi" + modo;
                break;
            case TEMPO_SPAZIO:
                chiave = "tempo" + modo;
                break;
            case ASSE_X:
                chiave = "asseX" + modo;
                break;
            case ASSE_Y:
                chiave = "asseY" + modo;
                break;
            case AUTOSCALING:
                chiave = "autoS" + modo;
                break;
            case GRIGLIA_H:
                chiave = "grigliaH" + modo;
                break;
            case GRIGLIA_V:
                chiave = "grigliaV" + modo;
                break;
            case DIVISI:
                chiave = "divisi" + modo;
                break;
            case FFT:
                chiave = "fft" + modo;
                break;
            default:
                chiave = "vuoto";
        }
        prefs.putBoolean(chiave, valore);
    }

    /**
     * SINGLE, AUTOSCALING, GRIGLIA_H and GRIGLIA_V default to true; DOUBLLE, MULTI, TEMPO_SPAZIO,
     * ASSE_X, ASSE_Y, DIVISI, FFT and the "vuoto" fallback default to false.
     */
    static public boolean getOpzioniGenerali(OpzioniGenerali opz, int modo) {
        String chiave;

        switch (opz) {
            case SINGLE:
                chiave = "single" + modo;
                return prefs.getBoolean(chiave, true);
            case DOUBLLE:
                chiave = "double" + modo;
                return prefs.getBoolean(chiave, false);
            case MULTI:
                chiave = "multi" + modo;

                return prefs.getBoolean(chiave, false);
            case TEMPO_SPAZIO:
                chiave = "tempo" + modo;

                return prefs.getBoolean(chiave, false);
            case ASSE_X:
                chiave = "asseX" + modo;
                return prefs.getBoolean(chiave, false);
            case ASSE_Y:
                chiave = "asseY" + modo;
                return prefs.getBoolean(chiave, false);
            case AUTOSCALING:
                chiave = "autoS" + modo;
                return prefs.getBoolean(chiave, true);
            case GRIGLIA_H:

                chiave = "grigliaH" + modo;
                return prefs.getBoolean(chiave, true);
            case GRIGLIA_V:
                chiave = "grigliaV" + modo;
                return prefs.getBoolean(chiave, true);
            case DIVISI:
                chiave = "divisi" + modo;
                return prefs.getBoolean(chiave, false);
            case FFT:
                chiave = "fft" + modo;
                return prefs.getBoolean(chiave, false);
            default:
                chiave = "vuoto";
                return prefs.getBoolean(chiave, false);
        }

    }

    /**
     * Same keys and defaults as getOpzioniGenerali, read from prefsTemp.
     */
    static public boolean getOpzioniGeneraliTemporaneo(OpzioniGenerali opz, int modo) {
        String chiave;

        switch (opz) {
            case SINGLE:
                chiave = "single" + modo;
                return prefsTemp.getBoolean(chiave, true);
            case DOUBLLE:
                chiave = "double" + modo;
                return prefsTemp.getBoolean(chiave, false);
            case MULTI:
                chiave = "multi" + modo;
                return prefsTemp.getBoolean(chiave, false);
            case TEMPO_SPAZIO:
                chiave = "tempo" + modo;
                return prefsTemp.getBoolean(chiave, false);
            case ASSE_X:
                chiave = "asseX" + modo;
                return prefsTemp.getBoolean(chiave, false);
            case ASSE_Y:
                chiave = "asseY" + modo;
                return prefsTemp.getBoolean(chiave, false);
            case AUTOSCALING:
                chiave = "autoS" + modo;
                return prefsTemp.getBoolean(chiave, true);
            case GRIGLIA_H:

                chiave = "grigliaH" + modo;
                return prefsTemp.getBoolean(chiave, true);
            case GRIGLIA_V:
                chiave = "grigliaV" + modo;
                return prefsTemp.getBoolean(chiave, true);
            case DIVISI:
                chiave = "divisi" + modo;
                return prefsTemp.getBoolean(chiave, false);
            case FFT:
                chiave = "fft" + modo;
                return prefsTemp.getBoolean(chiave, false);
            default:
                chiave = "vuoto";
                return prefsTemp.getBoolean(chiave, false);
        }

    }

    /**
     * The key uses ValueType.ordinal(), e.g. mode 1 and a type with ordinal 5 gives
     * "numeroDecimali_1_5". Reordering ValueType would attach stored decimals to different types.
     * The default is 2.
     */
    static public void setDecimali(ValueType tipo, int decimali, int modo) {
        prefs.putInt("numeroDecimali_" + modo + "_" + tipo.ordinal(), decimali);
    }

    static public int getDecimali(ValueType tipo, int modo) {

        return prefs.getInt("numeroDecimali_" + modo + "_" + tipo.ordinal(), 2);
    }

    /**
     * Same ordinal-based key in prefsTemp, also defaulting to 2.
     */
    static public void setDecimaliTemporaneo(ValueType tipo, int decimali, int modo) {
        prefsTemp.putInt("numeroDecimali_" + modo + "_" + tipo.ordinal(), decimali);
    }

    static public int getDecimaliTemporaneo(ValueType tipo, int modo) {
        return prefsTemp.getInt("numeroDecimali_" + modo + "_" + tipo.ordinal(), 2);
    }

    /**
     * Alarm limits default to 99000 high and -99000 low, keyed by mode and type ordinal the same
     * way as the decimals.
     */
    static public double getAlarmHi(ValueType tipo, int modo) {
        return prefs.getDouble("alarmHi_" + modo + "_" + tipo.ordinal(), 99000);
    }

    static public double getAlarmLow(ValueType tipo, int modo) {
        return prefs.getDouble("alarmLow_" + modo + "_" + tipo.ordinal(), -99000);
    }

    static public void setAlarmHi(ValueType tipo, int modo, double alarm) {
        prefs.putDouble("alarmHi_" + modo + "_" + tipo.ordinal(), alarm);
    }

    static public void setAlarmLow(ValueType tipo, int modo, double alarm) {
        prefs.putDouble("alarmLow_" + modo + "_" + tipo.ordinal(), alarm);
    }

    static public double getAlarmHiTemporaneo(ValueType tipo, int modo) {
        return prefsTemp.getDouble("alarmHi_" + modo + "_" + tipo.ordinal(), 99000);
    }

    static public double getAlarmLowTemporaneo(ValueType tipo, int modo) {
        return prefsTemp.getDouble("alarmLow_" + modo + "_" + tipo.ordinal(), -99000);
    }

    static public void setAlarmHiTemporaneo(ValueType tipo, int modo, double alarm) {
        prefsTemp.putDouble("alarmHi_" + modo + "_" + tipo.ordinal(), alarm);
    }

    static public void setAlarmLowTemporaneo(ValueType tipo, int modo, double alarm) {
        prefsTemp.putDouble("alarmLow_" + modo + "_" + tipo.ordinal(), alarm);
    }

    /**
     * Each named type has its own key and CAN1 to CAN128 use "filtro" + tipo.toString() + "-" +
     * mode; any other type falls through without storing. The keys must match cacheValori letter
     * for letter, because readers take filter lengths from the cache.
     */
    static public void setLunghezzaFiltro(ValueType tipo, int lunghezza, int modo) {
        switch (tipo) {
            case SPEED1:
                prefs.putInt("filtroSpeed1" + modo, lunghezza);
                break;
            case SPEED2:
                prefs.putInt("filtroSpeed2" + modo, lunghezza);
                break;
            case RPM:
                prefs.putInt("filtroRpm" + modo, lunghezza);
                break;
            case ANALOG1:
                prefs.putInt("filtroAnalog1" + modo, lunghezza);
                break;
            case ANALOG2:
                prefs.putInt("filtroAnalog2" + modo, lunghezza);
                break;
            case ANALOG3:
                prefs.putInt("filtroAnalog3" + modo, lunghezza);
                break;
            case ANALOG4:
                prefs.putInt("filtroAnalog4" + modo, lunghezza);
                break;
            case ANALOG5:
                prefs.putInt("filtroAnalog5" + modo, lunghezza);
                break;
            case ANALOG6:
                prefs.putInt("filtroAnalog6" + modo, lunghezza);
                break;
            case ANALOG7:
                prefs.putInt("filtroAnalog7" + modo, lunghezza);
                break;
            case ANALOG8:
                prefs.putInt("filtroAnalog8" + modo, lunghezza);
                break;
            case dSPEED1:
                prefs.putInt("filtrodSpeed1" + modo, lunghezza);
                break;
            case dSPEED2:
                prefs.putInt("filtrodSpeed2" + modo, lunghezza);
                break;
            case dRPM:
                prefs.putInt("filtrodRpm" + modo, lunghezza);
                break;
            case dANALOG1:
                prefs.putInt("filtrodAnalog1" + modo, lunghezza);
                break;
            case dANALOG2:
                prefs.putInt("filtrodAnalog2" + modo, lunghezza);
                break;
            case dANALOG3:
                prefs.putInt("filtrodAnalog3" + modo, lunghezza);
                break;
            case dANALOG4:
                prefs.putInt("filtrodAnalog4" + modo, lunghezza);
                break;
            case dANALOG5:
                prefs.putInt("filtrodAnalog5" + modo, lunghezza);
                break;
            case dANALOG6:
                prefs.putInt("filtrodAnalog6" + modo, lunghezza);
                break;
            case dANALOG7:
                prefs.putInt("filtrodAnalog7" + modo, lunghezza);
                break;
            case dANALOG8:
                prefs.putInt("filtrodAnalog8" + modo, lunghezza);
                break;
            case GEARS:
                prefs.putInt("filtroGears" + modo, lunghezza);
                break;
            case R_GEARS:
                // The key text "filtroRGearsa" is repeated in cacheValori and the temporary twins;
                // changing it in one place only leaves stored values unread.
                prefs.putInt("filtroRGearsa" + modo, lunghezza);
                break;
            case SIM1:
                prefs.putInt("filtroMath1" + modo, lunghezza);
                break;
            case SIM2:
                prefs.putInt("filtroMath2" + modo, lunghezza);
                break;
            case MULTI:
                prefs.putInt("filtroMulti" + modo, lunghezza);
                break;
            case MULTI2:
                prefs.putInt("filtroMulti2" + modo, lunghezza);
                break;
            case MULTI3:
                prefs.putInt("filtroMulti3" + modo, lunghezza);
                break;
            case MULTI4:
                prefs.putInt("filtroMulti4" + modo, lunghezza);
                break;
            case MULTI5:
                prefs.putInt("filtroMulti5" + modo, lunghezza);
                break;
            case MULTI6:
                prefs.putInt("filtroMulti6" + modo, lunghezza);
                break;
            case MULTI7:
                prefs.putInt("filtroMulti7" + modo, lunghezza);
                break;
            case MULTI8:
                prefs.putInt("filtroMulti8" + modo, lunghezza);
                break;
            case MULTI9:
                prefs.putInt("filtroMulti9" + modo, lunghezza);
                break;
            case MULTI10:
                prefs.putInt("filtroMulti10" + modo, lunghezza);
                break;
            case EXT1:
                prefs.putInt("filtroExt1" + modo, lunghezza);
                break;
            case EXT2:
                prefs.putInt("filtroExt2" + modo, lunghezza);
                break;

            case dEXT1:
                prefs.putInt("filtrodExt1" + modo, lunghezza);
                break;

            case dEXT2:
                prefs.putInt("filtrodExt2" + modo, lunghezza);
                break;
            case EXT3:
                prefs.putInt("filtroExt3" + modo, lunghezza);
                break;
            case EXT4:
                prefs.putInt("filtroExt4" + modo, lunghezza);
                break;

            case dEXT3:
                prefs.putInt("filtrodExt3" + modo, lunghezza);
                break;

            case dEXT4:
                prefs.putInt("filtrodExt4" + modo, lunghezza);
                break;

            case MATH_1:
                prefs.putInt("filtroMath-1-" + modo, lunghezza);
                break;
            case MATH_2:
                prefs.putInt("filtroMath-2-" + modo, lunghezza);
                break;
            case MATH_3:
                prefs.putInt("filtroMath-3-" + modo, lunghezza);
                break;
            case MATH_4:
                prefs.putInt("filtroMath-4-" + modo, lunghezza);
                break;
            case MATH_5:
                prefs.putInt("filtroMath-5-" + modo, lunghezza);
                break;
            case MATH_6:
                prefs.putInt("filtroMath-6-" + modo, lunghezza);
                break;
            case MATH_7:
                prefs.putInt("filtroMath-7-" + modo, lunghezza);
                break;
            case MATH_8:
                prefs.putInt("filtroMath-8-" + modo, lunghezza);
                break;
            case MATH_9:
                prefs.putInt("filtroMath-9-" + modo, lunghezza);
                break;
            case MATH_10:
                prefs.putInt("filtroMath-10-" + modo, lunghezza);
                break;
            case HEART:
                prefs.putInt("filtroHeart-" + modo, lunghezza);
                break;

            case VEL_GPS:
                prefs.putInt("filtroVelGps-" + modo, lunghezza);
                break;
            case dVEL_GPS:
                prefs.putInt("filtrodVelGps-" + modo, lunghezza);
                break;
            case ANGLE_GPS:
                prefs.putInt("filtroAngle-" + modo, lunghezza);
                break;
            case ACC_LAT:
                prefs.putInt("filtroAccLat-" + modo, lunghezza);
                break;
            case ALTITUDE:
                prefs.putInt("filtroAltitude-" + modo, lunghezza);
                break;
            case DELAY:
                prefs.putInt("filtroDelay-" + modo, lunghezza);
                break;
            case SLIP:
                prefs.putInt("filtroSlip-" + modo, lunghezza);
                break;

            default:

                // Relies on CAN1 through CAN128 being a contiguous run of ordinals in ValueType; a
                // type outside that run and outside the cases above is ignored.
                if ((tipo.ordinal() >= ValueType.CAN1.ordinal()) && tipo.ordinal() <= (ValueType.CAN128.ordinal())) {
                    prefs.putInt("filtro" + tipo.toString() + "-" + modo, lunghezza);
                }
                break;
        }
        // Recaches the mode just written, so afterwards getLunghezzaFiltro answers for that mode
        // even if another mode was cached before.
        cacheValori(modo);
    }

    /**
     * Same keys as setLunghezzaFiltro, written into prefsTemp.
     */
    static public void setLunghezzaFiltroTemporaneo(ValueType tipo, int lunghezza, int modo) {
        switch (tipo) {
            case SPEED1:
                prefsTemp.putInt("filtroSpeed1" + modo, lunghezza);
                break;
            case SPEED2:
                prefsTemp.putInt("filtroSpeed2" + modo, lunghezza);
                break;
            case RPM:
                prefsTemp.putInt("filtroRpm" + modo, lunghezza);
                break;
            case ANALOG1:
                prefsTemp.putInt("filtroAnalog1" + modo, lunghezza);
                break;
            case ANALOG2:
                prefsTemp.putInt("filtroAnalog2" + modo, lunghezza);
                break;
            case ANALOG3:
                prefsTemp.putInt("filtroAnalog3" + modo, lunghezza);
                break;
            case ANALOG4:
                prefsTemp.putInt("filtroAnalog4" + modo, lunghezza);
                break;
            case ANALOG5:
                prefsTemp.putInt("filtroAnalog5" + modo, lunghezza);
                break;
            case ANALOG6:
                prefsTemp.putInt("filtroAnalog6" + modo, lunghezza);
                break;
            case ANALOG7:
                prefsTemp.putInt("filtroAnalog7" + modo, lunghezza);
                break;
            case ANALOG8:
                prefsTemp.putInt("filtroAnalog8" + modo, lunghezza);
                break;
            case dSPEED1:
                prefsTemp.putInt("filtrodSpeed1" + modo, lunghezza);
                break;
            case dSPEED2:
                prefsTemp.putInt("filtrodSpeed2" + modo, lunghezza);
                break;
            case dRPM:
                prefsTemp.putInt("filtrodRpm" + modo, lunghezza);
                break;
            case dANALOG1:
                prefsTemp.putInt("filtrodAnalog1" + modo, lunghezza);
                break;
            case dANALOG2:
                prefsTemp.putInt("filtrodAnalog2" + modo, lunghezza);
                break;
            case dANALOG3:
                prefsTemp.putInt("filtrodAnalog3" + modo, lunghezza);
                break;
            case dANALOG4:
                prefsTemp.putInt("filtrodAnalog4" + modo, lunghezza);
                break;
            case dANALOG5:
                prefsTemp.putInt("filtrodAnalog5" + modo, lunghezza);
                break;
            case dANALOG6:
                prefsTemp.putInt("filtrodAnalog6" + modo, lunghezza);
                break;
            case dANALOG7:
                prefsTemp.putInt("filtrodAnalog7" + modo, lunghezza);
                break;
            case dANALOG8:
                prefsTemp.putInt("filtrodAnalog8" + modo, lunghezza);
                break;
            case GEARS:
                prefsTemp.putInt("filtroGears" + modo, lunghezza);
                break;
            case R_GEARS:
                prefsTemp.putInt("filtroRGearsa" + modo, lunghezza);
                break;
            case SIM1:
                prefsTemp.putInt("filtroMath1" + modo, lunghezza);
                break;
            case SIM2:
                prefsTemp.putInt("filtroMath2" + modo, lunghezza);
                break;
            case MULTI:
                prefsTemp.putInt("filtroMulti" + modo, lunghezza);
                break;
            case MULTI2:
                prefsTemp.putInt("filtroMulti2" + modo, lunghezza);
                break;
            case MULTI3:
                prefsTemp.putInt("filtroMulti3" + modo, lunghezza);
                break;
            case MULTI4:
                prefsTemp.putInt("filtroMulti4" + modo, lunghezza);
                break;
            case MULTI5:
                prefsTemp.putInt("filtroMulti5" + modo, lunghezza);
                break;
            case MULTI6:
                prefsTemp.putInt("filtroMulti6" + modo, lunghezza);
                break;
            case MULTI7:
                prefsTemp.putInt("filtroMulti7" + modo, lunghezza);
                break;
            case MULTI8:
                prefsTemp.putInt("filtroMulti8" + modo, lunghezza);
                break;
            case MULTI9:
                prefsTemp.putInt("filtroMulti9" + modo, lunghezza);
                break;
            case MULTI10:
                prefsTemp.putInt("filtroMulti10" + modo, lunghezza);
                break;
            case EXT1:
                prefsTemp.putInt("filtroExt1" + modo, lunghezza);
                break;
            case EXT2:
                prefsTemp.putInt("filtroExt2" + modo, lunghezza);
                break;

            case dEXT1:
                prefsTemp.putInt("filtrodExt1" + modo, lunghezza);
                break;
            case dEXT2:
                prefsTemp.putInt("filtrodExt2" + modo, lunghezza);
                break;

            case EXT3:
                prefsTemp.putInt("filtroExt3" + modo, lunghezza);
                break;
            case EXT4:
                prefsTemp.putInt("filtroExt4" + modo, lunghezza);
                break;

            case dEXT3:
                prefsTemp.putInt("filtrodExt3" + modo, lunghezza);
                break;
            case dEXT4:
                prefsTemp.putInt("filtrodExt4" + modo, lunghezza);
                break;

            case MATH_1:
                prefsTemp.putInt("filtroMath-1-" + modo, lunghezza);
                break;
            case MATH_2:
                prefsTemp.putInt("filtroMath-2-" + modo, lunghezza);
                break;
            case MATH_3:
                prefsTemp.putInt("filtroMath-3-" + modo, lunghezza);
                break;
            case MATH_4:
                prefsTemp.putInt("filtroMath-4-" + modo, lunghezza);
                break;
            case MATH_5:
                prefsTemp.putInt("filtroMath-5-" + modo, lunghezza);
                break;
            case MATH_6:
                prefsTemp.putInt("filtroMath-6-" + modo, lunghezza);
                break;
            case MATH_7:
                prefsTemp.putInt("filtroMath-7-" + modo, lunghezza);
                break;
            case MATH_8:
                prefsTemp.putInt("filtroMath-8-" + modo, lunghezza);
                break;
            case MATH_9:
                prefsTemp.putInt("filtroMath-9-" + modo, lunghezza);
                break;
            case MATH_10:
                prefsTemp.putInt("filtroMath-10-" + modo, lunghezza);
                break;
            case HEART:
                prefsTemp.putInt("filtroHeart-" + modo, lunghezza);
                break;
            case VEL_GPS:
                prefsTemp.putInt("filtroVelGps-" + modo, lunghezza);
                break;
            case dVEL_GPS:
                prefsTemp.putInt("filtrodVelGps-" + modo, lunghezza);
                break;
            case ANGLE_GPS:
                prefsTemp.putInt("filtroAngle-" + modo, lunghezza);
                break;
            case ACC_LAT:
                prefsTemp.putInt("filtroAccLat-" + modo, lunghezza);
                break;
            case ALTITUDE:
                prefsTemp.putInt("filtroAltitude-" + modo, lunghezza);
                break;
            case DELAY:
                prefsTemp.putInt("filtroDelay-" + modo, lunghezza);
                break;
            case SLIP:
                prefsTemp.putInt("filtroSlip-" + modo, lunghezza);
                break;
            default:

                if ((tipo.ordinal() >= ValueType.CAN1.ordinal()) && tipo.ordinal() <= (ValueType.CAN128.ordinal())) {
                    prefsTemp.putInt("filtro" + tipo.toString() + "-" + modo, lunghezza);
                }
                break;
        }
        // Recaches mode 1 whatever mode was written. esportaModo and importaModo stage everything
        // under mode 1, which is the slot getLunghezzaFiltroTemporaneo reads.
        cacheValoriTemp(1);

    }
    /**
     * 183 slots: the 55 fixed types at 0 to 54 and the 128 CAN channels at 55 to 182. The second
     * array has room for ten, and cacheValori fills indices 0 to 6.
     */
    public static int[] valoriFiltri = new int[183];
    public static int[] valoriFiltriAggiuntivi = new int[10];

    /**
     * Reads every filter length of one mode from prefs into the two arrays in place, defaulting to
     * 0. The slot chosen for each key here has to equal the slot getLunghezzaFiltro returns for
     * that type.
     */
    public static void cacheValori(int modo) {

        valoriFiltri[0] = prefs.getInt("filtroSpeed1" + modo, 0);
        valoriFiltri[1] = prefs.getInt("filtroSpeed2" + modo, 0);
        valoriFiltri[2] = prefs.getInt("filtroRpm" + modo, 0);
        valoriFiltri[3] = prefs.getInt("filtroAnalog1" + modo, 0);
        valoriFiltri[4] = prefs.getInt("filtroAnalog2" + modo, 0);
        valoriFiltri[5] = prefs.getInt("filtroAnalog3" + modo, 0);
        valoriFiltri[6] = prefs.getInt("filtroAnalog4" + modo, 0);
        valoriFiltri[7] = prefs.getInt("filtroAnalog5" + modo, 0);
        valoriFiltri[8] = prefs.getInt("filtroAnalog6" + modo, 0);
        valoriFiltri[9] = prefs.getInt("filtroAnalog7" + modo, 0);
        valoriFiltri[10] = prefs.getInt("filtroAnalog8" + modo, 0);
        valoriFiltri[11] = prefs.getInt("filtrodSpeed1" + modo, 0);
        valoriFiltri[12] = prefs.getInt("filtrodSpeed2" + modo, 0);
        valoriFiltri[13] = prefs.getInt("filtrodRpm" + modo, 0);
        valoriFiltri[14] = prefs.getInt("filtrodAnalog1" + modo, 0);
        valoriFiltri[15] = prefs.getInt("filtrodAnalog2" + modo, 0);
        valoriFiltri[16] = prefs.getInt("filtrodAnalog3" + modo, 0);
        valoriFiltri[17] = prefs.getInt("filtrodAnalog4" + modo, 0);
        valoriFiltri[18] = prefs.getInt("filtrodAnalog5" + modo, 0);
        valoriFiltri[19] = prefs.getInt("filtrodAnalog6" + modo, 0);
        valoriFiltri[20] = prefs.getInt("filtrodAnalog7" + modo, 0);
        valoriFiltri[21] = prefs.getInt("filtrodAnalog8" + modo, 0);
        valoriFiltri[22] = prefs.getInt("filtroGears" + modo, 0);
        valoriFiltri[23] = prefs.getInt("filtroRGearsa" + modo, 0);
        valoriFiltri[24] = prefs.getInt("filtroMath1" + modo, 0);
        valoriFiltri[25] = prefs.getInt("filtroMath2" + modo, 0);
        valoriFiltri[26] = prefs.getInt("filtroMulti" + modo, 0);
        valoriFiltri[27] = prefs.getInt("filtroMulti2" + modo, 0);
        valoriFiltri[28] = prefs.getInt("filtroMulti3" + modo, 0);
        valoriFiltri[29] = prefs.getInt("filtroMulti4" + modo, 0);
        valoriFiltri[30] = prefs.getInt("filtroMulti5" + modo, 0);
        valoriFiltri[31] = prefs.getInt("filtroMulti6" + modo, 0);
        valoriFiltri[32] = prefs.getInt("filtroMulti7" + modo, 0);
        valoriFiltri[33] = prefs.getInt("filtroMulti8" + modo, 0);
        valoriFiltri[34] = prefs.getInt("filtroMulti9" + modo, 0);
        valoriFiltri[35] = prefs.getInt("filtroMulti10" + modo, 0);
        valoriFiltri[36] = prefs.getInt("filtroExt1" + modo, 0);
        valoriFiltri[37] = prefs.getInt("filtroExt2" + modo, 0);
        valoriFiltri[38] = prefs.getInt("filtrodExt1" + modo, 0);
        valoriFiltri[39] = prefs.getInt("filtrodExt2" + modo, 0);
        valoriFiltri[40] = prefs.getInt("filtroMath-1-" + modo, 0);
        valoriFiltri[41] = prefs.getInt("filtroMath-2-" + modo, 0);
        valoriFiltri[42] = prefs.getInt("filtroMath-3-" + modo, 0);
        valoriFiltri[43] = prefs.getInt("filtroMath-4-" + modo, 0);
        valoriFiltri[44] = prefs.getInt("filtroMath-5-" + modo, 0);
        valoriFiltri[45] = prefs.getInt("filtroMath-6-" + modo, 0);
        valoriFiltri[46] = prefs.getInt("filtroMath-7-" + modo, 0);
        valoriFiltri[47] = prefs.getInt("filtroMath-8-" + modo, 0);
        valoriFiltri[48] = prefs.getInt("filtroMath-9-" + modo, 0);
        valoriFiltri[49] = prefs.getInt("filtroMath-10-" + modo, 0);
        valoriFiltri[50] = prefs.getInt("filtroHeart-" + modo, 0);
        valoriFiltri[51] = prefs.getInt("filtroExt3" + modo, 0);
        valoriFiltri[52] = prefs.getInt("filtroExt4" + modo, 0);
        valoriFiltri[53] = prefs.getInt("filtrodExt3" + modo, 0);
        valoriFiltri[54] = prefs.getInt("filtrodExt4" + modo, 0);
        // Walks ValueType by ordinal from CAN1: i = 0 fills slot 55 from CAN1 and i = 127 fills
        // slot 182. ValueType must hold 128 consecutive CAN constants starting at CAN1, or this
        // reads the wrong names or runs past values().
        for (int i = 0; i < 128; i++) {

            valoriFiltri[55 + i] = prefs.getInt("filtro" + ValueType.values()[ValueType.CAN1.ordinal() + i].toString() + "-" + modo, 0);

        }

        // VALORI AGGIUNTIVI
        valoriFiltriAggiuntivi[0] = prefs.getInt("filtroVelGps-" + modo, 0);
        valoriFiltriAggiuntivi[1] = prefs.getInt("filtrodVelGps-" + modo, 0);
        valoriFiltriAggiuntivi[2] = prefs.getInt("filtroAngle-" + modo, 0);
        valoriFiltriAggiuntivi[3] = prefs.getInt("filtroAccLat-" + modo, 0);
        valoriFiltriAggiuntivi[4] = prefs.getInt("filtroAltitude-" + modo, 0);
        valoriFiltriAggiuntivi[5] = prefs.getInt("filtroDelay-" + modo, 0);
        valoriFiltriAggiuntivi[6] = prefs.getInt("filtroSlip-" + modo, 0);

    }

    /**
     * Same layout as valoriFiltri, filled from prefsTemp.
     */
    public static int[] valoriFiltriTemp = new int[183];
    public static int[] valoriFiltriAggiuntiviTemp = new int[10];

    /**
     * Reads prefsTemp into the temporary arrays with the same keys and slots as cacheValori.
     */
    public static void cacheValoriTemp(int modo) {

        valoriFiltriTemp[0] = prefsTemp.getInt("filtroSpeed1" + modo, 0);
        valoriFiltriTemp[1] = prefsTemp.getInt("filtroSpeed2" + modo, 0);
        valoriFiltriTemp[2] = prefsTemp.getInt("filtroRpm" + modo, 0);
        valoriFiltriTemp[3] = prefsTemp.getInt("filtroAnalog1" + modo, 0);
        valoriFiltriTemp[4] = prefsTemp.getInt("filtroAnalog2" + modo, 0);
        valoriFiltriTemp[5] = prefsTemp.getInt("filtroAnalog3" + modo, 0);
        valoriFiltriTemp[6] = prefsTemp.getInt("filtroAnalog4" + modo, 0);
        valoriFiltriTemp[7] = prefsTemp.getInt("filtroAnalog5" + modo, 0);
        valoriFiltriTemp[8] = prefsTemp.getInt("filtroAnalog6" + modo, 0);
        valoriFiltriTemp[9] = prefsTemp.getInt("filtroAnalog7" + modo, 0);
        valoriFiltriTemp[10] = prefsTemp.getInt("filtroAnalog8" + modo, 0);
        valoriFiltriTemp[11] = prefsTemp.getInt("filtrodSpeed1" + modo, 0);
        valoriFiltriTemp[12] = prefsTemp.getInt("filtrodSpeed2" + modo, 0);
        valoriFiltriTemp[13] = prefsTemp.getInt("filtrodRpm" + modo, 0);
        valoriFiltriTemp[14] = prefsTemp.getInt("filtrodAnalog1" + modo, 0);
        valoriFiltriTemp[15] = prefsTemp.getInt("filtrodAnalog2" + modo, 0);
        valoriFiltriTemp[16] = prefsTemp.getInt("filtrodAnalog3" + modo, 0);
        valoriFiltriTemp[17] = prefsTemp.getInt("filtrodAnalog4" + modo, 0);
        valoriFiltriTemp[18] = prefsTemp.getInt("filtrodAnalog5" + modo, 0);
        valoriFiltriTemp[19] = prefsTemp.getInt("filtrodAnalog6" + modo, 0);
        valoriFiltriTemp[20] = prefsTemp.getInt("filtrodAnalog7" + modo, 0);
        valoriFiltriTemp[21] = prefsTemp.getInt("filtrodAnalog8" + modo, 0);
        valoriFiltriTemp[22] = prefsTemp.getInt("filtroGears" + modo, 0);
        valoriFiltriTemp[23] = prefsTemp.getInt("filtroRGearsa" + modo, 0);
        valoriFiltriTemp[24] = prefsTemp.getInt("filtroMath1" + modo, 0);
        valoriFiltriTemp[25] = prefsTemp.getInt("filtroMath2" + modo, 0);
        valoriFiltriTemp[26] = prefsTemp.getInt("filtroMulti" + modo, 0);
        valoriFiltriTemp[27] = prefsTemp.getInt("filtroMulti2" + modo, 0);
        valoriFiltriTemp[28] = prefsTemp.getInt("filtroMulti3" + modo, 0);
        valoriFiltriTemp[29] = prefsTemp.getInt("filtroMulti4" + modo, 0);
        valoriFiltriTemp[30] = prefsTemp.getInt("filtroMulti5" + modo, 0);
        valoriFiltriTemp[31] = prefsTemp.getInt("filtroMulti6" + modo, 0);
        valoriFiltriTemp[32] = prefsTemp.getInt("filtroMulti7" + modo, 0);
        valoriFiltriTemp[33] = prefsTemp.getInt("filtroMulti8" + modo, 0);
        valoriFiltriTemp[34] = prefsTemp.getInt("filtroMulti9" + modo, 0);
        valoriFiltriTemp[35] = prefsTemp.getInt("filtroMulti10" + modo, 0);
        valoriFiltriTemp[36] = prefsTemp.getInt("filtroExt1" + modo, 0);
        valoriFiltriTemp[37] = prefsTemp.getInt("filtroExt2" + modo, 0);
        valoriFiltriTemp[38] = prefsTemp.getInt("filtrodExt1" + modo, 0);
        valoriFiltriTemp[39] = prefsTemp.getInt("filtrodExt2" + modo, 0);
        valoriFiltriTemp[40] = prefsTemp.getInt("filtroMath-1-" + modo, 0);
        valoriFiltriTemp[41] = prefsTemp.getInt("filtroMath-2-" + modo, 0);
        valoriFiltriTemp[42] = prefsTemp.getInt("filtroMath-3-" + modo, 0);
        valoriFiltriTemp[43] = prefsTemp.getInt("filtroMath-4-" + modo, 0);
        valoriFiltriTemp[44] = prefsTemp.getInt("filtroMath-5-" + modo, 0);
        valoriFiltriTemp[45] = prefsTemp.getInt("filtroMath-6-" + modo, 0);
        valoriFiltriTemp[46] = prefsTemp.getInt("filtroMath-7-" + modo, 0);
        valoriFiltriTemp[47] = prefsTemp.getInt("filtroMath-8-" + modo, 0);
        valoriFiltriTemp[48] = prefsTemp.getInt("filtroMath-9-" + modo, 0);
        valoriFiltriTemp[49] = prefsTemp.getInt("filtroMath-10-" + modo, 0);
        valoriFiltriTemp[50] = prefsTemp.getInt("filtroHeart-" + modo, 0);
        valoriFiltriTemp[51] = prefsTemp.getInt("filtroExt3" + modo, 0);
        valoriFiltriTemp[52] = prefsTemp.getInt("filtroExt4" + modo, 0);
        valoriFiltriTemp[53] = prefsTemp.getInt("filtrodExt3" + modo, 0);
        valoriFiltriTemp[54] = prefsTemp.getInt("filtrodExt4" + modo, 0);
        for (int i = 0; i < 128; i++) {

            valoriFiltriTemp[55 + i] = prefsTemp.getInt("filtro" + ValueType.values()[ValueType.CAN1.ordinal() + i].toString() + "-" + modo, 0);

        }

        // VALORI AGGIUNTIVI
        valoriFiltriAggiuntiviTemp[0] = prefsTemp.getInt("filtroVelGps-" + modo, 0);
        valoriFiltriAggiuntiviTemp[1] = prefsTemp.getInt("filtrodVelGps-" + modo, 0);
        valoriFiltriAggiuntiviTemp[2] = prefsTemp.getInt("filtroAngle-" + modo, 0);
        valoriFiltriAggiuntiviTemp[3] = prefsTemp.getInt("filtroAccLat-" + modo, 0);
        valoriFiltriAggiuntiviTemp[4] = prefsTemp.getInt("filtroAltitude-" + modo, 0);
        valoriFiltriAggiuntiviTemp[5] = prefsTemp.getInt("filtroDelay-" + modo, 0);
        valoriFiltriAggiuntiviTemp[6] = prefsTemp.getInt("filtroSlip-" + modo, 0);

    }

    /**
     * Mirror of getLunghezzaFiltro over valoriFiltriTemp. That array is filled only by
     * cacheValoriTemp(1), so it reflects modo 1 of prefsTemp as of the last
     * setLunghezzaFiltroTemporaneo call or importaModo load.
     */
    static public int getLunghezzaFiltroTemporaneo(ValueType tipo) {
        switch (tipo) {
            case SPEED1:
                return valoriFiltriTemp[0];
            case SPEED2:
                return valoriFiltriTemp[1];
            case RPM:
                return valoriFiltriTemp[2];
            case ANALOG1:
                return valoriFiltriTemp[3];
            case ANALOG2:
                return valoriFiltriTemp[4];
            case ANALOG3:
                return valoriFiltriTemp[5];
            case ANALOG4:
                return valoriFiltriTemp[6];
            case ANALOG5:
                return valoriFiltriTemp[7];
            case ANALOG6:
                return valoriFiltriTemp[8];
            case ANALOG7:
                return valoriFiltriTemp[9];
            case ANALOG8:
                return valoriFiltriTemp[10];
            case dSPEED1:
                return valoriFiltriTemp[11];
            case dSPEED2:
                return valoriFiltriTemp[12];
            case dRPM:
                return valoriFiltriTemp[13];
            case dANALOG1:
                return valoriFiltriTemp[14];
            case dANALOG2:
                return valoriFiltriTemp[15];
            case dANALOG3:
                return valoriFiltriTemp[16];
            case dANALOG4:
                return valoriFiltriTemp[17];
            case dANALOG5:
                return valoriFiltriTemp[18];
            case dANALOG6:
                return valoriFiltriTemp[19];
            case dANALOG7:
                return valoriFiltriTemp[20];
            case dANALOG8:
                return valoriFiltriTemp[21];
            case GEARS:
                return valoriFiltriTemp[22];
            case R_GEARS:
                return valoriFiltriTemp[23];
            case SIM1:
                return valoriFiltriTemp[24];
            case SIM2:
                return valoriFiltriTemp[25];
            case MULTI:
                return valoriFiltriTemp[26];
            case MULTI2:
                return valoriFiltriTemp[27];
            case MULTI3:
                return valoriFiltriTemp[28];
            case MULTI4:
                return valoriFiltriTemp[29];
            case MULTI5:
                return valoriFiltriTemp[30];
            case MULTI6:
                return valoriFiltriTemp[31];
            case MULTI7:
                return valoriFiltriTemp[32];
            case MULTI8:
                return valoriFiltriTemp[33];
            case MULTI9:
                return valoriFiltriTemp[34];
            case MULTI10:
                return valoriFiltriTemp[35];
            case EXT1:
                return valoriFiltriTemp[36];
            case EXT2:
                return valoriFiltriTemp[37];
            case dEXT1:
                return valoriFiltriTemp[38];
            case dEXT2:
                return valoriFiltriTemp[39];

            case EXT3:
                return valoriFiltriTemp[51];
            case EXT4:
                return valoriFiltriTemp[52];
            case dEXT3:
                return valoriFiltriTemp[53];
            case dEXT4:
                return valoriFiltriTemp[54];

            case MATH_1:
                return valoriFiltriTemp[40];
            case MATH_2:
                return valoriFiltriTemp[41];
            case MATH_3:
                return valoriFiltriTemp[42];
            case MATH_4:
                return valoriFiltriTemp[43];
            case MATH_5:
                return valoriFiltriTemp[44];
            case MATH_6:
                return valoriFiltriTemp[45];
            case MATH_7:
                return valoriFiltriTemp[46];
            case MATH_8:
                return valoriFiltriTemp[47];
            case MATH_9:
                return valoriFiltriTemp[48];
            case MATH_10:
                return valoriFiltriTemp[49];
            case HEART:
                return valoriFiltriTemp[50];
            case VEL_GPS:
                return valoriFiltriAggiuntiviTemp[0];
            case dVEL_GPS:
                return valoriFiltriAggiuntiviTemp[1];
            case ANGLE_GPS:
                return valoriFiltriAggiuntiviTemp[2];
            case ACC_LAT:
                return valoriFiltriAggiuntiviTemp[3];
            case ALTITUDE:
                return valoriFiltriAggiuntiviTemp[4];
            case DELAY:
                return valoriFiltriAggiuntiviTemp[5];
            case SLIP:
                return valoriFiltriAggiuntiviTemp[6];
            default:
                // CAN types map to slot 55 plus their distance from CAN1; any type not handled
                // returns 0, the same as an unset length.
                if ((tipo.ordinal() >= ValueType.CAN1.ordinal()) && tipo.ordinal() <= (ValueType.CAN128.ordinal())) {
                    return valoriFiltriTemp[55 + (tipo.ordinal() - ValueType.CAN1.ordinal())];
                }
                break;
        }
        return 0;

    }

    /**
     * Answers from the cache and not from prefs, so the value belongs to whichever mode was last
     * cached. Types outside the switch and outside CAN1 to CAN128 give 0, the same as an unset
     * length.
     */
    static public int getLunghezzaFiltro(ValueType tipo) {
        switch (tipo) {
            case SPEED1:
                return valoriFiltri[0];
            case SPEED2:
                return valoriFiltri[1];
            case RPM:
                return valoriFiltri[2];
            case ANALOG1:
                return valoriFiltri[3];
            case ANALOG2:
                return valoriFiltri[4];
            case ANALOG3:
                return valoriFiltri[5];
            case ANALOG4:
                return valoriFiltri[6];
            case ANALOG5:
                return valoriFiltri[7];
            case ANALOG6:
                return valoriFiltri[8];
            case ANALOG7:
                return valoriFiltri[9];
            case ANALOG8:
                return valoriFiltri[10];
            case dSPEED1:
                return valoriFiltri[11];
            case dSPEED2:
                return valoriFiltri[12];
            case dRPM:
                return valoriFiltri[13];
            case dANALOG1:
                return valoriFiltri[14];
            case dANALOG2:
                return valoriFiltri[15];
            case dANALOG3:
                return valoriFiltri[16];
            case dANALOG4:
                return valoriFiltri[17];
            case dANALOG5:
                return valoriFiltri[18];
            case dANALOG6:
                return valoriFiltri[19];
            case dANALOG7:
                return valoriFiltri[20];
            case dANALOG8:
                return valoriFiltri[21];
            case GEARS:
                return valoriFiltri[22];
            case R_GEARS:
                return valoriFiltri[23];
            case SIM1:
                return valoriFiltri[24];
            case SIM2:
                return valoriFiltri[25];
            case MULTI:
                return valoriFiltri[26];
            case MULTI2:
                return valoriFiltri[27];
            case MULTI3:
                return valoriFiltri[28];
            case MULTI4:
                return valoriFiltri[29];
            case MULTI5:
                return valoriFiltri[30];
            case MULTI6:
                return valoriFiltri[31];
            case MULTI7:
                return valoriFiltri[32];
            case MULTI8:
                return valoriFiltri[33];
            case MULTI9:
                return valoriFiltri[34];
            case MULTI10:
                return valoriFiltri[35];
            case EXT1:
                return valoriFiltri[36];
            case EXT2:
                return valoriFiltri[37];
            case dEXT1:
                return valoriFiltri[38];
            case dEXT2:
                return valoriFiltri[39];

            // EXT3 to dEXT4 are listed before MATH_1 here but occupy slots 51 to 54, after MATH_1
            // to HEART at 40 to 50, matching the order in cacheValori.
            case EXT3:
                return valoriFiltri[51];
            case EXT4:
                return valoriFiltri[52];
            case dEXT3:
                return valoriFiltri[53];
            case dEXT4:
                return valoriFiltri[54];

            case MATH_1:
                return valoriFiltri[40];
            case MATH_2:
                return valoriFiltri[41];
            case MATH_3:
                return valoriFiltri[42];
            case MATH_4:
                return valoriFiltri[43];
            case MATH_5:
                return valoriFiltri[44];
            case MATH_6:
                return valoriFiltri[45];
            case MATH_7:
                return valoriFiltri[46];
            case MATH_8:
                return valoriFiltri[47];
            case MATH_9:
                return valoriFiltri[48];
            case MATH_10:
                return valoriFiltri[49];
            case HEART:
                return valoriFiltri[50];
            case VEL_GPS:
                return valoriFiltriAggiuntivi[0];
            case dVEL_GPS:
                return valoriFiltriAggiuntivi[1];
            case ANGLE_GPS:
                return valoriFiltriAggiuntivi[2];
            case ACC_LAT:
                return valoriFiltriAggiuntivi[3];
            case ALTITUDE:
                return valoriFiltriAggiuntivi[4];
            case DELAY:
                return valoriFiltriAggiuntivi[5];
            case SLIP:
                return valoriFiltriAggiuntivi[6];

            default:
                if ((tipo.ordinal() >= ValueType.CAN1.ordinal()) && tipo.ordinal() <= (ValueType.CAN128.ordinal())) {

                    // Example offsets: CAN1 gives slot 55, CAN10 slot 64, CAN128 slot 182.
                    return valoriFiltri[55 + (tipo.ordinal() - ValueType.CAN1.ordinal())];
                }
                break;
        }
        return 0;
    }

    /**
     * Turns the stored filter level of a type into an odd window length from a sampling step given
     * in hundredths.
     */
    static public int getLunghezzaFiltroPro(double centesimi, ValueType tipo) {
        int periodo = 50;
        int valoreFiltro = 0;
        valoreFiltro = getLunghezzaFiltro(tipo);
        // Levels 0 to 6 map to periods 100, 20, 10, 7, 5, 2 and 1; any other level keeps the
        // initial 50.
        switch (valoreFiltro) {
            case 0:
                periodo = 100;
                break;
            case 1:
                periodo = 20;
                break;
            case 2:
                periodo = 10;
                break;
            case 3:
                periodo = 7;
                break;
            case 4:
                periodo = 5;
                break;
            case 5:
                periodo = 2;
                break;
            case 6:
                periodo = 1;
                break;
            default:
                break;

        }

        // Without this guard the double division below would give Infinity for a zero step, and
        // the int cast would turn it into Integer.MAX_VALUE.
        if (centesimi == 0) {
            centesimi = 1;
        }

        int lunghezza = 1;

        // Level 0 sets period 100, which skips the formula and leaves the length at 1.
        if (periodo != 100) {

            // Level 2 (period 10) at step 1: 0.1 * 100 / 2 = 5. Level 6 (period 1) at step 1: 100
            // / 2 = 50. Level 2 at step 10: 10 / 20 = 0.5, truncated to 0.
            lunghezza = (int) ((1d / periodo) * 100d / (2d * centesimi));
        }

        // Forces an odd length: 50 becomes 51 and 0 becomes 1, so the smallest result is 1.
        if (lunghezza % 2 == 0) {
            lunghezza++;
        }

        return lunghezza;

    }

    static public int getPrefSpessoreLineaMappa() {
        return prefs.getInt("dimensioneLineaMappa", 2);
    }

    /**
     * Map colors are packed RGB ints, defaulting to a black background and white text.
     */
    static public void setPrefColoreSfonfdoMappa(int colore) {
        prefs.putInt("coloreSfondoMappa", colore);
    }

    static public int getPrefColoreSfonfdoMappa() {
        return prefs.getInt("coloreSfondoMappa", Color.BLACK.getRGB());
    }

    static public void setPrefColoreTestoMappa(int colore) {
        prefs.putInt("coloreTestoMappa", colore);
    }

    static public int getPrefColoreTestoMappa() {
        return prefs.getInt("coloreTestoMappa", Color.WHITE.getRGB());
    }

    static public void setPrefDimensioneTraguardo(int valorePixel) {
        prefs.putInt("dimensioneTraguardo", valorePixel);
    }

    /**
     * The key contains a space, "offset GPS", and defaults to -20; the finish size below defaults
     * to 70.
     */
    static public int getPrefOffsetGPS() {
        return prefs.getInt("offset GPS", -20);
    }

    static public void setPrefOffsetGPS(int valorePixel) {
        prefs.putInt("offset GPS", valorePixel);
    }

    static public int getPrefDimensioneTraguardo() {
        return prefs.getInt("dimensioneTraguardo", 70);
    }

    /**
     * Legend range defaults to 0 through 1023, stored as floats with nothing keeping the minimum
     * below the maximum.
     */
    static public void setPrefMinimoLegenda(float valore) {
        prefs.putFloat("minimoLegendaMappa", valore);
    }

    static public float getPrefMinimoLegenda() {
        return prefs.getFloat("minimoLegendaMappa", 0);
    }

    static public void setPrefMassimoLegenda(float valore) {
        prefs.putFloat("massimoLegendaMappa", valore);
    }

    static public float getPrefMassimoLegenda() {
        return prefs.getFloat("massimoLegendaMappa", 1023);
    }

    static public void setPrefVisibleLegenda(boolean visibile) {
        prefs.putBoolean("legendaMappaVisibile", visibile);
    }

    static public boolean getPrefVisibleLegenda() {
        return prefs.getBoolean("legendaMappaVisibile", true);
    }

    static public void setPrefVisibleMappa(boolean visibile) {
        prefs.putBoolean("mappaVisibile", visibile);
    }

    static public boolean getPrefVisibleMappa() {
        return prefs.getBoolean("mappaVisibile", true);
    }

    static public void setPrefVisibleIcone(boolean visibile) {
        prefs.putBoolean("IconeVisibili", visibile);
    }

    /**
     * The water, battery and two numbered alarm switches all default to true, so every alarm
     * reports enabled in a fresh store.
     */
    static public boolean getPrefWaterAlarm() {
        return prefs.getBoolean("waterAlarm", true);
    }

    static public void setPrefWaterAlarm(boolean abilita) {
        prefs.putBoolean("waterAlarm", abilita);
    }

    static public boolean getPrefAlarm1() {
        return prefs.getBoolean("attivoAlarm1", true);
    }

    static public void setPrefAlarm1(boolean abilita) {
        prefs.putBoolean("attivoAlarm1", abilita);
    }

    static public boolean getPrefAlarm2() {
        return prefs.getBoolean("attivoAlarm2", true);
    }

    static public void setPrefAlarm2(boolean abilita) {
        prefs.putBoolean("attivoAlarm2", abilita);
    }

    static public boolean getPrefBatteryAlarm() {
        return prefs.getBoolean("batteryAlarm", true);
    }

    static public void setPrefBatteryAlarm(boolean abilita) {
        prefs.putBoolean("batteryAlarm", abilita);
    }

    static public boolean getPrefVisibleIcone() {
        return prefs.getBoolean("IconeVisibili", true);
    }

    /**
     * Status bar defaults to visible and joined lap buttons to off; the map defaults to docked,
     * while the table defaults to visible and detached.
     */
    static public void setPrefVisibleBarraStato(boolean visibile) {
        prefs.putBoolean("barraStato", visibile);
    }

    static public boolean getPrefVisibleBarraStato() {
        return prefs.getBoolean("barraStato", true);
    }

    static public void setPrefTastiGiriUniti(boolean visibile) {
        prefs.putBoolean("tastiGiriUniti", visibile);
    }

    static public boolean getPrefTastiGiriUniti() {
        return prefs.getBoolean("tastiGiriUniti", false);
    }

    static public void setPrefMappaFuori(boolean visibile) {
        prefs.putBoolean("mappaFuori", visibile);
    }

    static public boolean getPrefMappaFuori() {
        return prefs.getBoolean("mappaFuori", false);
    }

    static public void setPrefVisibleTabella(boolean visibile) {
        prefs.putBoolean("TabellaVisibile", visibile);
    }

    static public boolean getPrefVisibleTabella() {
        return prefs.getBoolean("TabellaVisibile", true);
    }

    static public void setPrefTabellaFuori(boolean visibile) {
        prefs.putBoolean("tabellaFuori", visibile);
    }

    static public boolean getPrefTabellaFuori() {
        return prefs.getBoolean("tabellaFuori", true);
    }

    /**
     * Video visibility defaults to false and finish detection to true.
     */
    static public void setPrefVisibleVideo(boolean visibile) {
        prefs.putBoolean("videoVisibile", visibile);
    }

    static public boolean getPrefVisibleVideo() {
        return prefs.getBoolean("videoVisibile", false);
    }

    static public void setPrefTrovaTraguardi(boolean trova) {
        prefs.putBoolean("trovaTraguardi", trova);
    }

    static public boolean getPrefTrovaTraguardi() {
        return prefs.getBoolean("trovaTraguardi", true);
    }

    /**
     * Split positions default to 3000 horizontally and 400 vertically; the main window defaults to
     * 1280 by 768.
     */
    static public void setPrefSxDxSize(int dimension) {
        prefs.putInt("posizioneSplitOrizzontale", dimension);
    }

    static public int getPrefSxDxSize() {
        return prefs.getInt("posizioneSplitOrizzontale", 3000);
    }

    static public void setPrefSuGiuSize(int dimension) {
        prefs.putInt("posizioneSplitVerticale", dimension);
    }

    static public int getPrefSuGiuSize() {
        return prefs.getInt("posizioneSplitVerticale", 400);
    }

    static public void setPrefWidth(int dimension) {
        prefs.putInt("larghezzaMain", dimension);
    }

    static public int getPrefWidth() {
        return prefs.getInt("larghezzaMain", 1280);
    }

    static public void setPrefHeight(int dimension) {
        prefs.putInt("altezzaMain", dimension);
    }

    static public int getPrefHeight() {
        return prefs.getInt("altezzaMain", 768);
    }

    /**
     * Stores the path under any caller-given key, for example the constants at the top; the getter
     * returns null when that key is absent.
     */
    static public void setPrefDirectory(String chiave, String path) {
        prefs.put(chiave, path);
    }

    static public String getPrefDirectory(String chiave) {
        return prefs.get(chiave, null);
    }

    /**
     * Language defaults to "en"; the COM port has no default and reads null until stored.
     */
    static public void setPrefLanguage(String lang) {
        prefs.put("language", lang);
    }

    static public String getPrefLanguage() {
        return prefs.get("language", "en");
    }

    static public void setPrefCom(String porta) {
        prefs.put("portaCom", porta);
    }

    static public String getPrefCom() {
        return prefs.get("portaCom", null);
    }

    /**
     * Video geometry is kept as doubles with defaults x 100, y 100, 400 wide and 300 high.
     */
    static public void setVideoPositionX(double posizione) {
        prefs.putDouble("videoPositionX", posizione);
    }

    static public double getVideoPositionX() {
        return prefs.getDouble("videoPositionX", 100);
    }

    static public void setVideoPositionY(double posizione) {
        prefs.putDouble("videoPositionY", posizione);
    }

    static public double getVideoPositionY() {
        return prefs.getDouble("videoPositionY", 100);
    }

    static public void setVideoWidth(double dimension) {
        prefs.putDouble("videoWidth", dimension);
    }

    static public double getVideoWidth() {
        return prefs.getDouble("videoWidth", 400);
    }

    static public void setVideoHeight(double dimension) {
        prefs.putDouble("videoHeight", dimension);
    }

    static public double getVideoHeight() {
        return prefs.getDouble("videoHeight", 300);
    }

    /**
     * Playback rate defaults to 1, and both loop and original-size switches default to true.
     */
    static public void setVideoRate(float value) {
        prefs.putFloat("videoRate", value);
    }

    static public float getVideoRate() {
        return prefs.getFloat("videoRate", 1);
    }

    static public void setVideoLoop(boolean attivo) {
        prefs.putBoolean("videoLoop", attivo);
    }

    static public boolean getVideoLoop() {
        return prefs.getBoolean("videoLoop", true);
    }

    static public void setVideoOriginal(boolean dimOriginale) {
        prefs.putBoolean("videoOriginal", dimOriginale);
    }

    static public boolean getVideoOriginal() {
        return prefs.getBoolean("videoOriginal", true);
    }

    /**
     * Writes the whole prefs store to the file through exportSubtree; try-with-resources closes
     * the stream, and an IOException is only printed, so the caller gets no sign of failure.
     */
    static public void esporta(File out) {
        try (OutputStream osTree = new FileOutputStream(out)) {
            prefs.exportSubtree(osTree);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();

        }

    }

    /**
     * Loads the file's entries into prefs. The filter caches are not refreshed here, so
     * getLunghezzaFiltro keeps its old values until cacheValori runs.
     */
    static public void importa(File in) {
        System.out.println("importa da file" + in.getAbsolutePath());
        try (FileInputStream fis = new FileInputStream(in)) {
            prefs.importPreferences(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a file written in the esportaModo layout into prefsTemp, caches its mode-1 filters,
     * then copies each staged mode-1 setting into prefs under the target mode.
     */
    static public void importaModo(int modo, File in) {
        try (FileInputStream fis = new FileInputStream(in)) {
            // A missing or unreadable file only prints the exception, and nothing is copied.
            prefsTemp.importPreferences(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Must come before the copy loop: getLunghezzaFiltroTemporaneo reads valoriFiltriTemp, not
        // prefsTemp, so without this refresh it would return lengths from whatever was staged
        // earlier.
        cacheValoriTemp(1);
        // Saving on prefs stays off for the whole copy and is switched on again at the end of the
        // method.
        abilitaSalvataggio(false);

        // Each general option is read from the staged mode 1 with getOpzioniGeneraliTemporaneo and
        // written into prefs under the target mode.
        setOpzioniGenerali(OpzioniGenerali.TEMPO_SPAZIO, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.TEMPO_SPAZIO, 1));
        setOpzioniGenerali(OpzioniGenerali.FFT, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.FFT, 1));

        setOpzioniGenerali(OpzioniGenerali.SINGLE, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.SINGLE, 1));
        setOpzioniGenerali(OpzioniGenerali.DOUBLLE, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.DOUBLLE, 1));

        setOpzioniGenerali(OpzioniGenerali.MULTI, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.MULTI, 1));

        setMathName(modo, 1, getMathName(1, 1, prefsTemp));
        System.out.println("Nome math:" + getMathName(1, 1, prefsTemp));
        setMathName(modo, 2, getMathName(1, 2, prefsTemp));

        // Argument order is flag first, mode second; the flag comes from the staged mode 1.
        setPreferenzaSimulazione(getPreferenzaSimulazione(1, prefsTemp), modo);

        setPrefXyVisibile(getPrefXyVisibile(1, prefsTemp), modo);
        setPrefModoXy(getPrefModoXy(1, prefsTemp), modo);

        // MeasuresUtil.getNumeroCurve bounds both loops, so slots at or beyond that count in the
        // file are not copied.
        for (int i = 0; i < MeasuresUtil.getNumeroCurve(); i++) {
            //Importo la posizione della curva
            setPrefPosizioneCanale(i, getPrefPosizioneCanale(i, 1, prefsTemp), modo);
        }
        // A summary missing from the file arrives as null and is passed to the setter as is.
        setRiassuntoIstogrammi(modo, getRiassuntoIstogrammi(1, prefsTemp));
        setOpzioniGenerali(OpzioniGenerali.ASSE_X, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.ASSE_X, 1));
        setOpzioniGenerali(OpzioniGenerali.ASSE_Y, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.ASSE_Y, 1));
        setOpzioniGenerali(OpzioniGenerali.AUTOSCALING, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.AUTOSCALING, 1));
        setOpzioniGenerali(OpzioniGenerali.GRIGLIA_H, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.GRIGLIA_H, 1));
        setOpzioniGenerali(OpzioniGenerali.GRIGLIA_V, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.GRIGLIA_V, 1));
        setOpzioniGenerali(OpzioniGenerali.DIVISI, modo, getOpzioniGeneraliTemporaneo(OpzioniGenerali.DIVISI, 1));
        setOpzioneSfondo(modo, getOpzioneSfondo(1, prefsTemp));
        setOpzioneCampionatura(modo, getOpzioneCampionatura(1, prefsTemp));

        // Boxes 0, 6, 7, 8 and 13 are ints, 1 to 3 booleans, and 9 to 12 and 14 doubles. Each box
        // must go through the accessor family esportaModo used, since the prefixes differ and
        // another family finds no key and returns its default.
        for (int i = 0; i < MeasuresUtil.getNumeroCurve(); i++) {
            setOpzioniComboGrafico(0, i, modo, getOpzioniComboGraficoTemporaneo(0, i, 1));
            setOpzioniGrafico(1, i, modo, getOpzioniGraficoTemporaneo(1, i, 1));
            setOpzioniGrafico(2, i, modo, getOpzioniGraficoTemporaneo(2, i, 1));
            setOpzioniGrafico(3, i, modo, getOpzioniGraficoTemporaneo(3, i, 1));
            setOpzioniComboGrafico(6, i, modo, getOpzioniComboGraficoTemporaneo(6, i, 1));
            setOpzioniComboGrafico(7, i, modo, getOpzioniComboGraficoTemporaneo(7, i, 1));
            setOpzioniComboGrafico(8, i, modo, getOpzioniComboGraficoTemporaneo(8, i, 1));
            setOpzioniAssiGrafico(9, i, modo, getOpzioniAssiGraficoTemporaneo(9, i, 1));
            setOpzioniAssiGrafico(10, i, modo, getOpzioniAssiGraficoTemporaneo(10, i, 1));
            setOpzioniAssiGrafico(11, i, modo, getOpzioniAssiGraficoTemporaneo(11, i, 1));
            setOpzioniAssiGrafico(12, i, modo, getOpzioniAssiGraficoTemporaneo(12, i, 1));
            setOpzioniComboGrafico(13, i, modo, getOpzioniComboGraficoTemporaneo(13, i, 1));
            setOpzioniAssiGrafico(14, i, modo, getOpzioniAssiGraficoTemporaneo(14, i, 1));
            //importo i filtri
            setLunghezzaFiltro(MeasuresUtil.getValueType(i), getLunghezzaFiltroTemporaneo(MeasuresUtil.getValueType(i)), modo);

            //importo i decimali
            setDecimali(MeasuresUtil.getValueType(i), getDecimaliTemporaneo(MeasuresUtil.getValueType(i), 1), modo);

            // Alarm limits, like decimals, use ordinal-based keys, so a file maps onto the right
            // types only with the same ValueType constant order.
            setAlarmLow(MeasuresUtil.getValueType(i), modo, getAlarmLowTemporaneo(MeasuresUtil.getValueType(i), 1));
            setAlarmHi(MeasuresUtil.getValueType(i), modo, getAlarmHiTemporaneo(MeasuresUtil.getValueType(i), 1));
        }

        // Turns prefs saving back on after every setting of the mode has been written.
        abilitaSalvataggio(true);
    }

    /**
     * Reverse of importaModo: reads the given mode from prefs and writes each value under mode 1
     * into prefsTemp, then exports prefsTemp to the file.
     */
    static public void esportaModo(int modo, File out) {
        // Saving on prefsTemp stays off while it is filled and is turned on just before export.
        abilitaSalvataggioTemporaneo(false);

        setOpzioniGenerali(OpzioniGenerali.TEMPO_SPAZIO, 1, getOpzioniGenerali(OpzioniGenerali.TEMPO_SPAZIO, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.FFT, 1, getOpzioniGenerali(OpzioniGenerali.FFT, modo), prefsTemp);

        setOpzioniGenerali(OpzioniGenerali.SINGLE, 1, getOpzioniGenerali(OpzioniGenerali.SINGLE, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.DOUBLLE, 1, getOpzioniGenerali(OpzioniGenerali.DOUBLLE, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.MULTI, 1, getOpzioniGenerali(OpzioniGenerali.MULTI, modo), prefsTemp);

        setMathName(1, 1, getMathName(modo, 1), prefsTemp);
        setMathName(1, 2, getMathName(modo, 2), prefsTemp);

        // The simulation flag comes from live state in DanasDataStructure, not from
        // getPreferenzaSimulazione for the mode.
        setPreferenzaSimulazione(DanasDataStructure.getInstance().getSimulazioneMarcieAttiva(), 1, prefsTemp);

        setPrefXyVisibile(getPrefXyVisibile(modo), 1, prefsTemp);
        setPrefModoXy(getPrefModoXy(modo), 1, prefsTemp);

        setRiassuntoIstogrammi(1, getRiassuntoIstogrammi(modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.ASSE_X, 1, getOpzioniGenerali(OpzioniGenerali.ASSE_X, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.ASSE_Y, 1, getOpzioniGenerali(OpzioniGenerali.ASSE_Y, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.AUTOSCALING, 1, getOpzioniGenerali(OpzioniGenerali.AUTOSCALING, modo), prefsTemp);

        setOpzioniGenerali(OpzioniGenerali.GRIGLIA_H, 1, getOpzioniGenerali(OpzioniGenerali.GRIGLIA_H, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.GRIGLIA_V, 1, getOpzioniGenerali(OpzioniGenerali.GRIGLIA_V, modo), prefsTemp);
        setOpzioniGenerali(OpzioniGenerali.DIVISI, 1, getOpzioniGenerali(OpzioniGenerali.DIVISI, modo), prefsTemp);

        setOpzioneSfondo(1, getOpzioneSfondo(modo), prefsTemp);
        setOpzioneCampionatura(1, getOpzioneCampionatura(modo), prefsTemp);

        // The clones are independent copies, needed because cacheValori refills the same arrays in
        // place.
        int[] filtriSalvati = valoriFiltri.clone();
        int[] filtriAggiuntiviSalvati = valoriFiltriAggiuntivi.clone();
        cacheValori(modo);
        // Chart options, filters, decimals and alarms go to prefsTemp through the Temporaneo
        // setters, each under mode 1.
        for (int i = 0; i < MeasuresUtil.getNumeroCurve(); i++) {
            setPrefPosizioneCanale(i, getPrefPosizioneCanale(i, modo), 1, prefsTemp);
            setOpzioniComboGraficoTemporaneo(0, i, 1, getOpzioniComboGrafico(0, i, modo));
            setOpzioniGraficoTemporaneo(1, i, 1, getOpzioniGrafico(1, i, modo));
            setOpzioniGraficoTemporaneo(2, i, 1, getOpzioniGrafico(2, i, modo));
            setOpzioniGraficoTemporaneo(3, i, 1, getOpzioniGrafico(3, i, modo));
            setOpzioniComboGraficoTemporaneo(6, i, 1, getOpzioniComboGrafico(6, i, modo));
            setOpzioniComboGraficoTemporaneo(7, i, 1, getOpzioniComboGrafico(7, i, modo));
            setOpzioniComboGraficoTemporaneo(8, i, 1, getOpzioniComboGrafico(8, i, modo));
            setOpzioniAssiGraficoTemporaneo(9, i, 1, getOpzioniAssiGrafico(9, i, modo));
            setOpzioniAssiGraficoTemporaneo(10, i, 1, getOpzioniAssiGrafico(10, i, modo));
            setOpzioniAssiGraficoTemporaneo(11, i, 1, getOpzioniAssiGrafico(11, i, modo));
            setOpzioniAssiGraficoTemporaneo(12, i, 1, getOpzioniAssiGrafico(12, i, modo));
            setOpzioniComboGraficoTemporaneo(13, i, 1, getOpzioniComboGrafico(13, i, modo));
            setOpzioniAssiGraficoTemporaneo(14, i, 1, getOpzioniAssiGrafico(14, i, modo));
            //esporto i filtri

            setLunghezzaFiltroTemporaneo(MeasuresUtil.getValueType(i), getLunghezzaFiltro(MeasuresUtil.getValueType(i)), 1);
            //esporto i decimali

            setDecimaliTemporaneo(MeasuresUtil.getValueType(i), getDecimali(MeasuresUtil.getValueType(i), modo), 1);
            //esporto gli allarmi
            setAlarmLowTemporaneo(MeasuresUtil.getValueType(i), 1, getAlarmLow(MeasuresUtil.getValueType(i), modo));
            // valoriFiltri is loaded for modo before this loop and restored after it, so the
            // exported filter lengths are those of modo.
            setAlarmHiTemporaneo(MeasuresUtil.getValueType(i), 1, getAlarmHi(MeasuresUtil.getValueType(i), modo));

        }

        // arraycopy restores values into the existing arrays rather than replacing them, so code
        // holding references to valoriFiltri sees the restored values.
        System.arraycopy(filtriSalvati, 0, valoriFiltri, 0, filtriSalvati.length);
        System.arraycopy(filtriAggiuntiviSalvati, 0, valoriFiltriAggiuntivi, 0, filtriAggiuntiviSalvati.length);
        abilitaSalvataggioTemporaneo(true);
        // The export overwrites the file; an IOException is only printed, as in esporta.
        try (OutputStream osTree = new FileOutputStream(out)) {
            prefsTemp.exportSubtree(osTree);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();

        }

    }

    /**
     * Clears prefs alone; prefsTemp and the filter caches keep their contents, so
     * getLunghezzaFiltro returns the old cached lengths until cacheValori runs.
     */
    public static void resetAll() {
        prefs.clear();

    }

}
