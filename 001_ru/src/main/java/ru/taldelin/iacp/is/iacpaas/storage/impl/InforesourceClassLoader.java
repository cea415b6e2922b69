/*
 * Class loader that loads one class, the name PATH_TO_OPERATIONS plus "Operations", from bytecode
 * stored in an inforesource's metainformation. Every other name goes to the system class loader.
 * loadClass holds the cache read lock while it reads the blob, and findClass turns storage
 * failures into ClassNotFoundException. The bytes are parsed with javassist only to read the class
 * name before they are defined.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

import javassist.bytecode.ClassFile;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

class InforesourceClassLoader extends ClassLoader {
	private IInforesourceInt metainformation;

	static final String PATH_TO_OPERATIONS = "ru.taldelin.iacp.is.iacpaas.storage.";

	InforesourceClassLoader(IInforesourceInt meta) {
		this.metainformation = meta;
	}

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// Only this exact name is served from storage, so ordinary classes resolve normally.
		if (!(PATH_TO_OPERATIONS + "Operations").equals(className)) {			
			return ClassLoader.getSystemClassLoader().loadClass(className);
		}
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			Class<?> cls = findClass(className);
			return cls;
		} finally {
			rl.unlock();
		}
	}

	@Override
	protected Class<?> findClass(String className)
			throws ClassNotFoundException {

		try {
			return loadClassFromInforesource(className);
		} catch (StorageException e) {
			throw new ClassNotFoundException(className, e);
		}
	}

	private Class<?> loadClassFromInforesource(String className)
			throws StorageException {

		Blob opsBlob = metainformation.getInforesourceOperationsBytecode();
		// With no stored bytecode the result is null, not an exception.
		if (opsBlob == null)
			return null;

		byte[] ops = opsBlob.getBytes();
		BlobInputStream osb = new BlobInputStream(ops);
		DataInputStream dis = new DataInputStream(osb);

		ClassFile cf;

		try {
			cf = new ClassFile(dis);
		} catch (IOException e) {
			// Bytes that javassist cannot parse as a class file also yield null.
			return null;
		}

		String foundClassName = cf.getName();
		
		// The name inside the class file must match the requested name exactly; a blob holding
		// some other class is not defined.
		if (className.equals(foundClassName)) {
			// The whole array is passed to defineClass, so the blob must hold exactly one class
			// file and nothing else.
			return defineClass(className, ops, 0, ops.length);
		}

		return null;
	}
}
