/*
 * Parses hexadecimal text into bytes, two digits per byte, using HexFormat.
 */
package http;

import java.util.HexFormat;

/** Hexadécimal -> octets */
public class HexDecoder {

    public static byte[] decode(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
