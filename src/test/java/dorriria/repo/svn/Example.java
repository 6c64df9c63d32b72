/*
 * Runs the plug-in from a command line. main reads args[1] to choose between status and fetch,
 * builds an optional login from the two trailing arguments, and prints the universe and head
 * revision first. fetch then pins a head version to that revision, while status uses the same
 * repository's client manager. Both paths end by listing files through the repository's filter.
 * Any RepositoryPluginException prints its message and exits with status 1.
 */
package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileFilter;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The host's part, to run the plug-in by hand: builds element keys, pins a head version to a
 * revision and drives SvnRepository and SvnStatusChecker the way the host program does.
 * Fetch: URL ORG NAME VERSION OUT [USER PASSWORD], VERSION being BRANCH, BRANCH@REV or tag:TAG.
 * Status: URL --status WORKING_COPY [USER PASSWORD].
 */
public class Example {

  public static class Version implements IVersion {
    public final String branch, tag, revision;

    public Version(String branch, String tag, String revision) {
      this.branch = branch;
      this.tag = tag;
      this.revision = revision;
    }

    /**
     * The first '@' splits branch from revision, so "1.x@42" gives branch "1.x" and revision "42",
     * and "trunk" gives a head version. "tag:v1" gives tag "v1" with no branch.
     */
    public static Version parse(String s) {
      if(s.startsWith("tag:"))
        return new Version(null, s.substring(4), null);
      int at = s.indexOf('@');
      return at < 0 ? new Version(s, null, null) : new Version(s.substring(0, at), null, s.substring(at + 1));
    }

    /**
     * Head means neither a tag nor a revision was given.
     */
    @Override public boolean isHead() { return tag == null && revision == null; }
    @Override public boolean isTag() { return tag != null; }
    @Override public String getTag() { return tag; }
    @Override public String getBranch() { return branch; }
    @Override public String getRevision() { return revision; }
  }

  public static class Key implements IElementKey {
    public final String org, name;
    public final IVersion version;

    public Key(String org, String name, IVersion version) {
      this.org = org;
      this.name = name;
      this.version = version;
    }

    @Override public String getOrg() { return org; }
    @Override public String getName() { return name; }
    @Override public IVersion getVersion() { return version; }
  }

  public static void main(String[] args) throws Exception {
    boolean status = "--status".equals(args[1]);
    // n is the index where a user name would sit: 3 in status mode, 5 in fetch mode.
    int n = status ? 3 : 5;
    // A login is made only when both user and password follow. With 7 fetch arguments, 7 > 6 picks
    // args[5] and args[6]; a lone user name is ignored.
    Login login = args.length > n + 1 ? new Login(args[n], args[n + 1]) : null;
    SvnRepository repo = new SvnRepository(args[0], login);
    System.out.println(repo + "  universe: " + repo.getUniverse());
    try {
      // Read before either mode runs, because fetch needs it to pin a head version.
      String head = repo.getHeadRevision();
      System.out.println("head revision: " + head);
      if(status)
        status(repo, new File(args[2]));
      else
        fetch(repo, new Key(args[1], args[2], Version.parse(args[3])), head, new File(args[4]));
    } catch(RepositoryPluginException e) {
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  static void fetch(SvnRepository repo, Key key, String head, File out) throws RepositoryPluginException {
    // Printed for the key as given, before any pinning.
    System.out.println("last change revision: " + repo.getLastChangeRevision(key));
    IVersion v = key.version;
    // An export of head is refused, so the host pins head to a revision first.
    if(v.isHead())
      key = new Key(key.org, key.name, new Version(v.getBranch(), null, head));
    // Meta goes to OUT/meta and the project to OUT/project, both fetched with the same pinned key.
    repo.fetchMeta(new File(out, "meta"), key);
    repo.fetchProject(new File(out, "project"), key);
    list(out, repo.getFileFilter());
  }

  static void status(SvnRepository repo, File wc) throws Exception {
    SvnStatusChecker checker = new SvnStatusChecker(true, System.out::println);
    // Asks the repository as well as the working copy and reports every entry, not only changed
    // ones. Each entry is handed to the checker.
    repo.clientManager.getStatusClient().doStatus(wc, SVNRevision.HEAD, SVNDepth.INFINITY, true, true, false, false, checker, null);
    System.out.println("working: " + checker.isWorking() + "  revisions: " + checker.getMinRevision() + " .. " + checker.getMaxRevision());
    list(wc, repo.getFileFilter());
  }

  static void list(File dir, FileFilter filter) {
    // Only accepted entries are visited, so a rejected directory's whole subtree is skipped.
    // Directories themselves are not printed.
    for(File f : dir.listFiles(filter)) {
      if(f.isDirectory())
        list(f, filter);
      else
        System.out.println(f.getPath());
    }
  }
}
