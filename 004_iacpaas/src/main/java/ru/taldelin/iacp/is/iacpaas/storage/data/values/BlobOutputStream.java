/*
 * Buffers the bytes written for a concept and, when closed, stores them as that concept's value
 * wrapped in a Blob.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data.values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class BlobOutputStream extends ByteArrayOutputStream {

	private final IConceptEditor concept;

	public BlobOutputStream(final IConceptEditor concept) {
		super();
		this.concept = concept;
	}

	@Override
	public void close() throws IOException {
		super.close();
		try {
			concept.setValue(new Blob(null, this.toByteArray()));
		} catch (final StorageException e) {
			// A StorageException is rethrown wrapped in a RuntimeException, so it leaves close
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
