/*
 * Decrypts each byte read from the wrapped stream by undoing the XOR that EncryptingOutputStream
 * applied. The keystream position is the pair i and mask, which transform advances once per byte.
 * Decryption therefore only lines up when bytes arrive in the order they were written and from the
 * same starting mask. mark and reset save and restore that pair together with the wrapped stream's
 * own mark, so bytes read again after a reset decrypt the same way.
 */
package app.tallanex;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream object decrypting another InputStream object. Calling read method will automatically
 * decrypt the stream.
 * Please note that initial mask values are important!
 */
public class DecryptingInputStream extends java.io.InputStream {

    private InputStream inputStream;
    private byte[] buffer;
    private byte[] key;
    private int mask;
    private int i;
    private int markedMask;
    private int markedI;

    DecryptingInputStream(InputStream inputStream, byte[] key) {
        this.buffer = null;
        this.inputStream = inputStream;
        this.key = key;

        // Key bytes are signed, so with key[0]=-5 and key[2]=-3 the mask starts at -8 and mask %
        // 251 is negative. The extra high bits this gives are dropped by the & 0xFF or the byte
        // cast applied to every result.
        this.mask = key[0] + key[2];
        this.i = 0;
        this.markedMask = this.mask;
        this.markedI = 0;
    }

    // XOR with the cycling key byte and a running mask
    private int transform(int b) {
        int ret = b ^ key[i % key.length] ^ (mask % 251);
        i += 1;
        mask += 1;
        return ret;
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
        markedMask = mask;
        markedI = i;
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        final int value = inputStream.read();
        if (value < 0)
            return -1;
        return transform(value) & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (buffer == null)
            throw new NullPointerException();
        if (byteOffset < 0 || byteCount < 0 || byteCount > buffer.length - byteOffset)
            throw new IndexOutOfBoundsException();
        if (byteCount == 0)
            return 0;

        if (this.buffer == null || this.buffer.length < byteOffset + byteCount)
            this.buffer = new byte[2*byteCount + byteOffset];

        final int readCount = inputStream.read(this.buffer, byteOffset, byteCount);

        // On end of stream nothing is transformed, so the keystream does not advance for bytes
        // that were never delivered.
        if (readCount > 0)
            for (int x = 0; x < readCount; x++)
                buffer[byteOffset+x] = (byte)transform(this.buffer[byteOffset+x]);
        return readCount;
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
        mask = markedMask;
        i = markedI;
    }
}
