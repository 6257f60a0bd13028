/*
 * Runs an HTTP BitTorrent tracker: main turns optional torrent-file arguments into a whitelist of
 * info hashes, then listen accepts connections and hands each to a ConnectionHandler thread. An
 * announce is validated, counted into its torrent's Swarm, answered with a bencoded compact peer
 * list, and only afterwards adds or removes the announcing peer. Swarms sit in a synchronized map
 * keyed by InfoHash; counters change under the swarm's lock and peer lists under the list's own
 * lock. A shared single-thread scheduler runs CleanupTask every five minutes, which probes each
 * peer over TCP and drops those that cannot be reached.
 */
package torrent.tracker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import bencode.Encoder;
import bencode.TorrentFile;
import http.AnnounceRequest;
import http.Request;
import http.RequestParser;

public class Tracker {
    private static final int PORT = 6969;
    private static final int CLEANUP_PERIOD_MINUTES = 5;

    /**
     * Reannounce intervals sent to clients are a base plus a random extra below the jitter:
     * interval lands in 1500..1699 and min interval in 750..849.
     */
    private static final int INTERVAL = 1500;
    private static final int INTERVAL_JITTER = 200;
    private static final int MIN_INTERVAL = 750;
    private static final int MIN_INTERVAL_JITTER = 100;

    /**
     * Static, so every Tracker in the JVM shares this one cleanup thread; the default thread
     * factory makes a non-daemon thread, which keeps the process running.
     */
    private static final ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor();

    /**
     * False means any info hash gets a swarm on its first announce; true means only hashes
     * preloaded into swarms are served.
     */
    private final boolean whitelistEnabled;
	private final Random random = new Random();
	/**
	 * Maps InfoHash to Swarm. The wrapper makes single calls atomic; compound steps such as
	 * check-then-put lock the map explicitly, as getSwarm does.
	 */
	Map swarms = Collections.synchronizedMap(new HashMap());

	/**
	 * Main méthode, attends la réception de connexions
	 * @throws IOException
	 */
    public static void main(String[] args) throws IOException {
    	/** Recherche du ou des torrents à suivre */
        InfoHash infoHashes[] = parseTorrentFiles(args);
        List whiteList = null;
      
        /** 
         * Création de la liste des torrents à suivre.
         * Si aucun torrent n'est donné nous acceptons tous les fichiers torrents qui nous parviennent,
         * sinon nous ne traitons que les torrents contenus dans cette liste
         */
        if (infoHashes != null)
            whiteList = Arrays.asList(infoHashes);
        
        /** Création du serveur avec la liste des torrents à suivre & lancement de l'écoute */
        new Tracker(whiteList).listen();
    }

