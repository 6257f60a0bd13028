package bencode;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fichier .torrent (metainfo) : un dictionnaire bencode dont la clé "info" décrit le contenu */
public class TorrentFile {
    private final Info info;
    private final byte[] infoHash;

    public TorrentFile(InputStream in) throws IOException {
        // Raw collects the original bytes of each top-level value, so the hash covers the file's
        // own bytes instead of a re-encoding.
        Map raw = new HashMap();
        Map metainfo = new Decoder(in.readAllBytes()).decodeDictionary(raw);
        if (!(metainfo.get("info") instanceof Map))
            throw new IOException("no info dictionary in the torrent file");
        info = new Info((Map) metainfo.get("info"));
        try {
            // l'empreinte porte sur les octets de "info" tels qu'ils sont dans le fichier
            infoHash = MessageDigest.getInstance("SHA-1").digest((byte[]) raw.get("info"));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public Info getInfo() {
        return info;
    }

    /** SHA-1 (20 octets) du dictionnaire info : l'info_hash qu'envoient les clients */
    public byte[] getInfoHash() {
        // The stored array itself is returned.
        return infoHash;
    }

    /** Dictionnaire info d'un fichier .torrent */
    public static class Info {
        private final Map dictionary;

        Info(Map dictionary) {
            this.dictionary = dictionary;
        }

        /** Vérifie les champs qu'exige le format metainfo */
        public void validate() {
            // The Decoder yields strings as byte[] and integers as Long, so these are the types
            // checked.
            require("name", byte[].class);
            require("piece length", Long.class);
            require("pieces", byte[].class);
            // Pieces is a run of 20-byte SHA-1 piece hashes; 40 bytes means two pieces.
            if (((byte[]) dictionary.get("pieces")).length % 20 != 0)
                throw new IllegalArgumentException("info : \"pieces\" is not a multiple of 20 bytes");
            // Without a "length" (the single-file form), a "files" list is required.
            if (!(dictionary.get("length") instanceof Long))
                require("files", List.class);
        }

        private void require(String field, Class type) {
            if (!type.isInstance(dictionary.get(field)))
                throw new IllegalArgumentException("info : field \"" + field + "\" missing or of the wrong type");
        }
    }
}
