/*
 * Connects the plugin's source-repository abstraction to Subversion through SVNKit. It maps an
 * element key to a path under trunk, branches or tags, and resolves the key's version to an SVN
 * revision. It then exports that path, or its meta subfolder, into a local directory. The
 * constructor registers the repository factory for the URL scheme and builds one client manager,
 * which every info and export call shares. Most server calls pass SVNException through
 * handleGenericSvnErrors, which turns DAV request failures and illegal URLs into readable
 * messages.
 */
package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SvnRepository extends AbstractSourceRepository {

  public final SVNURL rootUrl;
  public final SVNClientManager clientManager;

  public SvnRepository(String rootUrl, Login login) throws SVNException {
    this(SVNURL.parseURIEncoded(rootUrl), login);
  }


  /**
   * Registers the SVNKit factory for the URL scheme: svn, http/https or file. Any other scheme
   * registers nothing here. The client manager uses read-only default options, and it carries the
   * login's username and password only when a login is given.
   */
  public SvnRepository(SVNURL rootUrl, Login login) throws SVNException {
    String protocol = rootUrl.getProtocol();
    if("svn".equals(protocol)) {
      SVNRepositoryFactoryImpl.setup();
    } else if("http".equals(protocol) || "https".equals(protocol)) {
      DAVRepositoryFactory.setup();
    } else if("file".equals(protocol)) {
      FSRepositoryFactory.setup();
    }
    this.rootUrl = rootUrl;
    DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
    clientManager = login != null ? SVNClientManager.newInstance(options,  login.username, login.password) : SVNClientManager.newInstance(options);
  }

  /**
   * Rejects only entries named exactly ".svn", so working-copy admin folders are skipped.
   */
  @Override public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override public boolean accept(File f) {
        return !".svn".equals(f.getName());
      }
    };
  }

  @Override public String getUri() {
    return rootUrl.toString();
  }

  @Override public String getUniverse() {
    return "dorriria";
  }

  /**
   * Asks the server for info on the key's path at the revision from svnRevision, and returns the
   * last committed revision as a decimal string. For example, committed revision 42 gives "42".
   */
  @Override public String getLastChangeRevision(IElementKey key) throws RepositoryPluginException {
    String path = svnPath(key);
    try {
      SVNURL url = svnUrl(path);
      SVNRevision revision = svnRevision(key.getVersion(), path);
      SVNInfo info = clientManager.getWCClient().doInfo(url, revision, revision);
      return info.getCommittedRevision().getNumber() + "";
    } catch(SVNException e) {
      throw handleGenericSvnErrors(e, path);
    }
  }

  /**
   * Queries info at HEAD, so the result is the head revision at the moment of the call. Errors
   * here keep only the message, not the SVN error code.
   */
  private SVNRevision doGetHeadRevision(SVNURL url) throws RepositoryPluginException {
    try {
      SVNInfo info = clientManager.getWCClient().doInfo(url, SVNRevision.HEAD, SVNRevision.HEAD);
      return info.getRevision();
    } catch(SVNException e) {
      throw new RepositoryPluginException(e.getMessage());
    }
  }

  @Override protected String doGetHeadRevision() throws RepositoryPluginException {
    return doGetHeadRevision(rootUrl).toString();
  }

  /**
   * The revision is resolved once and reused, so the exported meta content and the timestamp
   * written beside it describe the same revision.
   */
  @Override public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
    String path = svnPath(key) + "/meta";
    SVNRevision revision = svnRevision(key.getVersion(), path);
    export(metaDir, path, revision);
    Date timestamp = fetchCommittedDate(path, revision);
    FileUtil.writeTimestampFile(metaDir, timestamp);
  }

  @Override public void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException {
    String path = svnPath(key);
    SVNRevision revision = svnRevision(key.getVersion(), path);
    export(projectDir, path, revision);
  }



  private Date fetchCommittedDate(String path,  SVNRevision revision) throws RepositoryPluginException {
    try {
      SVNURL url = svnUrl(path);
      SVNInfo info = clientManager.getWCClient().doInfo(url, revision, revision);
      return info.getCommittedDate();
    } catch(SVNException e) {
      throw handleGenericSvnErrors(e, path);
    }
  }


  /**
   * Precondition: a concrete revision. The shared HEAD constant, which svnRevision returns for
   * head versions, raises an Error instead of exporting.
   */
  private long export(File dir, String path, SVNRevision revision) throws RepositoryPluginException {

    if(revision==SVNRevision.HEAD)
      throw new Error("Should not be exporting head revision!");

    try {
      SVNURL url = svnUrl(path);
      // Exports with "\n" line endings, with force set so existing files in dir may be
      // overwritten, and at infinite depth. The return value is the exported revision number.
      return clientManager.getUpdateClient().doExport(url, dir, revision, revision,  "\n", true, SVNDepth.INFINITY);
    } catch(SVNException e) {
      throw handleGenericSvnErrors(e, path);
    }
  }

  @Override
  public String toString() {
    return "svn / " + rootUrl;
  }


  /**
   * Returns rather than throws, so callers write "throw handleGenericSvnErrors(...)". Any error
   * code other than the two checked is wrapped unchanged.
   */
  private RepositoryPluginException handleGenericSvnErrors(SVNException e, String path) {
    SVNErrorCode ecode = e.getErrorMessage().getErrorCode();
    if(ecode == SVNErrorCode.RA_DAV_REQUEST_FAILED) {
      return new RepositoryPluginException("Unable to connect to repository: " + rootUrl);
    }
    if(ecode == SVNErrorCode.RA_ILLEGAL_URL) {
      return new RepositoryPluginException("Unknown path in subversion: " + path + " @ " + getUri());
    }
    return new RepositoryPluginException(e);
  }

  /**
   * A head version maps to the HEAD constant. A tag resolves to the current head revision reported
   * for the tag's URL. Anything else is parsed from the version's revision string, so "123"
   * becomes revision 123.
   */
  private SVNRevision svnRevision(IVersion v, String path) throws RepositoryPluginException {

    if(v.isHead()) {
      return SVNRevision.HEAD;
    } else if(v.isTag()) {
      SVNURL url = svnUrl(path);
      return doGetHeadRevision(url);
    } else {
      return SVNRevision.parse(v.getRevision());
    }
  }

  /**
   * Builds the project folder name as org-name. For example, org "lib" and name "core" give
   * "tags/1.0/lib-core" for tag 1.0, "trunk/lib-core" on branch trunk, and "branches/dev/lib-core"
   * on branch dev.
   */
  private String svnPath(IElementKey key) {
    String projName = key.getOrg() + "-" + key.getName();
    IVersion v = key.getVersion();
    if(v.isTag()) {
      return "tags/" + v.getTag() + "/" + projName;
    } else {
      String branch = v.getBranch();
      if("trunk".equals(branch))
        return "trunk/" + projName;
      return "branches/" + v.getBranch() + "/" + projName;
    }
  }

  /**
   * Passes false for uriEncoded, so SVNKit encodes the path itself. A failure becomes an unchecked
   * Error, which lets callers use this outside try blocks.
   */
  private SVNURL svnUrl(String path) {
    try {
      return rootUrl.appendPath(path, false);
    } catch(SVNException e) {
      throw new Error(e);
    }
  }
}
