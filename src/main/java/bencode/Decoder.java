/*
 * Recursive-descent bencode parser over one in-memory byte array, with a single cursor, position,
 * shared by every method. decode looks at the byte under the cursor and reads an integer, list,
 * dictionary or string, and each branch leaves the cursor just past what it read, so calls chain
 * into the next value. decodeDictionary can also keep each value's exact source bytes, since the
 * HashMap result loses the key order.
 */
package bencode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lit du bencode : entiers (Long), chaînes (byte[]), listes (List), dictionnaires (Map à clés String) */
public class Decoder {
    private final byte[] data;
    /**
     * Index of the next byte to read, starting at 0.
     */
    private int position;

    public Decoder(byte[] data) {
        this.data = data;
    }

    public Object decode() throws IOException {
        switch (peek()) {
            case 'i':
                // Example: "i10e" at 0 gives end 3, parses "10" between the markers and leaves the
                // cursor at 4. Bad digits raise NumberFormatException, not IOException.
                int end = indexOf('e');
                long value = Long.parseLong(new String(data, position + 1, end - position - 1, StandardCharsets.US_ASCII));
                position = end + 1;
                return value;
            case 'l':
                List list = new ArrayList();
                position++;
                // Each element call advances the cursor, and peek throws at the end of data, so an
                // unterminated list fails instead of looping.
                while (peek() != 'e')
                    list.add(decode());
                position++;
                return list;
            case 'd':
                return decodeDictionary(null);
            default:
                // Any other byte is read as the digits of a string length prefix.
                return decodeString();
        }
    }

    /** Lit un dictionnaire ; <code>raw</code>, s'il est donné, reçoit pour chaque clé les octets bruts de sa valeur */
    public Map decodeDictionary(Map raw) throws IOException {
        if (peek() != 'd')
            throw new IOException("bencode : dictionary expected at byte " + position);
        position++;
        Map dictionary = new HashMap();
        while (peek() != 'e') {
            String key = new String(decodeString(), StandardCharsets.UTF_8);
            // Taken after the key is read, so the slice below covers only the value, for example
            // the whole "d...e" of key "info".
            int start = position;
            // A repeated key overwrites the earlier value.
            dictionary.put(key, decode());
            if (raw != null)
                raw.put(key, Arrays.copyOfRange(data, start, position));
        }
        position++;
        return dictionary;
    }

    private byte[] decodeString() throws IOException {
        int colon = indexOf(':');
        // Example: "5:a.txt" at 0 gives colon 1 and length 5, moves the cursor to 7 and returns
        // bytes 2 to 6.
        int length = Integer.parseInt(new String(data, position, colon - position, StandardCharsets.US_ASCII));
        if (colon + 1 + length > data.length)
            throw new IOException("bencode : string of " + length + " bytes past the end of data");
        position = colon + 1 + length;
        return Arrays.copyOfRange(data, colon + 1, position);
    }

    private int indexOf(char c) throws IOException {
        for (int i = position; i < data.length; i++)
            if (data[i] == c)
                return i;
        throw new IOException("bencode : missing '" + c + "' after byte " + position);
    }

    private byte peek() throws IOException {
        if (position >= data.length)
            throw new IOException("bencode : unexpected end of data");
        return data[position];
    }
}
