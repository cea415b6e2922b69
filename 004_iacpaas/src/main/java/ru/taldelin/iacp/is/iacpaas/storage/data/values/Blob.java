/*
 * Wraps a possibly null byte array as a value that can be written to streams, sliced, compared by
 * content and printed as lowercase hex.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data.values;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class Blob {

	private final byte[] data;

	public Blob() {
		this.data = null;
	}

	public Blob(final byte[] value) {
        if (value == null) {
            this.data = null;
        } else {
            this.data = new byte[value.length];
            System.arraycopy(value, 0, this.data, 0, value.length);
        }
	}

    public Blob(final String newValue) {
        // Strips one pair of enclosing single quotes, so "'ab'" yields the bytes of "ab" while a
        // lone "'" is kept. Bytes use the platform default charset.
        if (newValue.length() > 1 && newValue.indexOf("'") == 0 && newValue.lastIndexOf("'") == (newValue.length() - 1)) {
            this.data = newValue.substring(1, newValue.length() - 1).getBytes();
        } else {
            this.data = newValue.getBytes();
        }
    }

	public int getSize() {
		return data == null ? 0 : data.length;
	}

	public void writeToStream(final OutputStream os) throws IOException {
		if (this.data != null) {
			os.write(this.data);
		}
	}

	public void writeToStream(final OutputStream os, final boolean close) throws IOException {
		writeToStream(os);
		if (close) {
			os.close();
		}
	}

	byte[] getBytes(final int offset, final int size) {
		// Offsets below zero, or at or past the end, give null, so every offset on an empty blob
		// does. Otherwise at most size bytes are copied: offset 8 and size 5 on 10 bytes gives 2.
		if (offset < 0 || offset >= getSize()) {
			return null;
		}
        assert data != null;
        final int actualSize = Math.min(data.length - offset, size);
		final byte[] result = new byte[actualSize];
		System.arraycopy(data, offset, result, 0, actualSize);
		return result;
	}

	public byte[] getBytes() {
		return data;
	}

	@Override
	public boolean equals(final Object blob2) {
		if (blob2 == null) {
			return false;
		}
		if (this == blob2) {
			return true;
		}
		if (blob2.getClass() != Blob.class) {
			return false;
		}
		final Blob value2 = (Blob) blob2;
		// Arrays.equals makes two null-backed blobs equal, and Arrays.hashCode gives both of them
		// 0.
		return Arrays.equals(data, value2.getBytes());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		if (data == null) {
			return "";
		}
	    final StringBuilder sb = new StringBuilder(data.length * 2);
	    for (final byte aData : data) {
	        // Adding 0x100 forces three hex digits and substring drops the first, so byte 0x0A
	        // gives "10a" and then "0a".
	        sb.append(Integer.toString((aData & 0xff) + 0x100, 16).substring(1));
	    }

	    return sb.toString();
	}
}
