/*
 * Exposes an authority's input, output and own inforesources, its service information, default
 * section path, root concept, name and user.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public interface IAuthority {
    IInforesource[] getInputs() throws StorageException;

    IInforesourceGenerator[] getOutputs() throws StorageException;

    IInforesourceGenerator[] getOwns() throws StorageException;

    IServiceInfo getServiceInfo() throws StorageException;

    String getDefaultPath() throws StorageException;

    IConcept getRoot();

    String getName() throws StorageException;

    /**
     * Returns the user id as an int; AuthorityImpl returns 0 when no user can be read.
     */
    int getUserId() throws StorageException;

    IConcept getUser() throws StorageException;
}
