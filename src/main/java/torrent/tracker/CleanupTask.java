/*
 * Runnable the tracker's scheduler fires periodically to drop unreachable peers.
 */
package torrent.tracker;

class CleanupTask implements Runnable {
	final Tracker tracker;

    CleanupTask(Tracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        tracker.checkPeers();
    }
}
