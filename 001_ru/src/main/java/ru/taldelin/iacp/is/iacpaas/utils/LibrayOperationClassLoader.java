package ru.taldelin.iacp.is.iacpaas.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

import javassist.bytecode.ClassFile;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Загрузчик классов операций с библиотеками
 * */
public class LibrayOperationClassLoader extends ClassLoader {

    private IInforesourceInt libraryIr;
    private String operationName;
    public static final String PATH_TO_LIB_OPERATIONS = "ru.taldelin.iacp.is.iacpaas.utils.";

    public LibrayOperationClassLoader(IInforesourceInt libIr, String operationName) {
        libraryIr = libIr;
        this.operationName = operationName;
    }

    /**
     * The requested name is looked up in the library first, under the cache read lock; a class the
     * library does not define comes from the parent.
     */
    @Override
    public Class<?> loadClass(String operationName) throws ClassNotFoundException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            Class<?> c = findLoadedClass(operationName);
            if (c == null)
                c = findClass(operationName);
            return c != null ? c : super.loadClass(operationName);
        } finally {
            rl.unlock();
        }
    }

    @Override
    protected Class<?> findClass(String operationName) throws ClassNotFoundException {
        try {
            return loadClassFromLib(operationName);
        } catch (StorageException e) {
            throw new ClassNotFoundException(operationName, e);
        }
    }

    private Class<?> loadClassFromLib(String operationName) throws StorageException {
        // The operation is the root's direct successor with the requested name. Its bytecode is
        // the successor whose meta is "байткод".
        IConceptInt libOperationHead = libraryIr.getRoot().getDirectSuccessor(this.operationName);
        if (libOperationHead == null)
            throw new StorageException("В заданной библиотеке не найдена операция '" + this.operationName + "'");
        IConceptInt byteCode = libOperationHead.getDirectSuccessorByMeta("байткод");
        if (byteCode == null)
            throw new StorageException("В заданной библиотеке отсутствует байткод у операции '" + this.operationName + "'");
        byte[] ops = ((Blob) byteCode.getValue()).getBytes();
        // Null bytes, an unparsable class file or a class name other than the requested one give null
        // rather than an exception.
        if (ops == null)
            return null;
        ClassFile cf;
        try {
            cf = new ClassFile(new DataInputStream(new BlobInputStream(ops)));
        } catch (IOException e) {
            return null;
        }
        // Only the requested class (LibOperation of PATH_TO_LIB_OPERATIONS) is defined from the
        // blob.
        if (operationName.equals(cf.getName())) {
            return defineClass(operationName, ops, 0, ops.length);
        } else {
            return null;
        }
    }

}
