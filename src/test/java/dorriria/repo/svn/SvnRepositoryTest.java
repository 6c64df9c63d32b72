/*
 * Builds one local Subversion repository with five commits and checks SvnRepository and
 * SvnStatusChecker against the known revisions. createRepository runs once, and every test shares
 * the repository, its client manager and the trunk working copy. Paths export into the shared temp
 * folder. The status test writes into the working copy, so its local change stays for any test
 * that runs later.
 */
package dorriria.repo.svn;

import static org.junit.Assert.*;

import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnRepositoryTest {

  /**
   * One folder for the whole class, removed after the last test.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static SVNURL root;
  static SvnRepository repo;
  static File wc;
  static Date r2Date;

  // r1 layout, r2 trunk/acme-core with meta, r3 a change to README, r4 tag v1, r5 branch 1.x
  @BeforeClass public static void createRepository() throws Exception {
    root = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
    repo = new SvnRepository(root.toString(), null);
    SVNClientManager cm = repo.clientManager;
    SVNURL trunk = root.appendPath("trunk", false);
    // All three directories go in a single commit, giving r1.
    cm.getCommitClient().doMkDir(new SVNURL[] {trunk, root.appendPath("branches", false), root.appendPath("tags", false)}, "layout");
    wc = tmp.newFolder("wc");
    // The working copy is trunk, so acme-core sits directly under wc.
    cm.getUpdateClient().doCheckout(trunk, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
    File project = new File(wc, "acme-core");
    new File(project, "meta").mkdirs();
    Files.writeString(new File(project, "meta/info").toPath(), "owner");
    Files.writeString(new File(project, "README").toPath(), "first");
    // Recursive add of meta/info and README, committed next as r2.
    cm.getWCClient().doAdd(project, false, false, false, SVNDepth.INFINITY, false, false);
    // Kept so the meta test can compare the exported timestamp in milliseconds.
    r2Date = commit(cm).getDate();
    Files.writeString(new File(project, "README").toPath(), "second");
    commit(cm);
    SVNCopySource[] source = {new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, trunk.appendPath("acme-core", false))};
    // Copies from HEAD straight in the repository, creating parents, as r4. The branch copy after
    // it is r5 and still sees trunk's r3 content, since r4 touched only tags.
    cm.getCopyClient().doCopy(source, root.appendPath("tags/v1/acme-core", false), false, true, true, "tag", null);
    cm.getCopyClient().doCopy(source, root.appendPath("branches/1.x/acme-core", false), false, true, true, "branch", null);
  }

  static SVNCommitInfo commit(SVNClientManager cm) throws Exception {
    // Commits the whole working copy each time, so each call adds one revision.
    return cm.getCommitClient().doCommit(new File[] {wc}, false, "change", null, null, false, false, SVNDepth.INFINITY);
  }

  static Example.Key key(String name, String version) {
    // The name is combined with the org: errorPaths shows "nope" resolving to trunk/acme-nope.
    return new Example.Key("acme", name, Example.Version.parse(version));
  }

  @Test public void headAndLastChangeRevisions() throws Exception {
    assertEquals("svn / " + root, repo.toString());
    assertEquals("5", repo.getHeadRevision());
    // trunk@2 gives 2, and trunk at head gives 3 because r4 and r5 did not touch trunk. The branch
    // and tag answer with the commit that copied them.
    assertEquals("2", repo.getLastChangeRevision(key("core", "trunk@2")));
    assertEquals("3", repo.getLastChangeRevision(key("core", "trunk")));
    assertEquals("5", repo.getLastChangeRevision(key("core", "1.x")));
    assertEquals("4", repo.getLastChangeRevision(key("core", "tag:v1")));
  }

  @Test public void fetchProjectExportsThatRevision() throws Exception {
    File dir = new File(tmp.getRoot(), "project");
    repo.fetchProject(dir, key("core", "trunk@2"));
    // README reads "first" because the export is pinned to r2, before r3 changed it.
    assertEquals("first", Files.readString(new File(dir, "README").toPath()));
    assertTrue(new File(dir, "meta/info").isFile());
  }

  @Test public void fetchMetaWritesCommittedDate() throws Exception {
    File dir = new File(tmp.getRoot(), "meta");
    // meta was last committed in r2, so r3 exports r2's date
    repo.fetchMeta(dir, key("core", "trunk@3"));
    assertEquals("owner", Files.readString(new File(dir, "info").toPath()));
    // Same format FileUtil writes: milliseconds, then a newline.
    assertEquals(r2Date.getTime() + "\n", Files.readString(new File(dir, "timestamp").toPath()));
  }

  @Test public void fileFilterLeavesOutSvnFolders() {
    assertFalse(repo.getFileFilter().accept(new File(wc, ".svn")));
    assertTrue(repo.getFileFilter().accept(new File(wc, "acme-core")));
  }

  @Test public void statusCheckerLogsEntriesAndNarrowsWindow() throws Exception {
    // The local edit makes README show as modified.
    Files.writeString(new File(wc, "acme-core/README").toPath(), "local");
    List<String> lines = new ArrayList<>();
    SvnStatusChecker checker = new SvnStatusChecker(true, lines::add);
    repo.clientManager.getStatusClient().doStatus(wc, SVNRevision.HEAD, SVNDepth.INFINITY, true, true, false, false, checker, null);
    assertTrue(checker.isWorking());
    assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("M") && l.endsWith("README")));
    // min is the newest committed revision; entries with no remote revision pull max to -2
    assertEquals(3, checker.getMinRevision());
    assertEquals(-2, checker.getMaxRevision());
  }

  @Test public void errorPaths() throws Exception {
    RepositoryPluginException unknown = assertThrows(RepositoryPluginException.class, () -> repo.getLastChangeRevision(key("nope", "trunk")));
    assertEquals("Unknown path in subversion: trunk/acme-nope @ " + root, unknown.getMessage());
    // A head version is refused with an Error, not a RepositoryPluginException, which is why
    // Example pins head first.
    assertThrows(Error.class, () -> repo.fetchProject(new File(tmp.getRoot(), "head"), key("core", "trunk")));
    // Nothing listens on port 1 of the loopback address, so any request fails to connect.
    SvnRepository closed = new SvnRepository("http://127.0.0.1:1", null);
    RepositoryPluginException refused = assertThrows(RepositoryPluginException.class, () -> closed.getLastChangeRevision(key("core", "trunk@1")));
    assertEquals("Unable to connect to repository: http://127.0.0.1:1", refused.getMessage());
  }
}
