/*
 * JUnit tests that drive a tracker over real loopback sockets. announce writes a raw HTTP GET into
 * a client socket, runs a ConnectionHandler on the accepted side in the calling thread, then
 * bencode-decodes the body of the reply. The tests cover peer lists and counts across events,
 * failure reasons for malformed announces, checkPeers dropping unreachable peers without blocking
 * announces, white-list filtering from a parsed torrent file, and info validation. Each test
 * builds its own Tracker.
 */
package torrent.tracker;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import bencode.Decoder;
import bencode.TorrentFile;

public class TrackerTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Forty hex digits give the twenty bytes an info_hash has.
     */
    static final byte[] HASH = HexFormat.of().parseHex("123456789abcdef0123456789abcdef0ff00fe01");

    /** Une annonce telle qu'un client l'envoie : info_hash binaire échappé en %XX */
    static String query(byte[] hash, String peerId, int port, String event) {
        // ofDelimiter puts "%" only between bytes, so one is prepended: bytes 12 34 become
        // "%12%34", and every hash byte ends up escaped.
        return "info_hash=%" + HexFormat.ofDelimiter("%").formatHex(hash) + "&peer_id=" + peerId + "&port=" + port
                + "&uploaded=0&downloaded=0&left=100&compact=1&event=" + event;
    }

    /** Envoie la requête au tracker sur 127.0.0.1, comme listen() la lui passe, et décode la réponse */
    static Map announce(Tracker tracker, String query) throws Exception {
        return announce(tracker, LOOPBACK, query);
    }

    /**
     * Binding the server to from makes the accepted socket's remote address equal from, which is
     * how a test poses as an IPv6 peer.
     */
    static Map announce(Tracker tracker, InetAddress from, String query) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, from);
                Socket client = new Socket(from, server.getLocalPort())) {
            // The request is written before accept, and ConnectionHandler runs on this thread, so
            // the exchange happens in order without a second thread.
            client.getOutputStream().write(("GET /announce?" + query + " HTTP/1.1\r\nHost: tracker\r\n\r\n").getBytes(ISO_8859_1));
            new ConnectionHandler(tracker, server.accept()).run();
            // readAllBytes returns only at end of stream, so the reply is decoded only after the
            // handler's side is closed.
            byte[] answer = client.getInputStream().readAllBytes();
            String text = new String(answer, ISO_8859_1);
            assertTrue(text, text.startsWith("HTTP/1.0 200 OK"));
            int body = text.indexOf("\r\n\r\n") + 4;
            return new Decoder(Arrays.copyOfRange(answer, body, answer.length)).decodeDictionary(null);
        }
    }

    static byte[] compact(int port) {
        return new byte[] { 127, 0, 0, 1, (byte) (port >> 8), (byte) port };
    }

    @Test
    public void announceReturnsTheOtherPeersAndCounts() throws Exception {
        Tracker tracker = new Tracker(null);
        // The first peer of a swarm receives an empty list, not its own address.
        assertArrayEquals(new byte[0], (byte[]) announce(tracker, query(HASH, "-XX0001-aaaaaaaaaaaa", 6881, "started")).get("peers"));

        // peer_id binaire : un caractère par octet, 20 octets
        Map second = announce(tracker, query(HASH, "%FF%FE-XX0001-bbbbbbbbbb", 6882, "started"));
        assertArrayEquals(compact(6881), (byte[]) second.get("peers"));
        // Both peers announced started and none completed, so complete is 0 and incomplete is 2.
        assertEquals(0L, second.get("complete"));
        assertEquals(2L, second.get("incomplete"));
        assertTrue(second.containsKey("interval") && second.containsKey("min interval"));

        announce(tracker, query(HASH, "-XX0001-aaaaaaaaaaaa", 6881, "stopped"));
        Map completed = announce(tracker, query(HASH, "%FF%FE-XX0001-bbbbbbbbbb", 6882, "completed"));
        // After the first peer stopped, the completed announce gets back its own entry and is
        // counted as the only complete peer.
        assertArrayEquals(compact(6882), (byte[]) completed.get("peers"));
        assertEquals(1L, completed.get("complete"));
        assertEquals(0L, completed.get("incomplete"));

        // un peer IPv6 n'a pas sa place dans la forme compacte IPv4
        announce(tracker, InetAddress.getByName("::1"), query(HASH, "-XX0001-cccccccccccc", 6883, "started"));
        // The announce above binds ::1, so it needs an IPv6 loopback on the host, and its peer
        // must stay out of this list.
        assertArrayEquals(compact(6882), (byte[]) announce(tracker, query(HASH, "%FF%FE-XX0001-bbbbbbbbbb", 6882, "completed")).get("peers"));
    }

    @Test
    public void malformedAnnouncesGetAFailureReason() throws Exception {
        Tracker tracker = new Tracker(null);
        String good = query(HASH, "-XX0001-aaaaaaaaaaaa", 6881, "started");
        // Each case pairs a query with text that the failure reason must contain. The short peer
        // id has 13 characters. The last case relies on HASH starting with hex 12, so "%G2" is an
        // invalid escape, and the reason is expected to carry URLDecoder's message.
        String[][] cases = {
            { good.replace("&compact=1", ""), "field : \"compact\" should be part of the request" },
            { good.replace("compact=1", "compact=0"), "we told you compact should be set to 1" },
            { query(HASH, "-XX0001-short", 6881, "started"), "wrong peer id size != 20" },
            { query(HASH, "-XX0001-aaaaaaaaaaaa", 6881, "paused"), "unknown event : paused" },
            { good.replace("%12", "%G2"), "URLDecoder" },
        };
        for (String[] c : cases) {
            Map answer = announce(tracker, c[0]);
            String reason = new String((byte[]) answer.get("failure reason"), ISO_8859_1);
            assertTrue(reason, reason.contains(c[1]));
            assertFalse(answer.containsKey("peers"));
        }
        // None of the rejected announces may leave a peer in the swarm.
        assertTrue(tracker.getSwarm(new InfoHash(HASH)).getPeers().isEmpty());
    }

    @Test(timeout = 10000)
    public void checkPeersDropsUnreachablePeers() throws Exception {
        Tracker tracker = new Tracker(null);
        List peers = tracker.getSwarm(new InfoHash(HASH)).getPeers();
        int closedPort;
        try (ServerSocket gone = new ServerSocket(0, 1, LOOPBACK)) {
            closedPort = gone.getLocalPort();
        }
        try (ServerSocket alive = new ServerSocket(0, 1, LOOPBACK)) {
            // Peers go straight into the list that getSwarm returns, so checkPeers sees them
            // without any announce.
            Peer reachable = new Peer(LOOPBACK, alive.getLocalPort(), new InfoHash(HASH));
            peers.add(new Peer(LOOPBACK, closedPort, new InfoHash(HASH)));
            peers.add(reachable);
            tracker.checkPeers();
            assertEquals(Arrays.asList(reachable), peers);
        }

        // les annonces sont servies pendant que checkPeers attend un peer dont la file d'attente est pleine
        List fillers = new ArrayList();
        try (ServerSocket busy = new ServerSocket(0, 1, LOOPBACK)) {
            try {
                // With backlog 1 and no accept, connects succeed until the queue is full. Only a
                // SocketTimeoutException ends the loop; any other connect failure fails the test.
                while (true) {
                    Socket s = new Socket();
                    fillers.add(s);
                    s.connect(busy.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException full) {
            }
            peers.add(new Peer(LOOPBACK, busy.getLocalPort(), new InfoHash(HASH)));
            // checkPeers runs on its own thread because it is expected to block on the busy peer.
            Thread cleanup = new Thread(tracker::checkPeers);
            cleanup.start();
            Thread.sleep(300);
            // Still alive after 300 ms means checkPeers is waiting on that peer, and the announce
            // below must be answered meanwhile.
            assertTrue(cleanup.isAlive());
            assertEquals(1L, announce(tracker, query(HASH, "-XX0001-aaaaaaaaaaaa", 6881, "started")).get("incomplete"));
        } finally {
            // Closing every filler, including the one that timed out, frees the busy server's
            // queue.
            for (Object s : fillers)
                ((Socket) s).close();
        }
    }

    @Test(timeout = 10000)
    public void whiteListServesOnlyItsTorrents() throws Exception {
        // This dictionary passes validate: length is set, so no files list is needed, and pieces
        // is exactly 20 bytes.
        String info = "d6:lengthi10e4:name5:a.txt12:piece lengthi16384e6:pieces20:01234567890123456789e";
        String file = "d8:announce30:http://127.0.0.1:6969/announce4:info" + info + "7:comment2:hie";
        TorrentFile torrent = new TorrentFile(new ByteArrayInputStream(file.getBytes(ISO_8859_1)));
        torrent.getInfo().validate();
        byte[] infoHash = torrent.getInfoHash();
        // The info hash must equal the SHA-1 of the info bytes exactly as they appear in the file.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(info.getBytes(ISO_8859_1)), infoHash);

        // Given this list, the tracker accepts announces for its hash and refuses HASH below.
        Tracker tracker = new Tracker(Arrays.asList(new InfoHash(infoHash)));
        announce(tracker, query(infoHash, "-XX0001-aaaaaaaaaaaa", 6881, "started"));
        assertArrayEquals(compact(6881), (byte[]) announce(tracker, query(infoHash, "-XX0001-bbbbbbbbbbbb", 6882, "started")).get("peers"));

        Map refused = announce(tracker, query(HASH, "-XX0001-cccccccccccc", 6883, "started"));
        assertTrue(new String((byte[]) refused.get("failure reason"), ISO_8859_1).endsWith("does not belong to the whiteList"));

        try {
            // main is expected to reject a missing torrent file with an IllegalArgumentException
            // that names it.
            Tracker.main(new String[] { "missing.torrent" });
            fail("the tracker started without its white list");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("missing.torrent"));
        }
    }

    @Test
    public void validateRefusesInfoWithoutPieces() throws Exception {
        // The info dictionary has length, name and piece length but no pieces, so
        // require("pieces") throws.
        String file = "d4:infod6:lengthi10e4:name5:a.txt12:piece lengthi16384eee";
        TorrentFile torrent = new TorrentFile(new ByteArrayInputStream(file.getBytes(ISO_8859_1)));
        try {
            torrent.getInfo().validate();
            fail("an info dictionary without pieces is valid");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("pieces"));
        }
    }
}
