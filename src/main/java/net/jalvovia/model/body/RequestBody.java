package net.jalvovia.model.body;

import java.io.IOException;
import java.io.OutputStream;

/**
 * a request body, written by ConnectionOpener after the Content-Type header is set
 */
public abstract class RequestBody {

    public abstract String getContentType();

    public abstract void writeTo(OutputStream os) throws IOException;
}
