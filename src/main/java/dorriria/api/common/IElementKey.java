package dorriria.api.common;

/**
 * Names one element of the host: its org, its name and the version asked for.
 */
public interface IElementKey {

  String getOrg();

  String getName();

  IVersion getVersion();
}
