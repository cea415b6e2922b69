/*
 * Extends the inforesource generator with meta generation that starts at the axiom, and with
 * access to a direct generator that declares no StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IInforesourceDirectGenerator;

public interface IInforesourceIntGenerator extends IInforesourceGenerator {

    public IConceptMetaGenerator generateMetaFromAxiom() throws StorageException;

    public IInforesourceDirectGenerator getDirectGenerator();
}
