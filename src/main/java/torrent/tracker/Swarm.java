/*
 * Holds one torrent's peer list and its complete and incomplete counters; the class has no locking
 * of its own, so the tracker locks the list or the swarm around each use.
 */
package torrent.tracker;

import java.util.ArrayList;
import java.util.List;

public class Swarm {
    private List peers = new ArrayList();
    private int complete;
    private int incomplete;

    public List getPeers() {
        return peers;
    }

    /**
     * Moves one peer from the incomplete count to the complete count.
     */
    public void markCompleted() {
        complete++;
        decrementIncomplete();
    }

    public void incrementComplete() {
        complete++;
    }

    public void incrementIncomplete() {
        incomplete++;
    }

    public void decrementIncomplete() {
        incomplete--;
    }

    public int getComplete() {
        return complete;
    }

    public int getIncomplete() {
        return incomplete;
    }
}
