/*
 * Receives one callback per path from an SVNKit status run and logs each path as an
 * svn-status-style line. Across calls it accumulates whether any path has non-normal contents,
 * together with a revision window. minRevision rises to the highest committed revision seen, and
 * maxRevision falls to one below the lowest remote revision. Read the getters only after the
 * status run finishes.
 */
package dorriria.repo.svn;

import dorriria.api.log.ILogger;
import dorriria.util.StringUtil;

import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class SvnStatusChecker implements ISVNStatusHandler {

  final boolean remote;
  final ILogger logger;
  private boolean working = false;

  /**
   * Start values that stay unchanged if every callback is skipped: -1 for the minimum and
   * Long.MAX_VALUE for the maximum.
   */
  private long minRevision = -1;
  private long maxRevision = Long.MAX_VALUE;

 public SvnStatusChecker(boolean remote, ILogger logger) {
   this.remote = remote;
  this.logger = logger;
}

 public boolean isWorking() {
    return working;
  }

  public long getMinRevision() {
    return minRevision;
  }

  public long getMaxRevision() {
    return maxRevision;
  }


  @Override public void handleStatus(SVNStatus status) {

    SVNStatusType contentsStatus = status.getContentsStatus();


    // Ignored paths are skipped entirely: they affect neither the working flag, nor the revision
    // window, nor the log.
    if(contentsStatus==SVNStatusType.STATUS_IGNORED)
      return;

    char pathChangeType = contentsStatus.getCode();
    boolean isAddedWithHistory = status.isCopied();

    if(contentsStatus != SVNStatusType.STATUS_NORMAL)
      working = true;

    String remoteChangeType = " ";
    // Marked "*" when either remote properties or remote contents report anything other than
    // STATUS_NONE.
    if(status.getRemotePropertiesStatus() != SVNStatusType.STATUS_NONE || status.getRemoteContentsStatus() != SVNStatusType.STATUS_NONE) {
      remoteChangeType = "*";
    }

    SVNStatusType propertiesStatus = status.getPropertiesStatus();
    String propertiesChangeType = propertiesStatus.getCode() + "";
    boolean isLocked = status.isLocked();
    boolean isSwitched = status.isSwitched();
    SVNLock localLock = status.getLocalLock();
    SVNLock remoteLock = status.getRemoteLock();

    // Lock column: K = locked here, T = stolen, B = broken, O = locked elsewhere
    String lockLabel = " ";
    if(localLock != null) {
      lockLabel = "K";
      // T only when both locks exist with different IDs; a matching ID keeps K.
      if(remoteLock != null) {
        if(!remoteLock.getID().equals(localLock.getID()))
          lockLabel = "T";
      } else {
        // B only when the check includes the remote side and the server reports no lock.
        if(remote)
          lockLabel = "B";
      }
    } else {
      if(remoteLock != null) {
        lockLabel = "O";
      }
    }

    long baseRevision = getRevision(status.getRevision());
    long committedRevision = getRevision(status.getCommittedRevision());
    long remoteRevision = getRevision(status.getRemoteRevision());

    // Example: committed 40 and remote 50 give min 40 and max 49. A missing remote revision counts
    // as -1, which drives max down to -2.
    minRevision = Math.max(committedRevision, minRevision);
    maxRevision = Math.min(remoteRevision - 1, maxRevision);

    logger.log(pathChangeType + propertiesChangeType + (isLocked ? "L" : " ") + (isAddedWithHistory ? "+" : " ") +
        (isSwitched ? "S" : " ") + lockLabel + "  " + pathChangeType + "  " + remoteChangeType + "  " +
        StringUtil.lpad(10, "b: " + baseRevision) + "  " + StringUtil.lpad(10, "c: " + committedRevision) + "  " + StringUtil.lpad(10, "r: " + remoteRevision) + "  " +
        StringUtil.rpad(10, status.getAuthor() != null ? status.getAuthor() : "?") + "  " +
        status.getFile().getPath()
    );
  }

  /**
   * A null revision maps to -1, the same sentinel the window fields start from.
   */
  private long getRevision(SVNRevision r) {
    if(r==null)
      return -1;
    return r.getNumber();
  }
}
