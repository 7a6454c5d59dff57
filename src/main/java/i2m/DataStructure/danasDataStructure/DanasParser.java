package i2m.DataStructure.danasDataStructure;

/**
 * Carica un file di settaggi (.dfs) nella sessione sid, subito, sul thread chiamante.
 */
public class DanasParser {

	public static void parseImposFile(String fileName, int sid) {
		new DanasParserTask(fileName, "Impos", DanasDataStructure.getInstance(), sid).run();
	}
}
