/*
 * Marker subtype of IRelationInt that declares no members of its own.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;

public interface IRelationIntGenerator extends IRelationInt {

}
