/*
 * Records one client announcing a torrent: its address, port, info hash and peer id. Identity is
 * address plus port only, so list lookups in a swarm treat a re-announce with a new id as the same
 * peer.
 */
package torrent.tracker;

import java.net.InetAddress;

public class Peer {
	private InetAddress address;
    private int port;
    private InfoHash infoHash;
    private String peerId = " <?> ";

    public Peer(InetAddress address, int port, InfoHash infoHash) {
        this.address = address;
        this.port = port;
        this.infoHash = infoHash;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public InfoHash getInfoHash() {
        return infoHash;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    @Override
    public String toString() {
        // substring(1) drops the first character, which is the '/' that InetAddress.toString puts
        // first when no host name is held; substring(0,5) needs a peer id of at least five
        // characters, and the five-character default meets that.
        return getAddress().toString().substring(1) + ":" + getPort() + " with id " + getPeerId().substring(0,5);
    }

    /** Deux peers sont égaux s'ils ont la même adresse et le même port, quel que soit leur id */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Peer)) {
            return false;
        }
        Peer other = (Peer) obj;
        return this.address.equals(other.address) && this.port == other.port;
    }
}
