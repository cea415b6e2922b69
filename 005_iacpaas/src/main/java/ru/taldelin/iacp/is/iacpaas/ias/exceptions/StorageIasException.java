/*
 * Base for IAS-layer errors, caught by any handler of StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.ias.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

@SuppressWarnings("serial")
public class StorageIasException extends StorageException {

}
