package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;
import java.io.FileFilter;

/**
 * A source repository the host reads element revisions from and exports elements out of.
 */
public abstract class AbstractSourceRepository {

  public abstract FileFilter getFileFilter();

  public abstract String getUri();

  public abstract String getUniverse();

  public abstract String getLastChangeRevision(IElementKey key) throws RepositoryPluginException;

  // The host reaches the protected hook through this method.
  public String getHeadRevision() throws RepositoryPluginException {
    return doGetHeadRevision();
  }

  protected abstract String doGetHeadRevision() throws RepositoryPluginException;

  public abstract void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException;

  public abstract void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException;
}
