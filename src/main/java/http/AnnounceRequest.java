package http;

import java.util.Map;

/** Requête <code>GET /announce?...</code> d'un client BitTorrent */
public class AnnounceRequest extends Request {
    private final Map parameters;

    /**
     * The map is kept as given. Its "info_hash" is already hexadecimal, as set by RequestParser.
     */
    public AnnounceRequest(Map parameters) {
        this.parameters = parameters;
    }

    /** Paramètres de la requête, décodés : nom -> valeur (<code>String</code>) */
    public Map getParameters() {
        return parameters;
    }
}