    /**
     * Preloading the whitelist into swarms is what makes those hashes legal, since processAnnounce
     * tests swarms.containsKey. Every construction schedules one more cleanup task, first run five
     * minutes later and then every five minutes.
     */
    public Tracker(List whitelist) {
        if (whitelist == null) {
            this.whitelistEnabled = false;
        } else {
            this.whitelistEnabled = true;
            addToWhitelist(whitelist);
        }
        scheduler.scheduleAtFixedRate(new CleanupTask(this), CLEANUP_PERIOD_MINUTES,
                CLEANUP_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Returns null when there are no arguments, meaning no whitelist; otherwise one hash per file,
     * in argument order. Any failure while reading or hashing aborts startup with an
     * IllegalArgumentException wrapping the cause.
     */
    private static InfoHash[] parseTorrentFiles(String[] args) {
        if (args == null || args.length == 0)
            return null;

        InfoHash[] result = new InfoHash[args.length];

        try {
	        for (int i = 0; i < args.length; i++) {
	    	    FileInputStream in = new FileInputStream( new File(args[i]) );
	            TorrentFile torrent = new TorrentFile(in);
	            torrent.getInfo().validate();
	            result[i] = new InfoHash(torrent.getInfoHash());
	            in.close();
	        }
        } catch (Exception e) {
        	// sans tous ses torrents, la liste blanche ne démarre pas
        	throw new IllegalArgumentException("cannot read a torrent file of the white list: " + e, e);
        }
        return result;
    }

    /**
     * Gives each listed hash an empty Swarm; a duplicate hash just replaces the earlier empty
     * swarm.
     */
    private void addToWhitelist(List whitelist) {
        for (Iterator it = whitelist.iterator(); it.hasNext();) {
            InfoHash infoHash = (InfoHash) it.next();
            System.out.println("[Tracker] adding " + infoHash + " to the white list");
            swarms.put(infoHash, new Swarm());
        }
    }

    /** Écoute les connexions et gère plusieurs clients à l'aide de <code>Threads</code>. */
    void listen() throws IOException {
        try {
            // Binds on all local interfaces; if the port is taken, the BindException is caught
            // below and listen returns after printing a message.
            ServerSocket server = new ServerSocket(PORT);
            	System.out.println("[INFO] Tracker started, listening on "
            		    + server.getInetAddress().toString() + ":" + server.getLocalPort());

            while (true) {
                try {
                    Socket client = server.accept();
                    // One unpooled thread per connection, so announces run concurrently against
                    // the shared swarms map.
                    new Thread(new ConnectionHandler(this, client)).start();
                } catch (Exception e) {
                    // une erreur sur une connexion n'arrête pas l'écoute
                    System.err.println("[WARNING] Tracker error: " + e.getMessage());
                }
            }
        } catch (BindException e) {
            System.out.println("Another application is already listening on port " + PORT + ". Have you launched the tracker twice?\n" +
                    "\nUne autre application écoute déjà sur le port "+ PORT + ". Avez-vous lancé le tracker deux fois ?\n\n");
        }
    }

    /**
     * Only an AnnounceRequest gets a reply; any other parsed request returns with nothing written,
     * and ConnectionHandler still closes the socket. An IllegalArgumentException from validation
     * propagates to ConnectionHandler, which sends it as a failure.
     */
    void handleRequest(Socket socket) throws IOException {
        Request request = null;
      
        System.out.println("[Tracker][handleRequest] receiving a new request :");
        RequestParser parser = new RequestParser();
        request = parser.parse(socket.getInputStream());
        System.out.println("[Tracker][handleRequest] end of the request");
    
        if (request instanceof AnnounceRequest) {
            AnnounceRequest announce = (AnnounceRequest) request;
            Peer peer = processAnnounce(socket, announce);
            if (peer != null) {
                // Peers are sent before the announcer is added or removed, so a first announce
                // never sees itself in the list, while a later re-announce does.
                sendPeers(socket, peer.getInfoHash());
                String event = (String) announce.getParameters().get("event");
                // Both started and completed add the peer; addPeer leaves the list unchanged when
                // the same address and port is already there.
                if (!event.equals("stopped")) 
                	addPeer(peer);
                else 
                	removePeer(peer);
            }
        }
    }

    /**
     * Validation runs first so the parses below see non-null strings; a non-numeric port or left
     * still throws NumberFormatException, which is an IllegalArgumentException and so becomes a
     * failure reply.
     */
    private Peer processAnnounce(Socket socket, AnnounceRequest request) throws UnsupportedEncodingException {
        validateRequest(request);

        // The info_hash parameter is read as a hex string, the form InfoHash(String) takes.
        InfoHash infoHash = new InfoHash((String) request.getParameters().get("info_hash"));
        int port = Integer.parseInt((String) request.getParameters().get("port"));
        String peerId = (String) request.getParameters().get("peer_id");
        long left = Long.parseLong((String) request.getParameters().get("left"));
        String event = (String) request.getParameters().get("event");

        // With a whitelist, unknown hashes are rejected here, before getSwarm could create a swarm
        // for them.
        if (whitelistEnabled && !swarms.containsKey(infoHash)) {
        	System.out.println("[Tracker] illegal request of torrent hash " + infoHash);
            throw new IllegalArgumentException("torrent hash " + infoHash.toString() +
                    " does not belong to the whiteList");
        }

        // The address is the one the connection came from, not a value from the request.
        Peer peer = new Peer(socket.getInetAddress(), port, infoHash);
        peer.setPeerId(peerId);

        Swarm swarm = getSwarm(infoHash);
        // Example on a fresh swarm: started with left=5 makes incomplete 1; completed then makes
        // complete 1 and incomplete 0. Started with left=0 counts incomplete 1 and, since complete
        // is 0, markCompleted at once gives complete 1 and incomplete 0.
        synchronized (swarm) {
            if (event.equals("started"))
                swarm.incrementIncomplete();
            if (event.equals("stopped") && left != 0)
                swarm.decrementIncomplete();
            if ((swarm.getComplete() == 0 && left == 0) || event.equals("completed"))
                swarm.markCompleted();
        }
        return peer;
    }

    private void sendPeers(Socket socket, InfoHash infoHash) throws IOException {
    	/** Extraction des peers, ie clients éventuels pour un torrent donné */
        List peers = ((Swarm)swarms.get(infoHash)).getPeers();

        System.out.println("[Tracker] sending info about " + peers.size() + " peers");

        /** Préparation de la réponse */
        Map reponse = new HashMap();
        reponse.put("complete", getSwarm(infoHash).getComplete());
        reponse.put("incomplete", getSwarm(infoHash).getIncomplete());
        reponse.put("interval", (INTERVAL + random.nextInt(INTERVAL_JITTER)));
        reponse.put("min interval", (MIN_INTERVAL + random.nextInt(MIN_INTERVAL_JITTER)));

        /** Conversion binaire de l'addresse IP + Port de chaque peer */
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(peers.size() * 6);
        DataOutputStream out = new DataOutputStream(byteStream);
        // Locking the list keeps addPeer, removePeer and checkPeers from changing it
        // mid-iteration.
        synchronized (peers) {
            for (Iterator it = peers.iterator(); it.hasNext();) {
                Peer peer = (Peer) it.next();
                // la forme compacte ne tient que les adresses IPv4 (4 octets)
                if (!(peer.getAddress() instanceof Inet4Address))
                    continue;
                out.write(peer.getAddress().getAddress());
                out.writeShort(peer.getPort());
            }
        }
        // The whole peer list goes out as one byte array rather than a list of dictionaries.
        reponse.put("peers", byteStream.toByteArray());
        sendResponse(socket, reponse);
    }

    /**
     * Duplicates are detected with Peer.equals, so a peer re-announcing from the same address and
     * port keeps its first entry and first peer id.
     */
    private void addPeer(Peer peer) {
        List peers = ((Swarm)swarms.get(peer.getInfoHash())).getPeers();
        synchronized (peers) {
            if (!peers.contains(peer)) {
                peers.add(peer);
                System.out.println("[Tracker][Torrent = " + peer.getInfoHash().toString() + "] added " + peer.toString());
            } else {
            	System.out.println("[Tracker][Torrent = " + peer.getInfoHash().toString() + "] did not add " + peer.toString() + " because he is already in out cache");
            }
        }
        System.out.println("[Tracker][Torrent = " + peer.getInfoHash().toString() + "] now has " + peers.size() + " peers");
    }

    /**
     * List.remove also uses Peer.equals, so the entry with the same address and port goes whatever
     * its id; a peer not listed leaves the list unchanged.
     */
    private void removePeer (Peer peer) {
        List peers = ((Swarm)swarms.get(peer.getInfoHash())).getPeers();
        synchronized(peers) {
        	peers.remove(peer);
        }
        System.out.println("[Tracker][removePeer] removed peer : " + peer.toString());
    }

    /**
     * A failure still goes out as HTTP 200, with a dictionary holding only the failure reason.
     */
    void sendFailure(Socket socket, IllegalArgumentException exception) throws IOException {
        System.out.println("[Tracker][answerException] " + exception.getMessage());
        Map response = new HashMap();
        response.put("failure reason", exception.getMessage());
        sendResponse(socket, response);
    }

    /**
     * Each of the Date, Server and Connection headers is included at random, then the bencoded
     * body follows on the same stream. There is no length header; the body ends when
     * ConnectionHandler closes the socket.
     */
    private void sendResponse(Socket socket, Map reponse) throws IOException {
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        BufferedWriter httpWriter = new BufferedWriter(new OutputStreamWriter(out));
        httpWriter.write("HTTP/1.0 200 OK \r\n");
        if (random.nextBoolean())
            httpWriter.write("Date: " + new Date().toString() + "\r\n");
        if (random.nextBoolean())
            httpWriter.write("Server: " + System.getProperty("os.name") + ' ' +
                    System.getProperty("os.version") + ' ' + System.getProperty("os.arch") +
                    " with " + System.getProperty("java.vm.name") + "\r\n");
        if (random.nextBoolean())
            httpWriter.write("Connection: close\r\n");
        httpWriter.write("\r\n");
        // This flush is needed because header text still held in the BufferedWriter would
        // otherwise reach the socket after the body that Encoder writes straight to out.
        httpWriter.flush();
        Encoder.encode(reponse, out);
        out.flush();
    }

    /**
     * Creates a swarm on first use. Check and put share the map's lock so two threads announcing a
     * new hash cannot each install one; the get outside the block relies on entries never being
     * removed from swarms.
     */
    public Swarm getSwarm(InfoHash infoHash) {
        synchronized (swarms) {
            if (!swarms.containsKey(infoHash))
                swarms.put(infoHash, new Swarm());
        }
        return (Swarm) swarms.get(infoHash);
    }

    /**
     * Requires all six fields; compact must parse as a non-zero integer, peer_id must be 20 bytes
     * in ASCII, and event must be started, stopped or completed. Each failure throws
     * IllegalArgumentException, which the client receives as a failure reason.
     */
    private void validateRequest(AnnounceRequest request) throws UnsupportedEncodingException {
        List required = new ArrayList();
        required.add("compact");
        required.add("info_hash");
        required.add("port");
        required.add("peer_id");
        required.add("left");
        required.add("event");

        for (Iterator it = required.iterator(); it.hasNext();) {
            String field = (String) it.next();
            if (request.getParameters().get(field) == null)
                throw new IllegalArgumentException("field : \"" + field +
                        "\" should be part of the request");
        }
        // A non-numeric compact throws NumberFormatException, still an IllegalArgumentException,
        // so it gets a failure reply too.
        int compact = Integer.parseInt((String) request.getParameters().get("compact"));
        if (compact == 0)
            throw new IllegalArgumentException("we told you compact should be set to 1");

        if (((String) request.getParameters().get("peer_id")).getBytes("ASCII").length != 20)
            throw new IllegalArgumentException("wrong peer id size != 20");

        String event = (String) request.getParameters().get("event");
        if (!event.equals("started") && !event.equals("stopped") && !event.equals("completed"))
            throw new IllegalArgumentException("unknown event : " + event);
    }

    /**
     * Works on copies of the swarm collection and of each peer list; a peer added during a sweep
     * is only probed next time, and each removal re-locks the live list.
     */
    final void checkPeers() {
    	/** Nous appelons tous les peers déclarés sur la liste pour s'assurer de leur présence */
        System.out.println("[Tracker] checking state of peers...");
        // aucun verrou n'est tenu pendant les connexions : les annonces ne sont pas bloquées
        for (Iterator it = new ArrayList(swarms.values()).iterator(); it.hasNext();) {
            List peers = ((Swarm) it.next()).getPeers();
            List copy;
            synchronized (peers) {
                copy = new ArrayList(peers);
            }
            for (Iterator itr = copy.iterator(); itr.hasNext();) {
                Peer peer = (Peer) itr.next();
                if (!isReachable(peer)) {
                    System.out.println("[Tracker] " + peer.toString() + " disconnected, removing him from cache");
                    synchronized (peers) {
                        peers.remove(peer);
                    }
                }
            }
        }
    }

    private boolean isReachable (Peer peer){
    	/** Tente une connexion vers le peer pour vérifier qu'il est joignable */
        try {
            // Reachable means a TCP connection to the announced port opens; with no timeout given,
            // each silent host can hold the sweep for the system connect timeout.
            new Socket(peer.getAddress(), peer.getPort()).close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Description de l'état du tracker : liste des torrents - peers... */
    @Override
    public String toString() {
        // Writes one line per peer per torrent; a torrent with no peers adds no line.
        StringBuilder s = new StringBuilder();
        s.append("[Tracker] printing infos about tracker…\n");
        s.append("[Tracker]     whitelist = ");
        s.append(whitelistEnabled);
        s.append('\n');

        s.append("[Tracker]     listing peers and torrents…");
        for (Iterator it = swarms.keySet().iterator(); it.hasNext(); ) {
        	InfoHash infoHash = (InfoHash) it.next();
        	for (Iterator itl = ((Swarm)swarms.get(infoHash)).getPeers().iterator(); itl.hasNext();) {
        		Peer peer = (Peer) itl.next();
        		s.append("[Tracker]     [Torrent = ");
        		s.append(infoHash.toString());
        		s.append("] has peer : ");
        		s.append(peer.toString());        	
        		s.append('\n');
        	}
        }
        return s.toString();
    }
}
