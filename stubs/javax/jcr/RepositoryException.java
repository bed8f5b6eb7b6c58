// Stand-in for the content repository API: its exception.
package javax.jcr;

/**
 * Thrown when the repository cannot do what was asked.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }
}
