/*
 * Running authority backed only by the arrays and log given at construction. Inputs, outputs and
 * owned resources are returned as passed in, with no id, inforesource, UI parts or default path.
 * Registering agents and updating activity time do nothing, and getAuthority has no authority to
 * give. The log inforesource is turned into its generator once, in the constructor.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

class RunAgentTempRunningAuthority implements IRunningAuthority {

    private final IInforesource[] inInforesources;
    private final IInforesourceGenerator[] outInforesources;
    private final IInforesourceGenerator[] ownInforesources;
    private final IInforesourceGenerator logInforesource;

    public RunAgentTempRunningAuthority(
            IInforesource[] inInforesources,
            IInforesourceGenerator[] outInforesources, 
            IInforesourceGenerator[] ownInforesources, 
            IInforesource logInforesource
            ) throws StorageException {
        super();
        this.inInforesources = inInforesources;
        this.outInforesources = outInforesources;
        this.ownInforesources = ownInforesources;
        // The cast requires the log inforesource to implement IInforesourceInt; getLogInforesource
        // then returns this generator on every call.
        this.logInforesource = ((IInforesourceInt)logInforesource).getGenerator();
    }

    @Override
    public IInforesource[] getInputs() throws StorageException {
        return this.inInforesources;
    }

    @Override
    public IInforesourceGenerator[] getOutputs() throws StorageException {
        return this.outInforesources;
    }

    @Override
    public IInforesourceGenerator[] getOwns() throws StorageException {
        return this.ownInforesources;
    }

    /**
     * A complex path is returned as is; any other path is joined with getDefaultPath, which here
     * returns null.
     */
    @Override
    public String correctPath(String path) throws StorageException {
        if (Pathes.isComplex(path)) {
            return path;
        }
        else {
            return Pathes.join(
                    this.getDefaultPath(), 
                    path);
        }
    }

    @Override
    public String getDefaultPath() throws StorageException {
        return null;
    }

    @Override
    public long getId() {
        // Always 0, since no stored running authority stands behind this object.
        return 0;
    }

    @Override
    public IInforesourceInt getInforesource() {
        return null;
    }

    /**
     * With assertions enabled any call throws AssertionError; without them it returns null.
     */
    @Override
    public IAuthority getAuthority() {
        assert false;
        return null;
    }

    @Override
    public void registerAgentInstance(IInforesource agentInstance) throws StorageException {
        // ничего не делаю
    }

    @Override
    public IInforesource getUiController() throws StorageException {
        return null;
    }

    @Override
    public IInforesource getUiView() throws StorageException {
        return null;
    }

    @Override
    public void updateActivityTime() throws StorageException {
        // ничего не делаю
    }

    @Override
    public IInforesourceGenerator getLogInforesource() throws StorageException {
        return this.logInforesource;
    }

}
