package dorriria.api.common;

/**
 * A version is either a tag, or a branch at head or at a revision.
 */
public interface IVersion {

  boolean isHead();

  boolean isTag();

  String getTag();

  String getBranch();

  /** The revision as text, such as "42". */
  String getRevision();
}
