/*
 * Encrypts bytes as they are written by XORing each with a cycling key byte and with a mask that
 * grows by one per byte, then passes them to the wrapped stream. The counters i and mask advance
 * once per byte across both write methods. The matching DecryptingInputStream must therefore read
 * the bytes in the same order and from the same starting mask.
 */
package app.tallanex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream object encrypting another OutputStream object. Calling write method will automatically
 * encrypt the stream.
 * Please note that initial mask values are important!
 */
class EncryptingOutputStream extends OutputStream {

    private OutputStream outputStream;
    private byte[] buffer;
    private byte[] key;
    private int mask;
    private int i;

    EncryptingOutputStream(OutputStream outputStream, byte[] key) {
        this.buffer = null;
        this.outputStream = outputStream;
        this.key = key;

        this.mask = key[0] + key[2];
        this.i = 0;
    }

    // XOR with the cycling key byte and a running mask
    private int transform(int b) {
        int ret = b ^ key[i % key.length] ^ (mask % 251);
        i += 1;
        mask += 1;
        return ret;
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void write(int b) throws IOException {
        outputStream.write(transform(b));
    }

    @Override
    public void write(final byte[] buffer, final int byteOffset, final int byteCount)
        throws IOException {

        if (buffer == null)
            throw new NullPointerException();
        // The sum checks catch an int overflow of offset plus count, which the other bounds would
        // miss.
        if (byteOffset < 0 || byteOffset > buffer.length || byteCount < 0 ||
            (byteOffset + byteCount) > buffer.length || (byteOffset + byteCount) < 0)
            throw new IndexOutOfBoundsException();
        if (byteCount == 0)
            return;

        // The scratch buffer is kept between calls and is sized at twice the request when too
        // small. A 60-byte write allocates 120 bytes, so a later 100-byte write reuses the same
        // array.
        if (this.buffer == null || this.buffer.length < byteCount)
            this.buffer = new byte[2*byteCount];

        for (int x = 0; x < byteCount; x++)
            this.buffer[x] = (byte)transform(buffer[byteOffset+x]);

        outputStream.write(this.buffer, 0, byteCount);
    }
}
