package dorriria.repo.svn;

/**
 * A user name and password for the repository's client.
 */
public class Login {

  public final String username;
  public final String password;

  public Login(String username, String password) {
    this.username = username;
    this.password = password;
  }
}
