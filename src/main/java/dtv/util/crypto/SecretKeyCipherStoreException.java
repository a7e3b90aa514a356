package dtv.util.crypto;

import java.io.IOException;

/** A cipher could not be made, stored or exported. */
public class SecretKeyCipherStoreException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     *
     * @param argMessage what went wrong
     */
    public SecretKeyCipherStoreException(String argMessage) {
        super(argMessage);
    }

    /**
     * Creates the exception from its cause.
     *
     * @param argCause what went wrong
     */
    public SecretKeyCipherStoreException(Throwable argCause) {
        super(argCause);
    }
}
