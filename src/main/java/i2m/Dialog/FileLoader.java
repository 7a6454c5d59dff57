package i2m.Dialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Lettura riga per riga di un file di testo (dati.txt della scheda SD).
 */
public class FileLoader {

    private BufferedReader reader;

    public FileLoader(String path) throws IOException {
        reader = new BufferedReader(new FileReader(path));
    }

    public String getNextLine() throws IOException {
        return reader.readLine();
    }

    public void close() {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        reader = null;
    }
}
