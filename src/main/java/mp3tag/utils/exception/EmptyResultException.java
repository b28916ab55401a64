package mp3tag.utils.exception;

/**
 * A search that should have found something found nothing.
 */
public class EmptyResultException extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public EmptyResultException(String message) {
        super(message);
    }
}
