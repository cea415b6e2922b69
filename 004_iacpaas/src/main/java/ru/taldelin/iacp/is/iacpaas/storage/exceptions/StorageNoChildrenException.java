/*
 * StorageException subtype with only the default no-message constructor.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

public class StorageNoChildrenException extends StorageException {
}
