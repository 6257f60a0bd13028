/*
 * Writes one bencode dictionary to a stream, with its keys sorted through a TreeMap as bencode
 * requires. Keys and values both go through encodeValue, which handles Integer, Long, String and
 * byte[] only, so a nested map or list is not written.
 */
package bencode;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Écrit un dictionnaire en bencode : clés triées, entiers i...e, chaînes longueur:octets */
public class Encoder {

    public static void encode(Map dictionary, OutputStream out) throws IOException {
        out.write('d');
        // The TreeMap copy orders String keys by compareTo and leaves the caller's map as it was.
        for (Iterator it = new TreeMap(dictionary).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            encodeValue(entry.getKey(), out);
            encodeValue(entry.getValue(), out);
        }
        out.write('e');
    }

    /** Integer / Long -> i...e ; String / byte[] -> longueur:octets */
    private static void encodeValue(Object value, OutputStream out) throws IOException {
        if (value instanceof Integer || value instanceof Long) {
            out.write(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] bytes = value instanceof byte[] ? (byte[]) value
                : ((String) value).getBytes(StandardCharsets.UTF_8);
        // The prefix counts bytes, not characters: "é" is written as "2:" followed by its two
        // UTF-8 bytes.
        out.write((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
    }
}
