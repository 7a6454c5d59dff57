package i2m.onLine;

/**
 * La porta seriale richiesta non esiste.
 */
public class UnknownPortException extends Exception {

    public UnknownPortException(String porta) {
        super(porta);
    }
}
