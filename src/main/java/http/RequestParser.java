package http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Lit une requête HTTP : la ligne de requête puis les en-têtes jusqu'à la ligne vide */
public class RequestParser {

    public Request parse(InputStream in) throws IOException {
        // un caractère par octet : les valeurs binaires (info_hash, peer_id) restent intactes
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String line = reader.readLine();
        // An empty stream gives no parts and hits the same exception.
        String[] parts = line == null ? new String[0] : line.split(" ");
        if (parts.length < 2)
            throw new IllegalArgumentException("no target in request : " + line);
        // le flux reste ouvert : la réponse part sur la même socket
        for (String header = line; header != null && !header.isEmpty(); header = reader.readLine())
            System.out.println(header);

        String target = parts[1];
        int query = target.indexOf('?');
        // The query is cut off before comparing the path, so "/announce?x=1" still matches.
        String path = query < 0 ? target : target.substring(0, query);
        if (!path.equals("/announce"))
            return new Request();

        Map parameters = new HashMap();
        if (query >= 0) {
            // A pair without '=' gets an empty value, and a repeated name keeps its last value.
            for (String pair : target.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
                parameters.put(name, value);
            }
        }
        // le tracker lit l'empreinte en hexadécimal
        String infoHash = (String) parameters.get("info_hash");
        if (infoHash != null)
            parameters.put("info_hash", HexEncoder.encode(infoHash.getBytes(StandardCharsets.ISO_8859_1)));
        return new AnnounceRequest(parameters);
    }

    /** Décode les échappements %XX ; lève IllegalArgumentException sur un échappement invalide */
    private static String decode(String s) {
        // With ISO-8859-1, each %XX becomes exactly one character. URLDecoder also turns '+' into
        // a space.
        return URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
    }
}
