/*
 * Checked exception built from either a message or a cause.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

  public RepositoryPluginException(String message) {
    super(message);
  }

  public RepositoryPluginException(Throwable cause) {
    super(cause);
  }
}
