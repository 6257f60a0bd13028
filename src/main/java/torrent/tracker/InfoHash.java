/*
 * Wraps a torrent's 20-byte info hash, keeping both its raw bytes and a hex string. Equality and
 * hash code use only the bytes, so instances work as keys of the tracker's swarm map.
 */
package torrent.tracker;

import java.util.Arrays;

import http.HexDecoder;
import http.HexEncoder;

public class InfoHash {
	private byte[] bytes;
    private String hex;

    public InfoHash(byte[] infoHash) {
        assert(infoHash.length == 20);
        /* Empreinte de 20 octets */
        bytes = infoHash;
        hex = HexEncoder.encode(infoHash);
    }

    public InfoHash(String infoHash) {
        bytes = HexDecoder.decode(infoHash);
        hex = infoHash;
    }

    public String getHex() {
        return hex;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InfoHash)) {
            return false;
        }
        return Arrays.equals(((InfoHash) obj).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Log output shows the bytes as signed decimals, not the hex form from getHex.
        return Arrays.toString(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
