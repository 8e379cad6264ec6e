package app.store;

/**
 * Per-byte XOR cipher shared by the app's transport (HttpPoster, HttpSender) and the book container
 * (DictionaryReader). Applying it twice with the same key gives the original bytes back.
 */
public class XorCipher {
    /** Key used when a caller passes null; the replacement server (stubs.StubServer) uses the same. */
    public static final byte[] DEFAULT_KEY = "appclub-romanceg".getBytes();

    /** Returns a new array holding the first len bytes of data, each XORed with the key. */
    public static byte[] decodeWithKey(byte[] data, int len, byte[] key) {
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        decodeInPlace(out, len, key, 0);
        return out;
    }

    /** XORs the first len bytes in place; a maxKeyLen above 0 uses only that many key bytes. */
    public static byte[] decodeInPlace(byte[] data, int len, byte[] key, int maxKeyLen) {
        byte[] k = key == null || key.length == 0 ? DEFAULT_KEY : key;
        int n = maxKeyLen > 0 ? Math.min(maxKeyLen, k.length) : k.length;
        for (int i = 0; i < len; i++) {
            data[i] ^= k[i % n];
        }
        return data;
    }

    public static int readLittleEndianInt(byte[] b) {
        return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
    }
}
