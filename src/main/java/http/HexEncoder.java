/*
 * Formats bytes as lowercase hexadecimal text, two digits per byte.
 */
package http;

import java.util.HexFormat;

/** Octets -> hexadécimal */
public class HexEncoder {

    public static String encode(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
