/*
 * A running authority, identified by a numeric id and backed by an inforesource. It gives its
 * inputs, outputs and own inforesources, the UI controller and view, and a log inforesource, and
 * it also records agent instances and activity time and corrects paths. The IAuthority it runs is
 * returned by getAuthority.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public interface IRunningAuthority {
    IInforesource[] getInputs() throws StorageException;

    IInforesourceGenerator[] getOutputs() throws StorageException;

    IInforesourceGenerator[] getOwns() throws StorageException;

    String correctPath(String path) throws StorageException;

    String getDefaultPath() throws StorageException;

    long getId();

    IInforesource getInforesource();

    IAuthority getAuthority();

    void registerAgentInstance(IInforesource informationSite)
            throws StorageException;

    IInforesource getUiController() throws StorageException;

    IInforesource getUiView() throws StorageException;

    void updateActivityTime() throws StorageException;

    IInforesourceGenerator getLogInforesource() throws StorageException;
}
