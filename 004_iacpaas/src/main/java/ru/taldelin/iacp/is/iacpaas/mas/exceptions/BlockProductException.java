/*
 * CacheException subtype with no members, extended by RaceConditionException.
 */
package ru.taldelin.iacp.is.iacpaas.mas.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;

public class BlockProductException extends CacheException {
}
