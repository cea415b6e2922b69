/*
 * Marker subtype of StorageThreadException, adding no members.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.StorageThreadException;

public class StorageOutsideStorageThreadException extends StorageThreadException {
}
