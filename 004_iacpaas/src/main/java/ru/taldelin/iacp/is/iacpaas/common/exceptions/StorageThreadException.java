/*
 * Storage exception with no state and only the implicit default constructor.
 */
package ru.taldelin.iacp.is.iacpaas.common.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class StorageThreadException extends StorageException
{
}
