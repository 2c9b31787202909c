package app.tallanex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Wrapper that shall be used to encrypt/decrypt streams.
 * encryptStream and decryptStream methods keep no shared state, no need for synchronisation.
 */
public class CipherStreams {

    private final static byte[] SIGNATURE = "Bltfkmysq_Gekmn".getBytes();

    /**
     * Decrypts an InputStream.
     * @param inputStream The InputStream that shall be decrypted.
     * @param password The password used to encrypt the stream.
     * @return An InputStream decrypting the encrypted InputStream.
     * @throws IOException In case of failure.
     */
    public static InputStream decryptStream(InputStream inputStream, String password)
            throws IOException {
        try {
            inputStream = new DecryptingInputStream(inputStream, deriveKey(password));

            final byte[] readSignature = new byte[SIGNATURE.length];
            int offset = 0;
            while (offset < readSignature.length) {
                final int count = inputStream.read(readSignature, offset, readSignature.length - offset);
                if (count < 0)
                    break;
                offset += count;
            }
            if (!Arrays.equals(readSignature, SIGNATURE))
                throw new IOException("Invalid signature!");

            return inputStream;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Encrypts an OutputStream.
     * @param outputStream The outputStream that encrypts.
     * @param password The password.
     * @return The encrypting OutputStream (wrapper around the outputStream).
     * @throws IOException In case of failure
     */
    public static OutputStream encryptStream(OutputStream outputStream, String password)
            throws IOException {
        try {
            final OutputStream encryptedOutputStream = new EncryptingOutputStream(outputStream,
                                                                                  deriveKey(password));
            encryptedOutputStream.write(SIGNATURE);
            encryptedOutputStream.flush();
            return encryptedOutputStream;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] deriveKey(String password) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA1").digest(password.getBytes());
        final byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        return key;
    }
}
