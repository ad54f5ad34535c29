package util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES for HLS segments and lists, and the DLNA flags the local servers announce. */
public final class CipherUtil {

    /** AES with the given transformation; a null iv for modes without one (ECB). Null on failure. */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (iv == null) {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * DLNA.ORG_FLAGS: streaming and background transfer, connection stall and DLNA 1.5, plus
     * byte-based seek when the content can be seeked; 32 hex digits.
     */
    public static String dlnaFlags(boolean seekable) {
        return String.format("%08x%024d", seekable ? 0x21700000 : 0x01700000, 0);
    }
}
