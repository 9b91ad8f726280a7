package net.jalvovia.response;

/**
 * handle the response as a byte array .
 */
public abstract class ByteArrayResponseHandler extends ResponseHandler<byte[]> {

    @Override
    protected byte[] parseBytes(byte[] bytes) {
        // process runs for its side effects. The bytes are returned unchanged.
        process(bytes);
        return bytes;
    }

    protected byte[] process(byte[] bytes) {
        return bytes;
    }
}
