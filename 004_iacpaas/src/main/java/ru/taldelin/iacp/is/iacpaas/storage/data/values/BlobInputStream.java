/*
 * Exposes a raw byte array, or a Blob's bytes, as an in-memory stream read through
 * ByteArrayInputStream.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data.values;

import java.io.ByteArrayInputStream;

/**
 * Класс-расширение, чтобы через конструктор можно было передавать непосредственно Blob.
 */
public class BlobInputStream extends ByteArrayInputStream {

    public BlobInputStream(byte[] buf) {
        super(buf);
    }

    public BlobInputStream(Blob blob) {
        // A null blob throws NullPointerException here.
        super(blob.getBytes());
    }

    /**
     * Reading starts at offset and stops at offset plus length or at the array's end, whichever
     * comes first.
     */
    public BlobInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

}
