/*
 * Serves one accepted connection on its own thread: the tracker handles the request, a rejected
 * request gets a failure reply, and the socket is closed in every case.
 */
package torrent.tracker;

import java.net.Socket;

class ConnectionHandler implements Runnable {

    final Socket socket;
    final Tracker tracker;

    ConnectionHandler(Tracker tracker, Socket socket) {
        this.tracker = tracker;
        this.socket = socket;
    }

    public void run() {
        try {
            try {
                tracker.handleRequest(socket);
            } catch (final IllegalArgumentException ex) {
                tracker.sendFailure(socket, ex);
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("[WARNING] Tracker error: " + e.getMessage());
        }
    }
}
